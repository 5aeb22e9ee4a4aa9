/*
 * Gathers one IndexErrorDetail per failed record during a batch commit, so one exception carries
 * every failure.
 */
package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.index.IndexerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the records that failed while committing a batch.
 */
public class IndexCommitException extends IndexerException {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty; getErrorDetails returns this same list, so callers can read and change it.
     */
    private final List<IndexErrorDetail> errorDetails = new ArrayList<>();

    public void addErrorDetail(IndexErrorDetail errorDetail) {
        errorDetails.add(errorDetail);
    }

    public List<IndexErrorDetail> getErrorDetails() {
        return errorDetails;
    }
}
