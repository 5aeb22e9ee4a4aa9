/*
 * Synchronous remote contract, run on configuration nodes, for creating, reading, updating and
 * deleting stored index metadata, and for creating the Elasticsearch index that a metadata record
 * describes.
 */
package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.IndexerCreateException;
import com.pb.spectrum.component.index.IndexerException;

@RemoteManager(beanName = "IndexMetadataManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface IndexMetadataProvider
{
    public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;
    
    public void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;
    
    public IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataException;
    
    /**
     * Removes the index as well as its metadata, so it can fail in the indexer too; the REST
     * delete endpoint echoes the returned integer as responseCode.
     */
    public int deleteIndexAndMetadata(String indexName) throws IndexMetadataException, IndexerException;
    
    /**
     * Removes only the stored metadata, unlike deleteIndexAndMetadata.
     */
    public void deleteMetadata(String indexName) throws IndexMetadataException;

    public void createEsIndex(IndexMetadata indexMetadata) throws  IndexerCreateException;
}
