package com.pb.spectrum.component.index.configuration.persistence;

import com.pb.spectrum.component.index.configuration.IndexMetadataException;

/**
 * Thrown when index metadata can't be read from or written to the entity store.
 */
public class IndexMetadataPersistenceException extends IndexMetadataException {

    private static final long serialVersionUID = 1L;

    public IndexMetadataPersistenceException(String message) {
        super(message);
    }

    public IndexMetadataPersistenceException(Throwable cause) {
        super(cause);
    }

    public IndexMetadataPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
