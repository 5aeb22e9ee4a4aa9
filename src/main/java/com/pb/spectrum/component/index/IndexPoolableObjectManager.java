package com.pb.spectrum.component.index;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.es.ESAdminClientBean;
import com.pb.spectrum.component.index.lucene.LuceneEngineInstance;
import com.pb.spectrum.component.index.lucene.LuceneNonNRTEngineInstance;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NoLockFactory;

/**
 * IndexPoolableObjectManager creates reader and writes for Lucene Non NRT and Nrt
 */
public class IndexPoolableObjectManager implements IndexPoolableObjectProvider, IndexPoolableObjectPublisher {
    private static final Log log = LogFactory.getLog(IndexPoolableObjectManager.class);
    /**
     * Static, so every manager instance in the JVM shares one pool, keyed by index name.
     */
    private static Map<String, IndexEngineInstance> indexEngineInstancePool = new ConcurrentHashMap<String, IndexEngineInstance>();
    /**
     * A configuration setting for indicating whether the server is running in cluster mode or not
     */
    private boolean isClusterEnabled = false;
    private ESAdminClientBean esAdminClientBean;

    /**
     * Server start up configuration for cluster support.
     *
     * @param platformInfo
     */
    public void setPlatformInfo(PlatformInfo platformInfo) {
        // Must run before makeIndexEngineInstance. Otherwise the flag stays false and a
        // LuceneEngineInstance is built even in a cluster.
        this.isClusterEnabled = platformInfo.isClusterEnabled();
        log.debug("isClusterEnabled : " + isClusterEnabled);
    }

    public void setEsAdminClientBean(ESAdminClientBean esAdminClientBean) {
        this.esAdminClientBean = esAdminClientBean;
    }

    /**
     * Method to call the intialize all the resources.
     */
    public void initialize() {
    }

