package com.pb.spectrum.component.index.export;

/**
 * Told when an export worker starts and ends.
 */
public interface IndexExportObserver {

    void exportStarted(IndexExportSummary summary);

    void exportCompleted(IndexExportSummary summary);
}
