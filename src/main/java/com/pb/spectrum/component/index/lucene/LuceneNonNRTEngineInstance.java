package com.pb.spectrum.component.index.lucene;

import com.pb.spectrum.component.index.IndexerException;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.IOUtils;

/**
 * The engine instance in cluster mode: other nodes write the index, so no writer is held between
 * calls and the index is read through a SearcherManager, refreshed on demand.
 */
public class LuceneNonNRTEngineInstance extends AbstractLuceneEngineInstance {

    private final Analyzer analyzer;
    private final SearcherManager searcherManager;

    public LuceneNonNRTEngineInstance(String name, String indexBaseDirPath, Analyzer analyzer, Directory directory,
                                      int maxDiskChunkSize, String indexBackupDir) throws IOException {
        super(directory, name, indexBaseDirPath, indexBackupDir);
        this.analyzer = analyzer;
        if (!DirectoryReader.indexExists(directory)) {
            // A SearcherManager opens only an existing index, so an empty one is committed first.
            new IndexWriter(directory, new IndexWriterConfig(analyzer)).close();
        }
        this.searcherManager = new SearcherManager(directory, null);
    }

    /**
     * Makes the searches see the latest commit of the index.
     */
    public void refreshSearcherManager() throws IndexerException {
        try {
            searcherManager.maybeRefreshBlocking();
        } catch (IOException e) {
            throw new IndexerException("Error while refreshing the index : " + name, e);
        }
    }

    /**
     * @return the documents in the last commit seen, deleted ones left out
     */
    @Override
    public long getDocCount() throws IndexerException {
        try {
            IndexSearcher searcher = searcherManager.acquire();
            try {
                return searcher.getIndexReader().numDocs();
            } finally {
                searcherManager.release(searcher);
            }
        } catch (IOException e) {
            throw new IndexerException("Error while counting the documents of the index : " + name, e);
        }
    }

    /**
     * Merges the index to one segment with a short-lived writer, commits it, refreshes the
     * searches and backs it up.
     */
    @Override
    public void optimizeAndCommit() throws IndexerException {
        try {
            IndexWriterConfig writerConfig = new IndexWriterConfig(analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            try (IndexWriter indexWriter = new IndexWriter(directory, writerConfig)) {
                indexWriter.forceMerge(1);
                indexWriter.commit();
            }
            refreshSearcherManager();
            backup();
        } catch (IOException e) {
            throw new IndexerException("Error while optimizing and committing the index : " + name, e);
        }
    }

    @Override
    protected void close() throws IOException {
        IOUtils.close(searcherManager, directory);
    }
}
