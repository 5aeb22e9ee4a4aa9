/*
 * Tests the index configuration manager through its JMX bean and the index engine pool: batch
 * size, base and backup folders, retry settings, per-index chunk size, backup on commit, and
 * cluster mode serving a legacy Lucene index. Legacy indexes are made by creating their metadata
 * while index.provider.default is set, then writing docs with a plain Lucene writer, so the
 * component finds docs it did not write. The jmx helper calls operations by name on the platform
 * MBean server and derives each signature from the argument types.
 */
package com.pb.spectrum.component.index.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.platform.PlatformServer;
import com.pb.spectrum.component.index.ComponentTestBase;
import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.lucene.LuceneNonNRTEngineInstance;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.management.MBeanException;
import javax.management.ObjectName;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

public class IndexConfigurationJobsTest extends ComponentTestBase {

    private static final String MBEAN = "com.pb.spectrum.matching.config:manager=SearchIndexConfigurationManager";

    @Test
    public void jmxChangesSettings() throws Exception {
        jmx("setBatchSize", 250);
        assertEquals(250, jmx("getBatchSize"));
        String base = temp.newFolder("base").getPath();
        jmx("setIndexBaseDirPath", base);
        // A folder that doesn't exist is refused, and the earlier path stays, as the next check
        // shows.
        assertThrows(MBeanException.class, () -> jmx("setIndexBaseDirPath", base + "/missing"));
        assertEquals(base, jmx("getIndexBaseDirPath"));
        jmx("setMaxESExceptionRetryCount", 7);
        jmx("setMaxESExceptionRetryInterval", 9);
        assertEquals(7, jmx("getMaxESExceptionRetryCount"));
        assertEquals(9, jmx("getMaxESExceptionRetryInterval"));
        jmx("setDefaultConfiguration");
        // The defaults checked here come from setDefaultConfiguration alone; the values set above
        // are gone.
        assertEquals(100000, jmx("getBatchSize"));
        assertEquals("index", jmx("getIndexBaseDirPath"));
        assertEquals("index-backup", jmx("getIndexBackupDirPath"));
        assertEquals(true, jmx("isIndexBackupEnable"));
        // The default folders are made in the working folder
        new File("index").delete();
        new File("index-backup").delete();
    }

    @Test
    public void chunkSizeRebuildsPooledEngine() throws Exception {
        // The engine pooled before the change is kept to show that the change replaces it.
        IndexEngineInstance before = pool().createAndputIndexEngineInstanceInPool(legacyIndex("Legacy", 1));
        jmx("setIndexChunkSize", "Legacy", 512);
        // 512 is taken as megabytes: 512 * 1024 * 1024 bytes are stored in the metadata.
        assertEquals(512 * 1024 * 1024, metadata("Legacy").getDiskChunkSize());
        IndexEngineInstance after = pool().getIndexEngineInstanceFromPool("Legacy");
        // A new chunk size makes the pool build a new engine, which still sees the one doc.
        assertNotSame(before, after);
        assertEquals(1, after.getDocCount());
        jmx("setIndexChunkSize", "Legacy", 4096);
        // 4096 is above the limit, so the stored size is held at 1024 megabytes, and the getter
        // gives it back in megabytes.
        assertEquals(1024 * 1024 * 1024, metadata("Legacy").getDiskChunkSize());
        assertEquals(1024, jmx("getIndexChunkSize", "Legacy"));
    }

    @Test
    public void backupFolderGetsCopyOfCommittedIndex() throws Exception {
        IndexMetadata metadata = legacyIndex("Legacy", 2);
        pool().createAndputIndexEngineInstanceInPool(metadata);
        File backup = temp.newFolder("backup");
        // A missing backup folder is refused, and backup stays off.
        assertThrows(MBeanException.class, () -> jmx("setIndexBackupDirPath", backup.getPath() + "/missing"));
        assertEquals(false, jmx("isIndexBackupEnable"));
        jmx("setIndexBackupDirPath", backup.getPath());
        assertEquals(true, jmx("isIndexBackupEnable"));
        // The commit copies the index into a folder named after it under the backup folder,
        // readable as a Lucene index with both docs.
        pool().optimizeAndCommit("Legacy", "LUCENE_4_4_0", metadata);
        try (Directory directory = FSDirectory.open(backup.toPath().resolve("Legacy")); DirectoryReader reader = DirectoryReader.open(directory)) {
            assertEquals(2, reader.numDocs());
        }
        jmx("disableIndexBackup");
        assertEquals(false, jmx("isIndexBackupEnable"));
        // The earlier copy is removed so the check below shows that no new copy is made while
        // backup is off.
        org.apache.lucene.util.IOUtils.rm(backup.toPath().resolve("Legacy"));
        pool().optimizeAndCommit("Legacy", "LUCENE_4_4_0", metadata);
        assertFalse(new File(backup, "Legacy").exists());
    }

    @Test
    public void clusterModeServesLegacyIndexWithNonNrtEngine() throws Exception {
        // The context is reloaded so the component reads the cluster property at start; teardown
        // clears the property again.
        System.setProperty("platform.cluster.enabled", "true");
        context.close();
        context = PlatformServer.loadComponent(client);
        IndexMetadata metadata = legacyIndex("Legacy", 2);
        // The listing shows the legacy index with the two docs written outside the component.
        assertEquals(2, bean("IndexConfigurationJAXRSService", IndexConfigurationJAXRSService.class).listIndex().iterator().next().getRecordCount());
        IndexEngineInstance engine = pool().getIndexEngineInstanceFromPool("Legacy");
        assertTrue(engine instanceof LuceneNonNRTEngineInstance);
        addDocs(metadata, 1);
        // The doc added by the outside writer isn't seen until the searcher is refreshed.
        assertEquals(2, engine.getDocCount());
        bean("IndexRuntimeManager", IndexRuntimePublisher.class).refreshSearcherManager("Legacy");
        assertEquals(3, engine.getDocCount());
    }

    private Object jmx(String operation, Object... args) throws Exception {
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Integer arguments are declared as the primitive int and all others as String, so
            // only operations taking int or String parameters can be called this way.
            signature[i] = args[i] instanceof Integer ? "int" : String.class.getName();
        }
        return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(MBEAN), operation, args, signature);
    }

    private IndexPoolableObjectManager pool() {
        return bean("IndexPoolableObjectManager", IndexPoolableObjectManager.class);
    }

    private IndexMetadata metadata(String name) throws Exception {
        return bean("IndexMetadataManager", IndexMetadataManager.class).getIndexMetadata(name);
    }

    /** A legacy Lucene index with its metadata and docs written by a plain writer. */
    private IndexMetadata legacyIndex(String name, int docs) throws Exception {
        // The property is set only while the metadata is created, so this index is made as a
        // legacy one and later indexes are not.
        System.setProperty("index.provider.default", "true");
        IndexMetadata metadata = bean("IndexMetadataManager", IndexMetadataManager.class)
                .createIndexMetadata(metadata(name, "id", field("id", true, true, IndexFieldType.STRING, "Keyword")));
        System.clearProperty("index.provider.default");
        addDocs(metadata, docs);
        return metadata;
    }

    private static void addDocs(IndexMetadata metadata, int docs) throws Exception {
        Path path = Paths.get(metadata.getIndexDirPath(), metadata.getIndexName());
        // Closing the writer commits the docs, so they are on disk when the method returns.
        try (Directory directory = FSDirectory.open(path); IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
            for (int i = 0; i < docs; i++) {
                Document document = new Document();
                document.add(new StringField("id", "l" + i, Field.Store.YES));
                writer.addDocument(document);
            }
        }
    }
}
