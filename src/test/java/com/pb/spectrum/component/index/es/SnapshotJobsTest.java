/*
 * Tests the search engine snapshot services: setting the repository folder; creating, listing,
 * deleting and restoring snapshots; reporting restore status; and the errors and permission
 * refusals for each. Indexes are created through the REST metadata service, and the repository
 * helper points the repository at a folder under the test's temporary root. The restore test then
 * swaps the admin bean's client for one with a fixed restore status to show how a shard still
 * being verified is reported.
 */
package com.pb.spectrum.component.index.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.ComponentTestBase;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.impl.IndexMetadataConfigurationManagerJAXRSService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class SnapshotJobsTest extends ComponentTestBase {

    @Test
    public void setsTheSnapshotRepository() throws IOException {
        // Repository folders are checked against this path; es.path.repo is cleared again after
        // each test.
        System.setProperty("es.path.repo", temp.newFolder("repos").getPath());
        // A folder whose parent is missing is answered 404.
        assertEquals(404, repository("/repos/missing/one", false).getStatus());
        assertEquals(200, repository("/repos/one", false).getStatus());
        Response again = repository("/repos/two", false);
        // Setting a second repository without overwrite answers 500, the entity saying it already
        // exists.
        assertEquals(500, again.getStatus());
        assertTrue(again.getEntity().toString().contains("already exists"));
        Response outside = repository("/elsewhere", true);
        // Even with overwrite set, a folder outside the allowed path answers 501.
        assertEquals(501, outside.getStatus());
        assertEquals("doesn't match", outside.getEntity());
        // With overwrite set, a folder under the path replaces the first repository.
        assertEquals(200, repository("/repos/two", true).getStatus());
    }

    @Test
    public void createsListsAndDeletesASnapshot() throws Exception {
        index("Customers");
        assertEquals(200, repository("/repo", false).getStatus());
        assertEquals(200, service().createSnapshot("Customers", "snap1").getStatus());
        List<Map> snapshots = service().getSnapshots();
        assertEquals(1, snapshots.size());
        assertEquals("snap1", snapshots.get(0).get("snapshotName"));
        // The snapshot lists the search index by its lower-case name.
        assertEquals("customers", snapshots.get(0).get("indices"));
        assertEquals("SUCCESS", snapshots.get(0).get("state"));
        // The duration is given as hours, minutes and seconds, two digits each.
        assertTrue(snapshots.get(0).get("duration").toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(200, service().deleteSnapshot("Customers", "snap1").getStatus());
        assertTrue(service().getSnapshots().isEmpty());
    }

    @Test
    public void restoresASnapshotAndReportsTheRestore() throws Exception {
        ESClientNodeInstance writer = new ESClientNodeInstance(index("Customers"), client);
        writer.commitDocuments(records("1", "2"), "id", IndexWriteMode.OVERWRITE);
        repository("/repo", false);
        assertEquals(200, service().createSnapshot("Customers", "snap1").getStatus());
        // This third doc is written after the snapshot so the restore can be seen to drop it.
        writer.commitDocuments(records("3"), "id", IndexWriteMode.OVERWRITE);
        assertEquals(3, client.getIndexDocCount("customers"));

        assertEquals(200, service().restoreSnapshot("Customers", "snap1").getStatus());
        // The restore brings the index back to the two docs the snapshot holds.
        assertEquals(2, client.getIndexDocCount("customers"));
        Map status = (Map) service().getRestoreStatus().get("customers");
        // restoreStatus is an enum, and its name is compared so the test needn't import the type.
        assertEquals("DONE", ((Enum<?>) status.get("restoreStatus")).name());
        assertEquals(1, ((List<?>) status.get("shardsStatus")).size());

        // A shard that the engine is still verifying
        bean("ESAdminClientBean", ESAdminClientBean.class).setClient(new Client(new File(temp.getRoot(), "es-data")) {
            @Override
            public synchronized Map<String, Object> getRestoreStatus() {
                // One shard of the customers index, reported in the VERIFY_INDEX stage.
                return Map.of("customers", Map.of("shards", new ArrayList<>(List.of(
                        Map.of("id", 0, "type", "SNAPSHOT", "stage", "VERIFY_INDEX", "start_time_in_millis", 1L)))));
            }
        });
        Map verifying = (Map) service().getRestoreStatus().get("customers");
        // A shard in VERIFY_INDEX makes the index IN_PROGRESS and the shard "In Progress".
        assertEquals("IN_PROGRESS", ((Enum<?>) verifying.get("restoreStatus")).name());
        assertEquals("In Progress", ((Map) ((List<?>) verifying.get("shardsStatus")).get(0)).get("state"));
    }

    @Test
    public void refusesSnapshotsWithoutRepositoryTwiceOfAnIndexItLacksAndWithoutPermission() throws Exception {
        index("Customers");
        index("Orders");
        Response noRepository = service().createSnapshot("Customers", "snap1");
        // With no repository set, a snapshot answers 500.
        assertEquals(500, noRepository.getStatus());
        assertTrue(noRepository.getEntity().toString().contains("repository does not exist"));
        repository("/repo", false);
        assertEquals(200, service().createSnapshot("Customers", "snap1").getStatus());
        Response twice = service().createSnapshot("Customers", "snap1");
        assertEquals(500, twice.getStatus());
        assertTrue(twice.getEntity().toString().contains("already exists"));
        // snap1 was taken of Customers only, so restoring Orders from it answers 500.
        Response lacking = service().restoreSnapshot("Orders", "snap1");
        assertEquals(500, lacking.getStatus());
        assertTrue(lacking.getEntity().toString().contains("does not contains index"));

        System.setProperty("security.denied", "CREATE");
        // With CREATE denied, both the snapshot and the repository setting answer 401, and no
        // repository folder is made.
        assertEquals(401, service().createSnapshot("Customers", "snap2").getStatus());
        assertEquals(401, repository("/other", true).getStatus());
        assertFalse(new File(temp.getRoot(), "other").exists());
    }

    private ESAdministrationManagerService service() {
        return bean("ESAdministrationManagerService", ESAdministrationManagerService.class);
    }

    /** Sets the repository at a folder under the test's folder. */
    private Response repository(String path, boolean overwrite) {
        Map<String, Object> options = new HashMap<>();
        // The path is joined onto the temporary root as a string, so each given path starts with a
        // slash.
        options.put("repositoryPath", temp.getRoot() + path);
        options.put("overwrite", overwrite);
        return service().setSnapshotRespository(options);
    }

    private IndexMetadata index(String name) throws IOException {
        return bean("IndexMetadataConfigurationManagerJAXRSService", IndexMetadataConfigurationManagerJAXRSService.class)
                .createIndexMetadata(metadata(name, "id", field("id", true, true, IndexFieldType.STRING, null)));
    }

    private static ArrayList<Map<String, Object>> records(String... ids) {
        ArrayList<Map<String, Object>> records = new ArrayList<>();
        for (String id : ids) {
            // Copied into a HashMap so each record can be changed, unlike the map from Map.of.
            records.add(new HashMap<>(Map.of("id", id)));
        }
        return records;
    }
}
