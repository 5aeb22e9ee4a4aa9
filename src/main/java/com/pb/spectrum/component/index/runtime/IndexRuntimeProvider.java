package com.pb.spectrum.component.index.runtime;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.configuration.IndexMetaDataSummary;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;

import java.util.Collection;
import java.util.List;

/**
 * Runtime Class will list all Index metadeta summary + Get ElasticIndex Properties
 */
@RemoteManager(beanName="IndexRuntimeManager", nodeType=NodeFilter.Runtime, destinationType= MessageType.PointToPoint,async=false)
public interface IndexRuntimeProvider {

    /**
     * listIndex, will return class IndexMetadataSummary
     * @return IndexMetaDataSummary
     * @throws IndexMetadataException
     */
    Collection<IndexMetaDataSummary> listIndex(Collection<IndexMetadata> list)
            throws IndexMetadataException;

    /**
     * Get IndexProperties from ElasticSearchEngine
     * @return IndexFields
     */
    List<IndexField> getElasticIndexFields(String indexName);
}
