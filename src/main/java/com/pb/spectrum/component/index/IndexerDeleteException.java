/*
 * Extends IndexerException with a list of IndexErrorDetail entries. Every constructor only
 * forwards a message and/or cause, so the list stays null until setErrorDetails is called, and
 * getErrorDetails returns the stored reference itself.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.component.index.es.IndexErrorDetail;

import java.util.List;

/**
 * Indexer exception carrying a list of error details for a delete operation.
 */
public class IndexerDeleteException extends IndexerException {

    private List<IndexErrorDetail> errorDetails;

    public IndexerDeleteException() {
    }

    public IndexerDeleteException(String message) {
        super(message);
    }

    public IndexerDeleteException(Exception e) {
        super(e);
    }

    public IndexerDeleteException(String message, Exception e) {
        super(message, e);
    }

    public IndexerDeleteException(String message, Throwable e) {
        super(message, e);
    }

    public List<IndexErrorDetail> getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(List<IndexErrorDetail> errorDetails) {
        this.errorDetails = errorDetails;
    }
}
