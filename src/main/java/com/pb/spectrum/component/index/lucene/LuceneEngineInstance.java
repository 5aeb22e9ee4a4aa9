package com.pb.spectrum.component.index.lucene;

import com.pb.spectrum.component.index.IndexerException;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.IOUtils;

/**
 * The engine instance of a single server: keeps an IndexWriter open on the index until it is
 * disposed.
 */
public class LuceneEngineInstance extends AbstractLuceneEngineInstance {

    private final IndexWriter indexWriter;

    public LuceneEngineInstance(Directory directory, IndexWriterConfig writerConfig, String name, String indexBaseDirPath,
                                String indexBackupDir) throws IOException {
        super(directory, name, indexBaseDirPath, indexBackupDir);
        this.indexWriter = new IndexWriter(directory, writerConfig);
    }

    /**
     * @return the documents in the index, deleted ones left out
     */
    @Override
    public long getDocCount() {
        return indexWriter.getDocStats().numDocs;
    }

    /**
     * Merges the index to one segment, commits it and backs it up.
     */
    @Override
    public void optimizeAndCommit() throws IndexerException {
        try {
            indexWriter.forceMerge(1);
            indexWriter.commit();
            backup();
        } catch (IOException e) {
            throw new IndexerException("Error while optimizing and committing the index : " + name, e);
        }
    }

    @Override
    protected void close() throws IOException {
        IOUtils.close(indexWriter, directory);
    }
}
