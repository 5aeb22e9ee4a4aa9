/* Stand-in for the host platform's search-engine client: a bulk write of records into an index. */
package com.pb.spectrum.component.api.index.elasticsearch.document;

import java.util.ArrayList;
import java.util.Map;

/**
 * Records to write into an index, keyed by the primary-key field (null to generate ids), in a write mode
 * (an IndexWriteMode name). The dot fields map, when given, renames record fields before storing.
 * The document type is not kept: an index holds one kind of document.
 */
public class CreateRequest {

    private final String index;
    private final ArrayList<Map<String, Object>> records;
    private final String primaryKey;
    private final String mode;
    private Map<String, String> dotFieldsMap;

    public CreateRequest(String index, String type, ArrayList<Map<String, Object>> records, String primaryKey, String mode) {
        this.index = index;
        this.records = records;
        this.primaryKey = primaryKey;
        this.mode = mode;
    }

    public String getIndex() {
        return index;
    }

    public ArrayList<Map<String, Object>> getRecords() {
        return records;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getMode() {
        return mode;
    }

    public Map<String, String> getDotFieldsMap() {
        return dotFieldsMap;
    }

    public void setDotFieldsMap(Map<String, String> dotFieldsMap) {
        this.dotFieldsMap = dotFieldsMap;
    }
}
