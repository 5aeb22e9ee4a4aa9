package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The stored metadata of an index: its builder configuration and the provider that serves it,
 * "ELASTIC_SEARCH" or "LUCENE_4_4_0".
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexMetadata extends IndexBuilderConfiguration {

    private static final long serialVersionUID = 1L;

    @Property
    private String indexProvider;

    public String getIndexProvider() {
        return indexProvider;
    }

    public void setIndexProvider(String indexProvider) {
        this.indexProvider = indexProvider;
    }
}
