/* Stand-in for the host platform's search-engine client: does the engine's work in-process, keeping indexes,
 * snapshot repositories, snapshots and restore records in one JSON file in a data folder. */
package com.pb.spectrum.component.api.index.elasticsearch;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Client of the search engine. The state file ("indexes", "repositories", "snapshots" by repository,
 * "restores" by index) is read at each call and written after each change, so processes sharing the data
 * folder see the same indexes. An index holds "shards", "replicas", "open", "fields" (the mapping) and
 * "docs" (documents by id, in insertion order). Scroll cursors stay in memory.
 */
public class Client {

    /** Whole numbers read back as Long, as the snapshot and restore maps are handed out. */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
    private static final String[] SECTIONS = {"indexes", "repositories", "snapshots", "restores"};

    private final File file;
    private final Map<String, Scroll> scrolls = new HashMap<>();

    public Client(File dataDir) {
        this.file = new File(dataDir, "indexes.json");
    }

    public synchronized boolean indexExists(String name) {
        return section(load(), "indexes").containsKey(name);
    }

    public synchronized long getIndexDocCount(String name) {
        return map(index(load(), name, true).get("docs")).size();
    }

    public synchronized void closeIndex(String name) {
        Map<String, Object> root = load();
        index(root, name, false).put("open", false);
        save(root);
    }

    public synchronized void deleteIndex(String name) {
        Map<String, Object> root = load();
        index(root, name, false);
        section(root, "indexes").remove(name);
        save(root);
    }

    /** Creates an index with the given field mapping (per field: type, isIndexed, analyzer). */
    public synchronized void createIndex(String name, IndexSettings settings, Map<String, Map<String, Object>> fields) {
        Map<String, Object> root = load();
        if (section(root, "indexes").containsKey(name))
            throw new ClientException("index [" + name + "] already exists");
        Map<String, Object> index = new LinkedHashMap<>();
        index.put("shards", settings.getNumberOfShards());
        index.put("replicas", settings.getNumberOfReplicas());
        index.put("open", true);
        index.put("fields", new LinkedHashMap<>(fields));
        index.put("docs", new LinkedHashMap<>());
        section(root, "indexes").put(name, index);
        save(root);
    }

    /** The mapping of each field: type, analyzer when set, index = false when not indexed; null for an unknown index. */
    public synchronized HashMap<String, HashMap<String, Object>> listFields(String name) {
        Map<String, Object> index = map(section(load(), "indexes").get(name));
        if (index == null)
            return null;
        HashMap<String, HashMap<String, Object>> result = new HashMap<>();
        map(index.get("fields")).forEach((field, value) -> {
            Map<String, Object> mapping = map(value);
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("type", mapping.get("type"));
            if (mapping.get("analyzer") != null)
                properties.put("analyzer", mapping.get("analyzer"));
            if (Boolean.FALSE.equals(mapping.get("isIndexed")))
                properties.put("index", false);
            result.put(field, properties);
        });
        return result;
    }

    /** Adds fields to the mapping of an index; false for an unknown index. */
    public synchronized boolean addField(String name, String type, Map<String, Map<String, Object>> fields) {
        Map<String, Object> root = load();
        Map<String, Object> index = map(section(root, "indexes").get(name));
        if (index == null)
            return false;
        map(index.get("fields")).putAll(fields);
        save(root);
        return true;
    }

    /** Field names are kept as given, so no field is stored under another name. */
    public Map<String, String> populateFieldsMapDotToHash(String name) {
        return new HashMap<>();
    }

    /** Field names are kept as given, so no field is stored under another name. */
    public Map<String, String> populateFieldsMapHashToDot(String name) {
        return new HashMap<>();
    }

    /** Writes, merges or deletes each record by its primary-key value, as the request's mode says. */
    public synchronized BulkResponse bulk(CreateRequest request) {
        Map<String, Object> root = load();
        Map<String, Object> index = index(root, request.getIndex(), true);
        Map<String, Object> docs = map(index.get("docs"));
        List<BulkItemResponse> items = new ArrayList<>();
        for (int i = 0; i < request.getRecords().size(); i++) {
            Map<String, Object> record = request.getRecords().get(i);
            Object key = request.getPrimaryKey() == null ? null : record.get(request.getPrimaryKey());
            String id = key == null ? UUID.randomUUID().toString() : String.valueOf(key);
            Map<String, Object> doc = document(record, request.getDotFieldsMap());
            String error = null;
            int status;
            if ("DELETE".equals(request.getMode()))
                status = docs.remove(id) == null ? 404 : 200;
            else if ((error = typeError(index, doc)) != null)
                status = 400;
            else
                status = put(docs, id, doc, !"OVERWRITE".equals(request.getMode()));
            items.add(new BulkItemResponse(i, id, status, error));
        }
        save(root);
        return new BulkResponse(items);
    }

    /** Merges one document into the stored one, or adds it. */
    public synchronized void upsert(String indexName, String type, String id, Map<String, Object> doc) {
        Map<String, Object> root = load();
        Map<String, Object> index = index(root, indexName, true);
        Map<String, Object> document = document(doc, null);
        String error = typeError(index, document);
        if (error != null)
            throw new ClientException(error);
        put(map(index.get("docs")), id, document, true);
        save(root);
    }

