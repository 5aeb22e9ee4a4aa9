package com.pb.spectrum.component.index;

/**
 * An open index engine kept in the pool under its index name.
 */
public interface IndexEngineInstance {

    void disposeEngineInstance() throws IndexerException;

    void disposeAnddelete() throws IndexerException;

    void optimizeAndCommit() throws IndexerException;

    long getDocCount() throws IndexerException;
}
