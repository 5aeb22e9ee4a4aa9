package com.pb.spectrum.component.index;

import javax.ws.rs.core.Response;

/**
 * This class is an exception class holding error code to specify the type of error that occurred
 */
public class IndexerException extends Exception {

    private static final long serialVersionUID = -8523572426920097752L;

    /**
     * Null unless setErrorCode is called. No constructor sets it, so handlers must allow a missing
     * status.
     */
    private Response.Status errorCode;

    public void setErrorCode(Response.Status errorCode) {
        this.errorCode = errorCode;
    }

    public Response.Status getErrorCode() {
        return errorCode;
    }

    public IndexerException() {

    }

    public IndexerException(String message) {
        super(message);
    }

    public IndexerException(Exception e) {
        super(e);
    }

    public IndexerException(String message, Exception e) {
        super(message, e);
    }

    public IndexerException(String message, Throwable e) {
        super(message, e);
    }
}
