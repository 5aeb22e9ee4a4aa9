package com.pb.spectrum.component.index.lucene;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexerException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.util.IOUtils;

/**
 * Shared part of the Lucene engine instances: the index directory kept in the folder
 * &lt;indexBaseDirPath&gt;/&lt;name&gt;, its disposal and deletion, and the backup copy.
 */
abstract class AbstractLuceneEngineInstance implements IndexEngineInstance {
    private static final Log log = LogFactory.getLog(AbstractLuceneEngineInstance.class);

    protected final Directory directory;
    protected final String name;
    private final String indexBaseDirPath;
    private final String indexBackupDir;
    private boolean disposed = false;

    AbstractLuceneEngineInstance(Directory directory, String name, String indexBaseDirPath, String indexBackupDir) {
        this.directory = directory;
        this.name = name;
        this.indexBaseDirPath = indexBaseDirPath;
        this.indexBackupDir = indexBackupDir;
    }

    /**
     * Closes what the instance holds, the directory included.
     */
    protected abstract void close() throws IOException;

    /**
     * Closes the instance once; later calls do nothing.
     */
    @Override
    public synchronized void disposeEngineInstance() throws IndexerException {
        if (!disposed) {
            disposed = true;
            try {
                close();
            } catch (IOException e) {
                throw new IndexerException("Error while disposing the index : " + name, e);
            }
        }
    }

    /**
     * Disposes the instance and deletes its index folder. Once the folder is gone, calling it
     * again does nothing.
     */
    @Override
    public synchronized void disposeAnddelete() throws IndexerException {
        disposeEngineInstance();
        try {
            IOUtils.rm(Paths.get(indexBaseDirPath, name));
            log.debug("Deleted the index folder for : " + name);
        } catch (IOException e) {
            throw new IndexerException("Error while deleting the index : " + name, e);
        }
    }

    /**
     * Copies the latest commit into &lt;indexBackupDir&gt;/&lt;name&gt;, replacing its contents.
     * Does nothing when no backup folder is set.
     */
    protected void backup() throws IOException {
        if (StringUtil.isBlank(indexBackupDir)) {
            return;
        }
        Path backupPath = Paths.get(indexBackupDir, name);
        IOUtils.rm(backupPath);
        try (Directory backupDirectory = FSDirectory.open(backupPath)) {
            for (String file : SegmentInfos.readLatestCommit(directory).files(true)) {
                backupDirectory.copyFrom(directory, file, file, IOContext.DEFAULT);
            }
        }
        log.debug("Backed up the index " + name + " into : " + backupPath.toAbsolutePath());
    }
}
