/*
 * Wraps an Elasticsearch Client to create, inspect and delete indexes and to manage snapshots in
 * one fixed filesystem repository. Most index operations first turn the caller's index name into a
 * physical name through ESIndexNameHelper, while createIndex and updateElasticMapping address the
 * index by its lowercased name. Snapshot create, delete and restore check that the repository is
 * registered and look the snapshot up by name before calling the client. Snapshot listings and
 * restore progress are reshaped from raw response maps into display maps with formatted times and
 * HH:MM:SS durations. The client must be injected through setClient before any call.
 */
package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.ClientException;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.index.ESAdminProvider;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to manage Indexes, providing an interface to the elastic search client.
 */
public class ESAdminClientBean implements ESSnapshotProvider, ESAdminProvider {

    private static final Log log = LogFactory.getLog(ESAdminClientBean.class);
    /**
     * Every snapshot operation reads and writes this one repository name, so all indexes'
     * snapshots share one namespace and a snapshot name must be unique across indexes.
     */
    private static final String SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME = "SpectrumSearchIndexBackup";
    /**
     * Elasticsearch's shared-filesystem repository type; its location is the directory passed to
     * createSnapshotsRepository.
     */
    private static final String ES_SNAPSHOT_REPOSITORY_TYPE = "fs";
    /**
     * Passed to every snapshot creation so the cluster's global state is stored along with the
     * index.
     */
    private static final Boolean ES_SNAPSHOT_INCLUDE_GLOBAL_STATE = Boolean.TRUE;

    /**
     * Injected through setClient; every method dereferences it, so it must be set first.
     */
    private Client client;

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public boolean isIndexExists(String indexName) {
        // The name is passed through unchanged, unlike the other lookups; restoreSnapshot relies
        // on this by passing an already physical name.
        return client.indexExists(indexName);
    }


    public long getDocumentCount(String indexName) {
        String indexPhysicalName = ESIndexNameHelper.getPhysicalNameFromIndexName(indexName);
        return client.getIndexDocCount(indexPhysicalName);
    }

    /**
     * Lists fields of an index
     *
     * @param indexName name of the index
     * @return a map of field properties of the index
     */
    public HashMap<String, HashMap<String, Object>> listFields(String indexName) {
        String indexPhysicalName = ESIndexNameHelper.getPhysicalNameFromIndexName(indexName);
        return client.listFields(indexPhysicalName);
    }

    public void deleteIndex(String indexName) throws IndexerException {
        client.deleteIndex(ESIndexNameHelper.getPhysicalNameFromIndexName(indexName));
    }

    /**
     * Builds the per-field mapping properties from the metadata's fields and creates the index
     * with the given shard and replica counts and that mapping in one client call.
     */
    public void createIndex(IndexMetadata indexMetadata, Integer numShards, Integer numReplica) {

        Map<String, Map<String, Object>> indexFieldsPropertiesMap = new HashMap<>();
        for (IndexField indexField : indexMetadata.getIndexFields()) {
            // populatesFieldsMap adds each field's entry to the shared map; the same helper builds
            // the delta mapping in updateElasticMapping.
            ESClientNodeInstance.populatesFieldsMap(indexFieldsPropertiesMap, indexField);
        }

        IndexSettings indexSettings = new IndexSettings(numShards, numReplica);
        // The lowercased logical name is used here, not ESIndexNameHelper's physical name;
        // Elasticsearch index names must be lowercase.
        client.createIndex(indexMetadata.getIndexName().toLowerCase(), indexSettings, indexFieldsPropertiesMap);
    }

