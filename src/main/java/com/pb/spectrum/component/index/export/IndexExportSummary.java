/*
 * Progress record for one export job. Its id, index name and location are fixed at construction,
 * while the worker sets the record counts as it runs and callers read them through
 * listExportStatus.
 */
package com.pb.spectrum.component.index.export;

import java.io.Serializable;

public class IndexExportSummary implements Serializable {

    private int id;
    private String indexName;
    /**
     * Stays zero until the worker sets it. The Elasticsearch worker sets it before exportStarted,
     * and the Lucene worker sets it only after opening its index reader.
     */
    private long totalRecords;
    private long recordsExported;
    private String exportLocation;

    public IndexExportSummary(int id, String indexName, String exportLocation) {
        this.id = id;
        this.indexName = indexName;
        this.exportLocation = exportLocation;
    }

    public String getExportLocation() {
        return exportLocation;
    }

    public long getRecordsExported() {
        return recordsExported;
    }

    public void setRecordsExported(long recordsExported) {
        this.recordsExported = recordsExported;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public String getIndexName() {
        return indexName;
    }

    public int getId() {
        return id;
    }
}
