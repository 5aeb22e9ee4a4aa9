/*
 * Tests creating, reading, updating, listing and deleting index metadata through the REST
 * services, the SOAP service and the metadata manager, and checks what each does to the search
 * engine index that has the same name in lower case. It also covers comparing index builder
 * configurations, mapping each kind of field, and the schema check that listIndex reports. The
 * fixed fields ID, NAME, PHONE and AGE build the customers metadata. The helpers status, index,
 * legacyIndex and listIndex turn refusals, mismatched mappings, legacy Lucene indexes and
 * summaries into values the tests can compare.
 */
package com.pb.spectrum.component.index.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.index.ComponentTestBase;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.configuration.impl.IndexMetadataConfigurationManagerJAXRSService;
import com.pb.spectrum.component.index.es.ESAdminClientBean;
import com.pb.spectrum.component.index.es.ESClientNodeInstance;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static com.pb.spectrum.component.index.IndexFieldType.INTEGER;
import static com.pb.spectrum.component.index.IndexFieldType.STRING;

public class IndexMetadataJobsTest extends ComponentTestBase {

    /**
     * Analyzed and stored with the Keyword analyzer; it serves as the primary key of each index
     * here.
     */
    private static final IndexField ID = field("id", true, true, STRING, "Keyword");
    private static final IndexField NAME = field("name", true, true, STRING, "Standard");
    /**
     * Stored but not analyzed and with no analyzer; the search engine reports an empty analyzer
     * for such fields, as showsRepositoryAndElasticFields expects.
     */
    private static final IndexField PHONE = field("phone", false, true, STRING, null);
    private static final IndexField AGE = field("age", false, true, INTEGER, null);

    @Test
    public void createsIndexWithMetadataAndRefusesAnExistingName() throws Exception {
        IndexMetadata created = rest().createIndexMetadata(customers());
        // With no provider property set, the REST create makes a search index, held under the name
        // in lower case.
        assertEquals("ELASTIC_SEARCH", created.getIndexProvider());
        assertTrue(client.indexExists("customers"));
        assertEquals(customers().getIndexFields(), manager().getIndexMetadata("Customers").getIndexFields());
        // A second create with the same name is answered 409.
        assertEquals(409, status(() -> rest().createIndexMetadata(customers())));
        // Metadata alone, as the SOAP create stores it, is refused with the store's CONFLICT
        manager().createIndexMetadata(metadata("Orders", "id", ID));
        assertEquals(409, status(() -> rest().createIndexMetadata(metadata("Orders", "id", ID))));
    }

    @Test
    public void readsMetadata() throws Exception {
        rest().createIndexMetadata(customers());
        rest().createIndexMetadata(metadata("Orders", "id", ID));
        assertEquals(customers().getIndexFields(), rest().getIndexMetadata("Customers").getIndexFields());
        assertEquals(2, rest().listIndexMetadata().size());
        // Names come back in no set order, so they are compared as a set.
        assertEquals(Set.of("Customers", "Orders"), new HashSet<>(rest().listIndexNames()));
    }

    @Test
    public void updateAddsFieldToMapping() throws Exception {
        IndexMetadata metadata = rest().createIndexMetadata(customers());
        // The metadata returned by create is changed in place and sent back as the update.
        metadata.getIndexFields().add(field("city", true, true, STRING, "Standard"));
        assertEquals(200, rest().updateIndexMetadata("Customers", metadata).getStatus());
        // The update adds the new field to the search index's mapping as analyzed text with its
        // analyzer.
        assertEquals(Map.of("type", "text", "analyzer", "Standard"), client.listFields("customers").get("city"));
        assertEquals(metadata.getIndexFields(), rest().getIndexMetadata("Customers").getIndexFields());
    }

