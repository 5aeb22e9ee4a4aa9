package com.pb.spectrum.component.index;

/**
 * Thrown when an index can't be created; the error code tells why.
 */
public class IndexerCreateException extends IndexerException {

    public IndexerCreateException(String message) {
        super(message);
    }
}