    /**
     * Create ES snapshot repository
     *
     * @param sharedPath RepositoryPath
     * @param overwrite  true if repository path can be overwritten
     * @throws IndexConfigurationException
     */
    @Override
    public void createSnapshotsRepository(String sharedPath, boolean overwrite) throws IndexConfigurationException {
        // Whether the repository is already registered is read before anything else, and the
        // overwrite check below uses this value.
        boolean exists = repositoryExists();
        File file = new File(sharedPath);
        boolean repositoryPathExists = file.exists();
        if (!repositoryPathExists) {
            // mkdir creates only the last path element, so a path whose parent is missing fails
            // here and is reported as not existing; the service turns that message into HTTP 404.
            file.mkdir();
            if (!file.exists())
                throw new IndexConfigurationException("Repository path " + sharedPath + " does not exist");
        }
        file.setWritable(true);
        // Without overwrite an already registered repository is rejected; with it,
        // createSnapshotRepo registers the same repository name again at the new path.
        if (!overwrite && exists)
            throw new IndexConfigurationException("Repository already exists. Use the overwrite flag to change repository path.");
        try {
            client.createSnapshotRepo(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, sharedPath, ES_SNAPSHOT_REPOSITORY_TYPE);

        } catch (ClientException ex) {
            // Elasticsearch rejects filesystem locations outside its configured repository paths;
            // that failure is recognised by its message text, and the service maps the resulting
            // "doesn't match" message to HTTP 501. Any other client failure becomes a generic
            // message.
            if (ex.getMessage() != null && ex.getMessage().contains("doesn't match"))
                throw new IndexConfigurationException("Repository path " + sharedPath + " doesn't match with the path defined in elastic settings.");
            else
                throw new IndexConfigurationException("Repository couldn't be created.");
        }
    }

    /**
     * Asks the cluster whether the fixed repository name is registered; the directory on disk is
     * not checked.
     */
    private boolean repositoryExists() {
        return client.repoExists(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME);
    }

    /**
     * Parse elasticsearch.template file that have elastic settings. And extract repository path.
     *
     * @return string of repository path
     * @throws IOException
     */
    private String getRepositoryPath() throws IOException {
        Properties prop = new Properties();
        // Reads elasticsearch.template, from the directory named by the spectrum.index.path system
        // property, as a Java properties file.
        prop.load(new FileInputStream(System.getProperties().get("spectrum.index.path").toString() + "/elasticsearch.template"));
        Object pathRepo = prop.get("path.repo");
        if (pathRepo == null)
            return null;
        // path.repo is written as a list, so the brackets are stripped: [x] becomes x, and [a,b]
        // becomes a,b with the comma kept.
        return pathRepo.toString().replace("[", "").replace("]", "");
    }

    /**
     * Shared guard for the snapshot operations; its message tells the caller to set the repository
     * path first.
     */
    private void checkRepositoryExists() throws IndexConfigurationException {
        if (!repositoryExists())
            throw new IndexConfigurationException("Snapshot repository does not exist. Please set repository path before creating snapshots.");
    }

