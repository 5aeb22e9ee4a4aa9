/*
 * Declares the calls the configuration side sends to runtime nodes when an index changes:
 * refreshing searchers, deleting entries, updating the search mapping from new and stored
 * metadata, and updating engine instances.
 */
package com.pb.spectrum.component.index.runtime;

import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

/**
 * Runtime calls that the configuration side publishes to the runtime nodes.
 */
public interface IndexRuntimePublisher {

    void refreshSearcherManager(String indexName) throws IndexerException;

    void deleteIndexEntries(String indexName);

    Boolean updateElasticMapping(IndexMetadata indexMetadata, IndexMetadata storedUnchangedIndex);

    void updateEngineInstance(String indexName, IndexMetadata indexMetadata) throws IndexRuntimeException;
}
