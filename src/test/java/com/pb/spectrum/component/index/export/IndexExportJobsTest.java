/*
 * Drives index export through the IndexConfigurationJAXRSService bean. It exports an engine index
 * and a Lucene index to delimited files, watches and cancels a running export, and checks the
 * codes for bad requests. The export goes on after the service call returns, so tests poll
 * getExportStatus and the file with 10-second deadlines. exportCode is 1 when the export starts, 0
 * while that index is already being exported, 2 for an unknown index and 3 for a missing folder.
 * cancelCode is 1 when the export was cancelled and 0 once its id is no longer running.
 */
package com.pb.spectrum.component.index.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.index.ComponentTestBase;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.configuration.IndexConfigurationJAXRSService;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.configuration.impl.IndexMetadataConfigurationManagerJAXRSService;
import com.pb.spectrum.component.index.es.ESClientNodeInstance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

public class IndexExportJobsTest extends ComponentTestBase {

    @Test
    public void exportsAnElasticsearchAndALuceneIndexToCsv() throws Exception {
        esIndexWithRecords("Customers");
        File dir = temp.newFolder("export");
        assertEquals("{\"exportCode\" : 1}", export("Customers", dir));
        // Values are quoted and in field order. Bob has no city, so his row ends with the
        // delimiter and an empty last field.
        assertEquals(Arrays.asList("\"id\",\"name\",\"city\"", "\"1\",\"Ann\",\"Oslo\"", "\"2\",\"Bob\","), awaitCsv(dir, "Customers"));
        // Quick exports in a row each end and leave the index free to be exported there again
        for (int i = 0; i < 20; i++) {
            // The old file is deleted so that awaitCsv waits for the new one; assertTrue also
            // proves the last export wrote it.
            assertTrue(new File(dir, "Customers.csv").delete());
            assertEquals("{\"exportCode\" : 1}", export("Customers", dir));
            assertEquals(3, awaitCsv(dir, "Customers").size());
        }

        // With this system property, the next metadata gets the Lucene provider, as the assertion
        // below checks; it stays set for the rest of the JVM.
        System.setProperty("index.provider.default", "true");
        IndexMetadata legacy = bean("IndexMetadataManager", IndexMetadataManager.class).createIndexMetadata(metadata("Legacy", "id",
                field("id", true, true, IndexFieldType.STRING, null), field("name", true, true, IndexFieldType.STRING, null),
                field("note", true, false, IndexFieldType.STRING, null)));
        assertEquals("LUCENE_4_4_0", legacy.getIndexProvider());
        // Documents are written straight into the Lucene folder for "Legacy". Closing the writer
        // at the end of the try commits them before the export reads them.
        try (Directory directory = FSDirectory.open(Paths.get(legacy.getIndexDirPath(), "Legacy"));
             IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
            for (String[] values : new String[][] {{"1", "Ann"}, {"2", "Bob"}}) {
                Document doc = new Document();
                doc.add(new StringField("id", values[0], Field.Store.YES));
                doc.add(new TextField("name", values[1], Field.Store.YES));
                // note is indexed but not stored, and the expected file has only the id and name
                // columns.
                doc.add(new TextField("note", "not stored", Field.Store.NO));
                writer.addDocument(doc);
            }
        }
        assertEquals("{\"exportCode\" : 1}", export("Legacy", dir));
        assertEquals(Arrays.asList("\"id\",\"name\"", "\"1\",\"Ann\"", "\"2\",\"Bob\""), awaitCsv(dir, "Legacy"));
    }

