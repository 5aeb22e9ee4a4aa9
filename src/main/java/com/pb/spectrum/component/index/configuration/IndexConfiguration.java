/*
 * Holds the search index settings as one persisted entity whose @Id always starts as
 * "STP_INDEX_ID", so every instance saves to and loads from the same row. The @Property fields are
 * the values stored with it.
 */
package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * The single stored row of search index settings, always under the key "STP_INDEX_ID".
 */
public class IndexConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No setter changes id, so every instance built here carries the same key.
     */
    @Id
    private String id = "STP_INDEX_ID";
    @Property
    private int batchSize;
    @Property
    private String indexBaseDirPath;
    @Property
    private String indexBackupDirPath;
    @Property
    private boolean indexBackupEnable;

    /**
     * Every field except id starts at its Java default: 0, null or false.
     */
    public IndexConfiguration() {
    }

    /**
     * Leaves the backup path null and backup disabled; those are set only through their setters.
     */
    public IndexConfiguration(int batchSize, String indexBaseDirPath) {
        this.batchSize = batchSize;
        this.indexBaseDirPath = indexBaseDirPath;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getIndexBaseDirPath() {
        return indexBaseDirPath;
    }

    public void setIndexBaseDirPath(String indexBaseDirPath) {
        this.indexBaseDirPath = indexBaseDirPath;
    }

    public String getIndexBackupDirPath() {
        return indexBackupDirPath;
    }

    public void setIndexBackupDirPath(String indexBackupDirPath) {
        this.indexBackupDirPath = indexBackupDirPath;
    }

    public boolean isIndexBackupEnable() {
        return indexBackupEnable;
    }

    public void setIndexBackupEnable(boolean indexBackupEnable) {
        this.indexBackupEnable = indexBackupEnable;
    }
}
