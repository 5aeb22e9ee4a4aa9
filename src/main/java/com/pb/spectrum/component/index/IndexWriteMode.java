package com.pb.spectrum.component.index;

/**
 * How records are written into an index.
 */
public enum IndexWriteMode {
    OVERWRITE,
    UPDATE_OR_APPEND,
    DELETE
}