    /**
     * Matches every document (match-all is the one query there is), in insertion order. Without scroll it
     * gives the page at from; with scroll the first page of a cursor.
     */
    public synchronized SearchResults search(SearchRequest request) {
        Map<String, Object> index = index(load(), request.getIndex(), true);
        List<Map<String, String>> hits = new ArrayList<>();
        for (Object doc : map(index.get("docs")).values()) {
            Map<String, String> hit = new LinkedHashMap<>();
            map(doc).forEach((field, value) -> {
                if (value != null)
                    hit.put(rename(field, request.getDotFieldsMap()), String.valueOf(value));
            });
            hits.add(hit);
        }
        int size = request.getSearch().getSize();
        if (!request.isScroll()) {
            int from = Math.min(request.getSearch().getFrom(), hits.size());
            return new SearchResults(new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + size))), hits.size(), null);
        }
        String scrollId = UUID.randomUUID().toString();
        scrolls.put(scrollId, new Scroll(hits, size));
        return getScrollData(scrollId);
    }

    /** The next page of a scroll; an empty one at the end. */
    public synchronized SearchResults getScrollData(String scrollId) {
        Scroll scroll = scrolls.get(scrollId);
        if (scroll == null)
            throw new ClientException("no search context found for scroll id [" + scrollId + "]");
        int end = Math.min(scroll.hits.size(), scroll.next + scroll.size);
        List<Map<String, String>> page = new ArrayList<>(scroll.hits.subList(scroll.next, end));
        scroll.next = end;
        return new SearchResults(page, scroll.hits.size(), scrollId);
    }

    public synchronized void clearScroll(String scrollId) {
        scrolls.remove(scrollId);
    }

    /** Registers a repository at a folder, which must lie under the allowed root (es.path.repo) when one is set. */
    public synchronized void createSnapshotRepo(String name, String path, String type) {
        Path location = Paths.get(path).toAbsolutePath().normalize();
        String allowed = System.getProperty("es.path.repo");
        if (allowed != null && !location.startsWith(Paths.get(allowed).toAbsolutePath().normalize()))
            throw new ClientException("location [" + path + "] doesn't match any of the locations specified by path.repo");
        location.toFile().mkdirs();
        Map<String, Object> root = load();
        Map<String, Object> old = map(section(root, "repositories").put(name, Map.of("path", location.toString(), "type", type)));
        // The snapshots of a repository are those in its folder
        if (old == null || !location.toString().equals(old.get("path")))
            section(root, "snapshots").put(name, new LinkedHashMap<>());
        save(root);
    }

    public synchronized boolean repoExists(String name) {
        return section(load(), "repositories").containsKey(name);
    }

    /** Writes the index (settings, mapping, documents) into a file in the repository's folder. */
    public synchronized void createSnapshot(String repo, String snapshot, String indexName, boolean includeGlobalState) {
        Map<String, Object> root = load();
        if (snapshots(root, repo).containsKey(snapshot))
            throw new ClientException("snapshot [" + repo + ":" + snapshot + "] already exists");
        Map<String, Object> index = index(root, indexName, true);
        long start = System.currentTimeMillis();
        write(snapshotFile(root, repo, snapshot), index);
        long end = System.currentTimeMillis();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("snapshot", snapshot);
        info.put("indices", new ArrayList<>(List.of(indexName)));
        info.put("state", "SUCCESS");
        info.put("start_time", time(start));
        info.put("start_time_in_millis", start);
        info.put("end_time", time(end));
        info.put("end_time_in_millis", end);
        info.put("shards", Map.of("total", shards(index), "successful", shards(index), "failed", 0));
        snapshots(root, repo).put(snapshot, info);
        save(root);
    }

    /** The snapshot's map, or null when the repository has no such snapshot. */
    public synchronized Map<String, Object> getSnapshot(String repo, String snapshot) {
        return map(snapshots(load(), repo).get(snapshot));
    }

    public synchronized List<Map> getSnapshots(String repo) {
        List<Map> result = new ArrayList<>();
        snapshots(load(), repo).values().forEach(info -> result.add(map(info)));
        return result;
    }

    public synchronized void deleteSnapshot(String repo, String snapshot) {
        Map<String, Object> root = load();
        snapshot(root, repo, snapshot);
        snapshotFile(root, repo, snapshot).delete();
        snapshots(root, repo).remove(snapshot);
        save(root);
    }

    /** Replaces or creates the index from the snapshot's file, opens it and records its recovery. */
    public synchronized void restoreSnapshot(String repo, String snapshot, String indexName, boolean waitForCompletion) {
        Map<String, Object> root = load();
        if (!((List<?>) snapshot(root, repo, snapshot).get("indices")).contains(indexName))
            throw new ClientException("snapshot [" + repo + ":" + snapshot + "] has no index [" + indexName + "]");
        long start = System.currentTimeMillis();
        Map<String, Object> index = read(snapshotFile(root, repo, snapshot));
        index.put("open", true);
        section(root, "indexes").put(indexName, index);
        long stop = System.currentTimeMillis();
        List<Map<String, Object>> shards = new ArrayList<>();
        for (long id = 0; id < shards(index); id++)
            shards.add(Map.of("id", id, "type", "SNAPSHOT", "stage", "DONE",
                    "start_time_in_millis", start, "stop_time_in_millis", stop));
        section(root, "restores").put(indexName, Map.of("shards", shards));
        save(root);
    }

    /** Index name to its recovery: {"shards": [{id, type, stage, start_time_in_millis, stop_time_in_millis}]}. */
    public synchronized Map<String, Object> getRestoreStatus() {
        return section(load(), "restores");
    }

    /** A cursor over the hits of a scrolled search. */
    private static class Scroll {
        final List<Map<String, String>> hits;
        final int size;
        int next;

        Scroll(List<Map<String, String>> hits, int size) {
            this.hits = hits;
            this.size = size;
        }
    }

    private Map<String, Object> load() {
        Map<String, Object> root = file.exists() ? read(file) : new LinkedHashMap<>();
        for (String section : SECTIONS)
            root.putIfAbsent(section, new LinkedHashMap<>());
        return root;
    }

    private void save(Map<String, Object> root) {
        write(file, root);
    }

    private static Map<String, Object> read(File file) {
        try {
            return map(MAPPER.readValue(file, LinkedHashMap.class));
        } catch (IOException e) {
            throw new ClientException("cannot read " + file + ": " + e.getMessage());
        }
    }

    /** Writes through a temporary file, so that another process never reads a half-written one. */
    private static void write(File file, Object value) {
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            File temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
            MAPPER.writeValue(temp, value);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ClientException("cannot write " + file + ": " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> section(Map<String, Object> root, String name) {
        return map(root.get(name));
    }

    /** The index, which must exist and, when asked, be open. */
    private static Map<String, Object> index(Map<String, Object> root, String name, boolean open) {
        Map<String, Object> index = map(section(root, "indexes").get(name));
        if (index == null)
            throw new ClientException("no such index [" + name + "]");
        if (open && !Boolean.TRUE.equals(index.get("open")))
            throw new ClientException("index [" + name + "] is closed");
        return index;
    }

    private static int shards(Map<String, Object> index) {
        return index.get("shards") == null ? 1 : ((Number) index.get("shards")).intValue();
    }

    /** The snapshots of a repository, which must exist. */
    private static Map<String, Object> snapshots(Map<String, Object> root, String repo) {
        if (!section(root, "repositories").containsKey(repo))
            throw new ClientException("repository [" + repo + "] is missing");
        return map(section(root, "snapshots").computeIfAbsent(repo, r -> new LinkedHashMap<>()));
    }

    private static Map<String, Object> snapshot(Map<String, Object> root, String repo, String snapshot) {
        Map<String, Object> info = map(snapshots(root, repo).get(snapshot));
        if (info == null)
            throw new ClientException("snapshot [" + repo + ":" + snapshot + "] is missing");
        return info;
    }

    private static File snapshotFile(Map<String, Object> root, String repo, String snapshot) {
        return new File((String) map(section(root, "repositories").get(repo)).get("path"), "snapshot-" + snapshot + ".json");
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    private static String rename(String field, Map<String, String> names) {
        return names != null && names.containsKey(field) ? names.get(field) : field;
    }

    /** A record as a document: fields renamed by the map when given, values other than numbers and booleans as text. */
    private static Map<String, Object> document(Map<String, Object> record, Map<String, String> names) {
        Map<String, Object> doc = new LinkedHashMap<>();
        record.forEach((field, value) -> doc.put(rename(field, names),
                value == null || value instanceof Number || value instanceof Boolean ? value : String.valueOf(value)));
        return doc;
    }

    /** Stores a document whole or merged into the stored one; 201 when it is new, else 200. */
    private static int put(Map<String, Object> docs, String id, Map<String, Object> doc, boolean merge) {
        Map<String, Object> stored = map(docs.get(id));
        if (merge && stored != null)
            stored.putAll(doc);
        else
            docs.put(id, doc);
        return stored == null ? 201 : 200;
    }

    /** The failure for the first value that doesn't parse as its field's mapped number or boolean type, or null. */
    private static String typeError(Map<String, Object> index, Map<String, Object> doc) {
        Map<String, Object> fields = map(index.get("fields"));
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            Map<String, Object> mapping = map(fields.get(entry.getKey()));
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            if (mapping == null || value.isEmpty())
                continue;
            String type = String.valueOf(mapping.get("type"));
            try {
                switch (type) {
                    case "integer": new BigDecimal(value).toBigInteger().intValueExact(); break;
                    case "long": new BigDecimal(value).toBigInteger().longValueExact(); break;
                    case "float": case "double": Double.parseDouble(value); break;
                    case "boolean": if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(); break;
                    default: break;
                }
            } catch (RuntimeException e) {
                return "failed to parse field [" + entry.getKey() + "] of type [" + type + "]: value [" + value + "]";
            }
        }
        return null;
    }
}