    /**
     * Destory all the resources, if the service is stopped
     */
    public void destroy() {
        // Each failure is logged and the loop continues, so one bad instance does not stop the
        // rest. Entries stay in the pool.
        for (Map.Entry<String, IndexEngineInstance> entry : indexEngineInstancePool.entrySet()) {
            try {
                entry.getValue().disposeEngineInstance();
            } catch (Throwable e) {
                log.error("Error in releasing all locks of the indexes while shutdown");
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Interface method to fetch the cached IndexEngineInstance instance.
     *
     * @param indexName
     * @return the cached instance, or null if none exists
     */

    public IndexEngineInstance getIndexEngineInstanceFromPool(String indexName) {
        // Returns null for an absent name. A concurrent remove between contains and get also
        // yields null. A null name throws once the pool is non-empty, because ConcurrentHashMap
        // rejects null keys.
        if (indexEngineInstancePool.size() > 0 && indexEngineInstancePool.keySet().contains(indexName)) {
            log.debug("Returning the reference of indexEngineInstance instance from the pool, for: " + indexName);
            return indexEngineInstancePool.get(indexName);
        } else {
            return null;
        }
    }

    /**
     * This method is used to create and cache indexEngineInstance instance. If a cached indexEngineInstance instance exists then it will be
     * returned, otherwise the create will be excuted and cached.
     *
     * @param indexMetadata
     * @return Always returns a IndexEngineInstance object, unless an exception is thrown.
     * @throws IndexerException
     */
    public synchronized IndexEngineInstance createAndputIndexEngineInstanceInPool(
            IndexMetadata indexMetadata) throws IndexerException {
        // synchronized makes lookup-then-create atomic only among callers of this method. Put and
        // remove are not synchronized.
        IndexEngineInstance indexEngineInstance = getIndexEngineInstanceFromPool(indexMetadata.getIndexName());
        if (indexEngineInstance == null) {
            // true selects CREATE_OR_APPEND, so an existing index on disk is kept.
            indexEngineInstance = makeIndexEngineInstance(indexMetadata, indexMetadata.getIndexProvider(), true);
            putIndexEngineInstanceInPool(indexMetadata.getIndexName(), indexEngineInstance, false);
        }
        return indexEngineInstance;
    }

    /**
     * Method to add an IndexEngineInstance into the pool. If already exist for the same name will be replaced if
     * third parameter is specified.
     *
     * @param indexName
     * @throws IndexerException
     */

    public void putIndexEngineInstanceInPool(String indexName, IndexEngineInstance indexEngineInstance, boolean isReplace)
            throws IndexerException {

        // Get-then-put is not atomic. With isReplace true, the old instance is overwritten without
        // being disposed.
        if (indexEngineInstancePool.get(indexName) != null && !isReplace) {
            log.info("IndexEngineInstance already exist for : " + indexName);
        } else {
            indexEngineInstancePool.put(indexName, indexEngineInstance);
        }
    }

    /**
     * Removes the IndexEngineInstance from the pool, disposing it and deleting its index.
     *
     * @param indexName
     */
    @Override
    public void removeIndexEngineInstanceFromPool(String indexName) throws IndexerException {
        // Removed before disposal, so the entry is gone even when disposal throws.
        IndexEngineInstance indexEngineInstance = indexEngineInstancePool.remove(indexName);
        if (indexEngineInstance != null) {
            try {
                indexEngineInstance.disposeAnddelete();
                log.debug("Removed the instance of indexEngineInstance instance from the pool, for: " + indexName);
            } catch (Throwable e) {
                throw new IndexerException("Can't able to remove IndexEngineInstance fron Pool for : " + indexName);
            }
        }
    }

    @Override
    public void disposeLuceneNonNRTInstance(String indexName) throws IndexerException {
        // Any instance type is removed from the pool, but only a LuceneNonNRTEngineInstance is
        // disposed here.
        IndexEngineInstance indexEngineInstance = indexEngineInstancePool.remove(indexName);
        if (indexEngineInstance != null && indexEngineInstance instanceof LuceneNonNRTEngineInstance) {
            try {
                indexEngineInstance.disposeEngineInstance();
                log.debug("Removed the entry of instance of indexEngineInstance from the pool and diposed the instance, for: " + indexName);

            } catch (Throwable e) {
                throw new IndexerException("Can't able to remove the entry of instance IndexEngineInstance fron Pool for : " + indexName);
            }
        }
    }


    /**
     * Optimizes and commits the IndexEngineInstance for the given index, creating and caching it
     * first if it is not yet in the pool.
     */

    @Override
    public void optimizeAndCommit(String indexName, String indexProvider, IndexMetadata indexMetadata) {
        // The lookup uses indexMetadata's name. indexName is used only in the log.
        // IndexerException is logged and swallowed, so the caller sees no failure.
        try {
            IndexEngineInstance indexEngineInstance = getIndexEngineInstanceFromPool(indexMetadata.getIndexName());
            if (indexEngineInstance == null) {
                indexEngineInstance = createAndputIndexEngineInstanceInPool(indexMetadata);
            }
            indexEngineInstance.optimizeAndCommit();
        } catch (IndexerException e) {
            log.error("Error while refreshing licene index : " + indexName);
        }
    }

    /**
     * @return return the list of IndexEngineInstance existing in the pool.
     */

    public static List<String> listAllInstanceNamesFromPool() {
        // A snapshot of the keys. Concurrent changes may or may not appear in it.
        List<String> instanceNames = new ArrayList<String>();
        Set<Map.Entry<String, IndexEngineInstance>> instanceEntries = indexEngineInstancePool.entrySet();
        Iterator<Map.Entry<String, IndexEngineInstance>> it = instanceEntries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, IndexEngineInstance> instanceEntry = it.next();
            instanceNames.add(instanceEntry.getKey());
        }
        return instanceNames;
    }


    /**
     * Create or open a lucene engine instance (NonNRT in cluster mode) for index creation
     */

    public IndexEngineInstance makeIndexEngineInstance(IndexBuilderConfiguration config, String indexProvider, boolean isUpdateMode) throws IndexerException {
        String name = config.getIndexName();
        String indexBaseDirPath = config.getIndexDirPath();
        String indexBackupDir = config.getIndexBackupDirPath();
        // Checked before the switch. A null indexProvider throws NullPointerException in the
        // switch.
        if (!StringUtil.isBlank(name) && !StringUtil.isBlank(indexBaseDirPath)) {
            switch (indexProvider) {
                case "LUCENE_4_4_0":
                    // For example, base "/data/idx" and name "addr" give "/data/idx/addr".
                    Path file = Paths.get(indexBaseDirPath + "/" + name);
                    try {
                        // Values below 1 fall back to 1,073,741,824 bytes.
                        int maxDiskChunkSize = config.getDiskChunkSize() < 1 ? 1024 * 1024 * 1024 : config.getDiskChunkSize();
                        // NoLockFactory takes no write lock on the directory. Only the pool's one
                        // instance per name is shown limiting writers.
                        Directory directory = new MMapDirectory(file, NoLockFactory.INSTANCE, maxDiskChunkSize);
                        Analyzer analyzer = LuceneIndexBuilderHelper.createAnalyzer(config);
                        // Only the non-cluster instance receives writerConfig, so the open mode
                        // chosen below affects only that case.
                        IndexWriterConfig writerConfig = new IndexWriterConfig(analyzer);
                        String mode;
                        if (isUpdateMode) {
                            writerConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                            mode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND.name();
                        } else {
                            writerConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                            mode = IndexWriterConfig.OpenMode.CREATE.name();
                        }

                        IndexEngineInstance engineInstance;
                        if (isClusterEnabled) {
                            engineInstance = new LuceneNonNRTEngineInstance(name, indexBaseDirPath, analyzer, directory, maxDiskChunkSize, indexBackupDir);
                            log.debug("[Cluster Enabled] LuceneNonNRTEngineInstance has been created for with Mode [" + mode + "] for index name :" + name);
                        } else {
                            engineInstance = new LuceneEngineInstance(directory, writerConfig, name, indexBaseDirPath, indexBackupDir);
                            log.debug("[Cluster not Enabled] LuceneEngineInstance has been created with Mode [" + mode + "] for index name :" + name);
                        }
                        return engineInstance;
                    } catch (IOException e) {
                        throw new IndexerException("Error while creating MMapDirectory for the named location : " + file.toFile().getAbsolutePath(), e);
                    }
                case "ELASTIC_SEARCH":
                    throw new UnsupportedOperationException("Elasticsearch should not use IndexPoolableObjectFactory");
                default:
                    throw new IndexerException("Invalid IndexProvider configuration :" + indexProvider + " for index :" + name);
            }
        } else {
            throw new IndexerException("Invalid or Null Index name/dir.");
        }
    }

    /**
     * Destroys Non NRT and NRT instances and deletes directory
     */

    @Override
    public void disposeAndDeleteIndex(IndexMetadata indexMetadata) throws IndexerException {
        IndexEngineInstance indexEngineInstance;
        // Other providers do nothing. A null provider throws NullPointerException.
        switch (indexMetadata.getIndexProvider()) {
            case "LUCENE_4_4_0":
                indexEngineInstance = getIndexEngineInstanceFromPool(indexMetadata.getIndexName());
                if (indexEngineInstance == null) {
                    // false selects CREATE mode. An instance built only to delete is not added to
                    // the pool.
                    indexEngineInstance = makeIndexEngineInstance(indexMetadata, "LUCENE_4_4_0", false);
                }
                indexEngineInstance.disposeAnddelete();
                break;
            case "ELASTIC_SEARCH":
                // The Elasticsearch path never touches the pool.
                esAdminClientBean.deleteIndex(indexMetadata.getIndexName());
                break;
        }
    }

    /**
     * Creates an Elasticsearch index
     */
    @Override
    public void createESIndex(IndexMetadata indexMetadata, Integer numShards, Integer numReplica) {
        esAdminClientBean.createIndex(indexMetadata, numShards, numReplica);
    }
}