    @Test
    public void listsIndexesWithCountsAndSchemaCheck() throws Exception {
        IndexMetadata customers = rest().createIndexMetadata(customers());
        ArrayList<Map<String, Object>> records = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each record fills all four fields; age is an integer to match the INTEGER field.
            records.add(Map.of("id", "c" + i, "name", "Name " + i, "phone", "555", "age", 30 + i));
        }
        // Docs are written straight through an engine node instance, so the count in the listing
        // comes from the search index.
        new ESClientNodeInstance(customers, client).commitDocuments(records, "id", IndexWriteMode.OVERWRITE);
        legacyIndex("Legacy", 2);
        // Each summary holds type, record count, isValid and schemaValidated: the search index is
        // CLUSTERED and the Lucene one LEGACY, and both pass the schema check.
        assertEquals(Map.of("Customers", "CLUSTERED 3 true true", "Legacy", "LEGACY 2 true true"), listIndex());
    }

    @Test
    public void showsRepositoryAndElasticFields() throws Exception {
        rest().createIndexMetadata(customers());
        // The details hold the fields from the stored metadata and those read back from the search
        // index mapping.
        Map<String, List<IndexField>> fields = service().getIndexFieldDetails("Customers");
        assertEquals(customers().getIndexFields(), fields.get("repositoryFields"));
        // The engine's fields keep their flags but give an empty analyzer, not null, where there
        // is none; their order isn't kept, so they are compared as a set.
        assertEquals(Set.of(new IndexField("id", "id", true, true, STRING, "Keyword"), new IndexField("name", "name", true, true, STRING, "Standard"),
                new IndexField("phone", "phone", false, true, STRING, ""), new IndexField("age", "age", false, true, INTEGER, "")),
                new HashSet<>(fields.get("elasticFields")));
        // An unknown index gives both lists empty rather than an error.
        assertEquals(Map.of("repositoryFields", List.of(), "elasticFields", List.of()), service().getIndexFieldDetails("Unknown"));
    }

    @Test
    public void deletesIndexWithMetadata() throws Exception {
        rest().createIndexMetadata(customers());
        // Code 0 answers a delete that removed the index; a second delete of the same name answers
        // code 2.
        assertEquals("{\"responseCode\" : 0}", rest().deleteIndexAndMetadata("Customers").getEntity());
        assertNull(rest().getIndexMetadata("Customers"));
        assertFalse(client.indexExists("customers"));
        assertEquals("{\"responseCode\" : 2}", rest().deleteIndexAndMetadata("Customers").getEntity());
        rest().createIndexMetadata(customers());
        // The configuration service's delete removes an index created again under the same name.
        assertEquals("{\"responseCode\" : 0}", service().deleteIndex("Customers").getEntity());
    }

    @Test
    public void soapServiceManagesMetadata() throws Exception {
        IndexMetadataConfigurationManagerService soap = bean("IndexMetadataConfigurationManagerService", IndexMetadataConfigurationManagerService.class);
        IndexMetadata metadata = soap.createIndexMetadata(customers());
        // The SOAP create stores metadata only; no search index is made.
        assertFalse(client.indexExists("customers"));
        assertEquals(customers().getIndexFields(), soap.getIndexMetadata("Customers").getIndexFields());
        assertEquals(1, soap.listIndexMetadata().size());
        assertEquals(List.of("Customers"), new ArrayList<>(soap.listIndexNames()));
        metadata.setPrimaryKey("phone");
        soap.updateIndexMetadata(metadata);
        assertEquals("phone", soap.getIndexMetadata("Customers").getPrimaryKey());
        // The search index is made separately so the delete below is shown to remove it too.
        manager().createEsIndex(metadata);
        soap.deleteIndexAndMetadata("Customers");
        assertNull(soap.getIndexMetadata("Customers"));
        assertFalse(client.indexExists("customers"));
        // A legacy index with no folder can't be deleted: the fault keeps the engine's message
        System.setProperty("index.provider.default", "true");
        IndexMetadata noFolder = metadata("NoFolder", "id", ID);
        noFolder.setIndexDirPath(null);
        soap.createIndexMetadata(noFolder);
        assertEquals("Invalid or Null Index name/dir.", assertThrows(IndexMetadataException.class, () -> soap.deleteIndexAndMetadata("NoFolder")).getMessage());
    }

    @Test
    public void comparesIndexConfigurations() {
        IndexBuilderConfiguration full = config("C", ID, NAME);
        IndexBuilderConfiguration withUnsearched = config("C", NAME, field("x", false, false, STRING, null));
        // As these checks show, a subset needs the same name and at least one field, and its
        // fields must be in this one's unless neither analyzed nor stored, like x.
        assertTrue(full.containsSubsetOfIndexFields(withUnsearched));
        // The unsearched field is still kept in the configuration itself.
        assertEquals(2, withUnsearched.getIndexFields().size());
        // PHONE is stored though not analyzed and isn't in full, so this is no subset.
        assertFalse(full.containsSubsetOfIndexFields(config("C", NAME, PHONE)));
        assertFalse(full.containsSubsetOfIndexFields(config("D", NAME)));
        assertFalse(full.containsSubsetOfIndexFields(config("C")));
        // Field order doesn't matter for an identical configuration.
        assertTrue(full.isConfigurationIdentical(config("C", NAME, ID)));
        assertFalse(full.isConfigurationIdentical(config("C", NAME)));
    }

    @Test
    public void mapsEachKindOfField() {
        Map<String, Map<String, Object>> mapping = new HashMap<>();
        // One field of each kind: keyword analyzer, analyzed but not stored, standard text, an
        // analyzed number, stored only, and neither analyzed nor stored.
        for (IndexField field : Arrays.asList(field("keyword", true, true, STRING, "keyword"), field("stop", true, false, STRING, "StopWord"),
                NAME, field("number", true, true, INTEGER, "Keyword"), field("stored", false, true, STRING, "Keyword"),
                field("neither", false, false, STRING, "Standard"))) {
            ESClientNodeInstance.populatesFieldsMap(mapping, field);
        }
        // The lower-case keyword analyzer gives the keyword type with no analyzer, StopWord
        // becomes the stop analyzer, a number drops its analyzer, a stored-only field is unindexed
        // text, and a field neither analyzed nor stored is left out.
        assertEquals(Map.of("keyword", Map.of("type", "keyword", "isIndexed", true),
                "stop", Map.of("type", "text", "isIndexed", true, "analyzer", "stop"),
                "name", Map.of("type", "text", "isIndexed", true, "analyzer", "Standard"),
                "number", Map.of("type", "integer", "isIndexed", true),
                "stored", Map.of("type", "text", "isIndexed", false)), mapping);
    }

    @Test
    public void schemaCheckFindsChangedMissingAndExtraFields() throws Exception {
        // The same field name is held as an integer by the search index, so the types differ.
        index("Changed", List.of(ID), field("id", true, true, INTEGER, null));
        // The metadata has NAME, which the search index lacks.
        index("Missing", List.of(ID, NAME), ID);
        // The search index has NAME, which the metadata lacks.
        index("Extra", List.of(ID), ID, NAME);
        // An analyzed number has no analyzer; the changed field after it is still compared
        IndexField count = field("count", true, true, INTEGER, null);
        index("AfterNumber", List.of(ID, count, NAME), ID, count, field("name", true, true, INTEGER, null));
        // A mapping with no type, as an object field has, can't be compared
        manager().createIndexMetadata(metadata("NoType", "id", ID));
        client.createIndex("notype", new IndexSettings(1, 0), Map.of("id", new HashMap<>()));
        // Each mismatch leaves the index valid but marks its schema as not validated.
        assertEquals(Map.of("Changed", "CLUSTERED 0 true false", "Missing", "CLUSTERED 0 true false", "Extra", "CLUSTERED 0 true false",
                "AfterNumber", "CLUSTERED 0 true false", "NoType", "CLUSTERED 0 true false"), listIndex());
    }

    @Test
    public void refusedCallsAnswerTheirStatus() throws Exception {
        // An empty index name is refused with 500.
        assertEquals(500, status(() -> rest().createIndexMetadata(metadata("", "id", ID))));
        // A refused create makes no search index, so the name stays free
        System.setProperty("security.denied", "CREATE");
        // With CREATE denied, the REST create throws the access exception itself instead of
        // answering a web status.
        assertThrows(ProductSecurityAccessDeniedException.class, () -> rest().createIndexMetadata(customers()));
        assertFalse(client.indexExists("customers"));
        System.clearProperty("security.denied");
        rest().createIndexMetadata(customers());
        System.setProperty("security.denied", "DELETE");
        // With DELETE denied, the delete answers 401 and the search index stays.
        assertEquals(401, status(() -> service().deleteIndex("Customers")));
        assertTrue(client.indexExists("customers"));
    }

    private IndexMetadataConfigurationManagerJAXRSService rest() {
        return bean("IndexMetadataConfigurationManagerJAXRSService", IndexMetadataConfigurationManagerJAXRSService.class);
    }

    private IndexConfigurationJAXRSService service() {
        return bean("IndexConfigurationJAXRSService", IndexConfigurationJAXRSService.class);
    }

    private IndexMetadataManager manager() {
        return bean("IndexMetadataManager", IndexMetadataManager.class);
    }

    private IndexMetadata customers() throws Exception {
        return metadata("Customers", "id", ID, NAME, PHONE, AGE);
    }

    private static IndexBuilderConfiguration config(String name, IndexField... fields) {
        // Only the name and fields vary; the other settings are the same for each configuration
        // built here.
        return new IndexBuilderConfiguration(name, new ArrayList<>(Arrays.asList(fields)), "Standard", 1, "indexes", IndexWriteMode.OVERWRITE);
    }

    private static int status(ThrowingRunnable call) {
        // Returns the HTTP status of the WebApplicationException the call must throw; a call that
        // doesn't throw fails the test.
        return assertThrows(WebApplicationException.class, call).getResponse().getStatus();
    }

    /** Metadata with the given fields and a search index made with other ones. */
    private void index(String name, List<IndexField> fields, IndexField... esFields) throws Exception {
        // The manager stores metadata without making a search index, so the admin bean can make
        // one from other fields.
        manager().createIndexMetadata(metadata(name, "id", fields.toArray(new IndexField[0])));
        bean("ESAdminClientBean", ESAdminClientBean.class).createIndex(metadata(name, "id", esFields), 1, 0);
    }

    /** A legacy Lucene index with its metadata and docs written by a plain writer. */
    private void legacyIndex(String name, int docs) throws Exception {
        // The property is set only around the create so this index is made as LEGACY and later
        // indexes are not.
        System.setProperty("index.provider.default", "true");
        IndexMetadata metadata = manager().createIndexMetadata(metadata(name, "id", ID));
        System.clearProperty("index.provider.default");
        try (Directory directory = FSDirectory.open(Paths.get(metadata.getIndexDirPath(), name));
             IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
            for (int i = 0; i < docs; i++) {
                Document document = new Document();
                document.add(new StringField("id", "l" + i, Field.Store.YES));
                writer.addDocument(document);
            }
        }
    }

    /** Each index's summary as "type count isValid schemaValidated". */
    private Map<String, String> listIndex() throws Exception {
        Map<String, String> summaries = new HashMap<>();
        for (IndexMetaDataSummary summary : service().listIndex()) {
            // isValid and schemaValidated are read by reflection from the summary's fields.
            summaries.put(summary.getIndexName(), summary.getIndexType() + " " + summary.getRecordCount() + " "
                    + value(summary, "isValid") + " " + value(summary, "schemaValidated"));
        }
        return summaries;
    }

    private static Object value(Object object, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
