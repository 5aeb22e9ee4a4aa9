/*
 * Extends the remotely callable provider contract with operations that change index configuration:
 * batch size, base and backup directories, backup switching, per-index chunk size, resetting to
 * defaults and removing an index's settings. Configuration methods fail with
 * IndexConfigurationException. The two field lookups fail with IndexMetadataException instead,
 * which the REST service turns into web errors.
 */
package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.component.index.IndexField;

import java.util.List;

public interface IndexConfigurationManager extends IndexConfigurationProvider
{

    public void setBatchSize(int batchSize) throws IndexConfigurationException;

    public int getBatchSize() throws IndexConfigurationException;
    
    public boolean isIndexBackupEnable() throws IndexConfigurationException;
    
    public void setIndexBaseDirPath(String indexBasePath) throws IndexConfigurationException;
    
    public void setIndexBackupDirPath(String indexBackupDirPath) throws IndexConfigurationException;
    
    public void setDefaultConfiguration() throws IndexConfigurationException;
    
    public void deleteIndex(String index) throws IndexConfigurationException;
    
    public void setIndexChunkSize(String index, int chunkSize) throws IndexConfigurationException;
    
    public int getIndexChunkSize(String index) throws IndexConfigurationException;
    
    public void disableIndexBackup() throws IndexConfigurationException;
    
    /**
     * The REST field-details endpoint calls this method and the Elastic variant for the same index
     * and returns the two lists side by side.
     */
    public List<IndexField> getRepositoryIndexFields(String indexName) throws IndexMetadataException;
    
    public List<IndexField> getElasticIndexFields(String indexName) throws IndexMetadataException;
}
