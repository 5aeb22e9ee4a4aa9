package com.pb.spectrum.component.index.runtime;

/**
 * Thrown when a runtime index engine can't be updated.
 */
public class IndexRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public IndexRuntimeException(String message) {
        super(message);
    }
}
