package com.pb.spectrum.component.index;

import com.pb.spectrum.component.index.configuration.IndexMetadata;

/**
 * Pool operations that the runtime nodes publish to the other managers.
 */
public interface IndexPoolableObjectPublisher {

    public void removeIndexEngineInstanceFromPool(String indexName) throws IndexerException;

    public void disposeLuceneNonNRTInstance(String indexName) throws IndexerException;

    public void optimizeAndCommit(String indexName, String indexProvider, IndexMetadata indexMetadata);
}
