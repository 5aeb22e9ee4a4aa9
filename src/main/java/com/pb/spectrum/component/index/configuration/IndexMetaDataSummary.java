/*
 * Serializable snapshot of one index for listings, holding its name, type, record count and two
 * validity flags. Field-level JAXB access means all five fields are written to XML, including the
 * two flags that have no getters.
 */
package com.pb.spectrum.component.index.configuration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexMetaDataSummary implements Serializable
{
    private  String indexName;
    private  String indexType;
    private  long recordCount;
    private boolean isValid;
    private boolean schemaValidated;

    /**
     * JAXB needs a no-argument constructor to create instances while unmarshalling, and it leaves
     * the fields at null, 0 and false until they are filled.
     */
    public IndexMetaDataSummary(){}
    
    public IndexMetaDataSummary(String indexName, String indexType, long recordCount,
            boolean isValid, boolean schemaValidated)
    {
        super();
        this.indexName = indexName;
        this.indexType = indexType;
        this.recordCount = recordCount;
        this.isValid = isValid;
        this.schemaValidated = schemaValidated;
    }

    public String getIndexName()
    {
        return indexName;
    }

    public String getIndexType()
    {
        return indexType;
    }

    public long getRecordCount()
    {
        return recordCount;
    }
}