    @Override
    public void createSnapshot(String indexName, String snapshotName) throws IndexConfigurationException {
        checkRepositoryExists();
        // A non-null lookup means the name is already taken anywhere in the repository, whichever
        // index that snapshot holds.
        Map snapshot = getSnapshot(snapshotName);
        if (snapshot != null)
            throw new IndexConfigurationException(String.format("Snapshot with name [%s] already exists", snapshotName));
        // Only the one physical index is snapshotted, with global state included.
        client.createSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapshotName, ESIndexNameHelper.getPhysicalNameFromIndexName(indexName), ES_SNAPSHOT_INCLUDE_GLOBAL_STATE);
    }

    /**
     * Updates the elastic mapping iff fields changes
     *
     * @param indexName            name of the index
     * @param indexFields          index fields
     * @param storedUnchangedIndex unchanged elastic mapping
     * @return true if there were no new fields or the new fields were added
     */
    public boolean updateElasticMapping(
            final String indexName,
            final List<IndexField> indexFields,
            final IndexMetadata storedUnchangedIndex) {

        // Starts true so that no new fields, or a missing field list on either side, counts as
        // success without calling the client.
        boolean mappingUpdated = true;
        // subtract keeps the requested fields that have no equal stored field, counting
        // duplicates, so only those reach the mapping and fields absent from the request are never
        // removed; requested {a, b, c} against stored {a, b} leaves {c}.
        Collection<IndexField> delta = (indexFields != null && storedUnchangedIndex.getIndexFields() != null) ?
                CollectionUtils.subtract(indexFields, storedUnchangedIndex.getIndexFields()) : null;

        if (delta != null && delta.size() > 0) {
            Map<String, Map<String, Object>> indexFieldsPropertiesMap = new HashMap<>();
            for (IndexField indexField : delta) {
                ESClientNodeInstance.populatesFieldsMap(indexFieldsPropertiesMap, indexField);
            }

            String lowerCaseIndexName = indexName.toLowerCase();

            // The mapping type name is the lowercased index name plus _type; the client's result
            // becomes the return value.
            mappingUpdated = client.addField(lowerCaseIndexName, lowerCaseIndexName + "_type", indexFieldsPropertiesMap);
        }
        return mappingUpdated;
    }


    /**
     * Restores index from given snapshot
     *
     * @param indexName    name of the index to be restored
     * @param snapShotName name of the snapshot
     * @throws IndexConfigurationException if the snapshot does not contain the index
     *                                     or if repository or snapshot doesn't exist
     */
    @Override
    public void restoreSnapshot(String indexName, String snapShotName) throws IndexConfigurationException {
        // The physical name is resolved once here and used for the existence check, the close and
        // the restore.
        String indexPhysicalName = ESIndexNameHelper.getPhysicalNameFromIndexName(indexName);
        checkRepositoryExists();
        // Fails if the snapshot is missing or does not list this index.
        checkSnapshot(indexPhysicalName, snapShotName);
        // Elasticsearch cannot restore over an open index, so an existing one is closed first.
        if (isIndexExists(indexPhysicalName))
            client.closeIndex(indexPhysicalName);
        client.restoreSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapShotName, indexPhysicalName, false);
    }

    /**
     * Delete given snapshot to repository
     *
     * @param indexName name of the index for which shapshot is created
     * @param snapShotName name of the backup to be deleted
     * @throws IndexConfigurationException repository or snapshot Not found
     */
    @Override
    public void deleteSnapshot(String indexName, String snapShotName) throws IndexConfigurationException {
        checkRepositoryExists();
        // Refuses to delete a snapshot unless it lists this index, even though the deletion itself
        // removes the whole snapshot by name.
        checkSnapshot(indexName, snapShotName);
        client.deleteSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapShotName);
    }

    /**
     * Gets list of snapshots from repository
     *
     * @return List<Map>
     */
    @Override
    public List<Map> getSnapshots() throws IndexConfigurationException {
        List<Map> finalSnapshotList = new ArrayList<>();
        // Each raw snapshot map is reshaped for display in the client's order; an empty repository
        // gives an empty list.
        List<Map> snapshotList = client.getSnapshots(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME);
        for (Map snapshotMap: snapshotList){
            finalSnapshotList.add(getMapFromSnapshotInfo(snapshotMap));
        }
        return finalSnapshotList;
    }

    /**
     * Converts one raw snapshot entry into display fields: name, first index, formatted start and
     * end times, state, reason, shard counts and elapsed duration. A date string that fails to
     * parse aborts the whole listing with a RuntimeException.
     */
    private Map getMapFromSnapshotInfo(Map snapshotInfo){
        Map response = new HashMap();
        response.put("snapshotName", snapshotInfo.get("snapshot"));
        // Only the first listed index is reported; snapshots made by createSnapshot hold one index
        // each.
        response.put("indices", ((ArrayList) snapshotInfo.get("indices")).get(0));
        // SimpleDateFormat keeps parse state and is not thread-safe, so both formats are built per
        // call. The input pattern reads ISO-8601 times with milliseconds and a zone offset or Z;
        // the output shows an abbreviated month, day, year and a 12-hour clock with AM/PM.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        DateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
        try {
            response.put("endTime", outputFormat.format(inputFormat.parse((String) snapshotInfo.get("end_time"))));
            response.put("startTime",outputFormat.format(inputFormat.parse((String) snapshotInfo.get("start_time"))));
            long endTime;
            // A JSON parser may yield Integer for values that fit in an int, so both boxed types
            // are accepted here, while the start time is cast to Long.
            if(snapshotInfo.get("end_time_in_millis") instanceof Integer) {
                endTime = (Integer) snapshotInfo.get("end_time_in_millis");
            } else {
                endTime = (Long)snapshotInfo.get("end_time_in_millis");
            }
            long startTime = (Long)snapshotInfo.get("start_time_in_millis");
            // An end before the start, such as an end of 0, is replaced by the current time and
            // the shown end time is overwritten to match, so the duration counts up to now.
            if(endTime < startTime)
            {
                endTime = new Date().getTime();
                response.put("endTime",outputFormat.format(endTime));

            }
            long duration = endTime - startTime;
            response.put("state", snapshotInfo.get("state"));
            // A missing reason is shown as an empty string rather than null.
            response.put("reason",snapshotInfo.get("reason") == null ? "" : snapshotInfo.get("reason"));
            Map shardsMap = (Map)snapshotInfo.get("shards");
            response.put("totalShards", shardsMap.get("total"));
            response.put("successfulShards", shardsMap.get("successful"));
            response.put("failedShards", shardsMap.get("failed"));

            response.put("duration", getDurationString(duration));
        } catch (ParseException e) {
            throw new RuntimeException("Exception while parsing dates");
        }
        return response;
    }

    /**
     *
     * Get status of restoring indices
     *
     * @return map of index name to its restore status
     * @throws IndexConfigurationException
     */
    @Override
    public Map getRestoreStatus() throws IndexConfigurationException{

        // Builds a map from logical index name to that index's restore progress and per-shard
        // details, covering only indexes with at least one shard recovering from a snapshot.
        DateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
        Map restoreStatus = new HashMap();
        try {
            // The client's map is keyed by physical index name; each value maps to lists of shard
            // recovery maps.
            Map restoreStatusMap = client.getRestoreStatus();
            Set<Map.Entry<String, Map>> restoreMapEntries = restoreStatusMap.entrySet();
            for(Map.Entry<String, Map> restoreMapEntry : restoreMapEntries){
                Map indexStatus = new HashMap();
                // Physical names are turned back into the logical names callers use.
                String indexName = ESIndexNameHelper.getIndexNameFromPhysicalName(restoreMapEntry.getKey());
                indexStatus.put("indexName", indexName);
                // complete is ANDed with each snapshot shard's DONE check, so one unfinished shard
                // marks the index In Progress; it stays true when there are no snapshot shards,
                // but such indexes are left out below.
                boolean complete = true;
                boolean hasSnapshotShards = false;
                List<Map> shardsList = new ArrayList<>();
                Map<String,ArrayList> recoveryMap = restoreMapEntry.getValue();
                Set<Map.Entry<String, ArrayList>> recoveryEntries = recoveryMap.entrySet();
                for (Map.Entry<String, ArrayList> recoveryEntry : recoveryEntries) {
                    List<Map> shardMaps = recoveryEntry.getValue();
                    for (Map shardMap : shardMaps){
                        // Only shards whose recovery type is SNAPSHOT, in any letter case, are
                        // counted; all other recovery entries are skipped.
                        if (((String) shardMap.get("type")).equalsIgnoreCase("SNAPSHOT")) {
                            Map shardStatus = new HashMap();
                            shardStatus.put("shardId", shardMap.get("id"));
                            Calendar millisCal = Calendar.getInstance();
                            millisCal.setTimeInMillis((Long) shardMap.get("start_time_in_millis"));
                            shardStatus.put("startTime", outputFormat.format(millisCal.getTime()));
                            // A shard with no stop time yet keeps 0, which the check below
                            // replaces with the current time.
                            long endTime = 0L;
                            if (shardMap.get("stop_time_in_millis") != null) {
                                if (shardMap.get("stop_time_in_millis") instanceof Integer) {
                                    endTime = (Integer) shardMap.get("stop_time_in_millis");
                                } else {
                                    endTime = (Long) shardMap.get("stop_time_in_millis");
                                }
                            }
                            if (endTime < (Long) shardMap.get("start_time_in_millis")) {
                                endTime = new Date().getTime();
                            }
                            millisCal.setTimeInMillis(endTime);
                            shardStatus.put("endTime", outputFormat.format(millisCal.getTime()));
                            // For example, a start of 1,000 and an end of 3,601,000 give 3,600,000
                            // ms, shown as 01:00:00.
                            long duration = endTime - (Long) shardMap.get("start_time_in_millis");
                            shardStatus.put("totalTime", getDurationString(duration));
                            // Maps the raw stage to a display state and an explanatory message.
                            SnapshotRecoveryStage recoveryStage = getSnapshotRecoveryStage((String) shardMap.get("stage"));
                            shardStatus.put("state", recoveryStage.getValue());
                            shardStatus.put("details", recoveryStage.getMessage());
                            complete &= ((String) shardMap.get("stage")).equalsIgnoreCase("DONE");
                            shardsList.add(shardStatus);
                            hasSnapshotShards = true;
                        }
                    }
                }
                indexStatus.put("shardsStatus", shardsList);
                indexStatus.put("restoreStatus", complete ? IndexRecoveryStage.DONE: IndexRecoveryStage.IN_PROGRESS);
                if(hasSnapshotShards)
                    restoreStatus.put(indexName, indexStatus);
            }
            return restoreStatus;

        } catch (Exception e){
            // Any failure, including a cast or missing-field error in the shard data, is rethrown
            // as a ClientException carrying only the original message.
            throw new ClientException("Exception while getting restore status : " + e.getMessage());
        }
    }

    private Map getSnapshot(String snapshotName) throws IndexConfigurationException {
        return client.getSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapshotName);
    }

    /*
    * Check if the given index is available for given snapshot
    */
    private void checkSnapshot(String indexName, String snapshotName) throws IndexConfigurationException {
        // The snapshot is looked up by name across the whole repository, and the index check
        // compares against the physical name in its indices list.
        Map snapshot = getSnapshot(snapshotName);
        if(snapshot == null)
            throw new IndexConfigurationException(String.format("Snapshot [%s] does not exist.",  snapshotName));
        if(!((List) snapshot.get("indices")).contains(ESIndexNameHelper.getPhysicalNameFromIndexName(indexName)))
            throw new IndexConfigurationException(String.format("Snapshot [%s] does not contains index [%s]", snapshotName, indexName));
    }

    /**
     * Translates a recovery stage name to its display enum; String switch matching is
     * case-sensitive, and any other string yields null.
     */
    private SnapshotRecoveryStage getSnapshotRecoveryStage(String stage) {
        switch (stage) {
            case INIT_STAGE:
                return SnapshotRecoveryStage.INIT;
            case INDEX_STAGE:
                return SnapshotRecoveryStage.INDEX;
            case VERIFY_INDEX_STAGE:
                return SnapshotRecoveryStage.VERIFY_INDEX;
            case TRANSLOG_STAGE:
                return SnapshotRecoveryStage.TRANSLOG;
            case FINALIZE_STAGE:
                return SnapshotRecoveryStage.FINALIZE;
            case DONE_STAGE:
                return SnapshotRecoveryStage.DONE;
            default:
                return null;
        }
    }

    /**
     * Overall restore state of an index; toString returns the display label.
     */
    private enum IndexRecoveryStage{
        IN_PROGRESS("In Progress"),
        DONE("Done");
        private String value;
        private IndexRecoveryStage(String value){
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }

    /**
     * One constant per recovery stage, pairing a short state label with a description; the four
     * middle stages share the In Progress label.
     */
    private enum SnapshotRecoveryStage {
        INIT("Initializing", "Recovery has not started"),
        INDEX("In Progress", "Reading index metadata and copying bytes from source to destination"),
        VERIFY_INDEX("In Progress", "Potentially running check index"),
        TRANSLOG("In Progress", "Replaying transaction log"),
        FINALIZE("In Progress", "Cleanup"),
        DONE("Done", "Complete");
        private String value;
        private String message;
        private SnapshotRecoveryStage(String value, String message){
            this.value = value;
            this.message = message;
        }

        @Override
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Raw stage names as the cluster reports them; they are compile-time constants so
     * getSnapshotRecoveryStage can use them as case labels.
     */
    private static final String INIT_STAGE = "INIT";
    private static final String INDEX_STAGE = "INDEX";
    private static final String VERIFY_INDEX_STAGE = "VERIFY_INDEX";
    private static final String TRANSLOG_STAGE = "TRANSLOG";
    private static final String FINALIZE_STAGE = "FINALIZE";
    private static final String DONE_STAGE = "DONE";

    /**
     * Formats milliseconds as zero-padded hours, minutes and seconds, dropping the milliseconds:
     * 3,725,000 ms gives 01:02:05. Hours are not wrapped at 24, so 90,000,000 ms gives 25:00:00.
     */
    private String getDurationString(long duration) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

}