    @Test
    public void watchesAndCancelsARunningExport() throws Exception {
        esIndexWithRecords("Customers");
        // The export's search waits for the gate, and like an engine call it doesn't end on an interrupt
        ReentrantLock gate = new ReentrantLock();
        // The export manager's client is swapped for one whose search blocks for as long as the
        // test holds the gate.
        bean("IndexExportManager", IndexExportManager.class).setClient(new Client(new File(temp.getRoot(), "es-data")) {
            @Override
            public SearchResults search(SearchRequest request) {
                gate.lock();
                gate.unlock();
                return super.search(request);
            }
        });
        // Locked before the export starts, so its search stays blocked until the finally block.
        gate.lock();
        try {
            File dir = temp.newFolder("export");
            assertEquals("{\"exportCode\" : 1}", export("Customers", dir));
            long deadline = System.currentTimeMillis() + 10000;
            // Waits until the export is listed, which happens while its search is still blocked.
            while (service().getExportStatus().isEmpty()) {
                assertTrue("export did not start", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
            IndexExportSummary running = service().getExportStatus().iterator().next();
            assertEquals("Customers", running.getIndexName());
            assertEquals(dir.getPath(), running.getExportLocation());
            // The total of 2 is known while the search is still blocked.
            assertEquals(2, running.getTotalRecords());
            // A second export of an index that is being exported is refused with 0.
            assertEquals("{\"exportCode\" : 0}", export("Customers", dir));
            assertEquals("{\"cancelCode\" : 1}", service().cancelExport(running.getId()).getEntity());
            // After cancelling, the export is no longer listed, even though its search thread is
            // still blocked on the gate.
            assertTrue(service().getExportStatus().isEmpty());
            assertEquals("{\"cancelCode\" : 0}", service().cancelExport(running.getId()).getEntity());
        } finally {
            // Lets the blocked search end, whether or not the assertions passed.
            gate.unlock();
        }
    }

    @Test
    public void refusesAnUnknownIndexAndAMissingFolder() throws Exception {
        esIndexWithRecords("Customers");
        File dir = temp.newFolder("export");
        // 2 for an index with no metadata.
        assertEquals("{\"exportCode\" : 2}", export("Unknown", dir));
        // 3 for an export folder that does not exist.
        assertEquals("{\"exportCode\" : 3}", export("Customers", new File(dir, "missing")));
        // Metadata with no search index: the export fails and leaves the index free to be exported again
        bean("IndexMetadataManager", IndexMetadataManager.class).createIndexMetadata(metadata("Orders", "id", field("id", true, true, IndexFieldType.STRING, null)));
        assertEquals("{\"exportCode\" : 1}", export("Orders", dir));
        long deadline = System.currentTimeMillis() + 10000;
        // Tries again until the export returns 1 rather than being refused, which shows the failed
        // export was removed from the list; the call that ends the loop starts another export.
        while (!export("Orders", dir).equals("{\"exportCode\" : 1}")) {
            assertTrue("failed export still registered", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private IndexConfigurationJAXRSService service() {
        return bean("IndexConfigurationJAXRSService", IndexConfigurationJAXRSService.class);
    }

    /** Creates the index with its metadata and writes two records as a stage does. */
    private void esIndexWithRecords(String name) throws Exception {
        // Metadata goes through the metadata service, and the records through a writer on the base
        // client.
        IndexMetadata metadata = bean("IndexMetadataConfigurationManagerJAXRSService", IndexMetadataConfigurationManagerJAXRSService.class)
                .createIndexMetadata(metadata(name, "id", field("id", true, true, IndexFieldType.STRING, null),
                        field("name", true, true, IndexFieldType.STRING, null), field("city", true, true, IndexFieldType.STRING, null)));
        ArrayList<Map<String, Object>> records = new ArrayList<>();
        // Map.of gives an immutable map, so each record is copied into a HashMap.
        records.add(new HashMap<>(Map.of("id", "1", "name", "Ann", "city", "Oslo")));
        // Bob has no city, which gives the empty last field in the expected file.
        records.add(new HashMap<>(Map.of("id", "2", "name", "Bob")));
        new ESClientNodeInstance(metadata, client).commitDocuments(records, "id", IndexWriteMode.OVERWRITE);
    }

    private String export(String indexName, File dir) {
        Map<String, Object> options = new HashMap<>();
        options.put("indexName", indexName);
        // The folder must already exist, or the service returns 3.
        options.put("exportLocation", dir.getPath());
        options.put("delimiter", ",");
        options.put("qualifier", "\"");
        return (String) service().exportIndex(options).getEntity();
    }

    /** The file's lines once it is written and no export is listed any more. */
    private List<String> awaitCsv(File dir, String indexName) throws Exception {
        File csv = new File(dir, indexName + ".csv");
        long deadline = System.currentTimeMillis() + 10000;
        // Waits for the file to exist and for no export to be listed, so the file is read only
        // once it is complete.
        while (!csv.exists() || !service().getExportStatus().isEmpty()) {
            assertTrue("export did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        return Files.readAllLines(csv.toPath());
    }
}
