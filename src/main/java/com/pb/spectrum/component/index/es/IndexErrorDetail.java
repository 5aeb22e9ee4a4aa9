/*
 * Pairs a failure message with the record map that failed, in fields that can't be reassigned. The
 * map is kept as passed in, so serializing the detail works only if its values are serializable.
 */
package com.pb.spectrum.component.index.es;

import java.io.Serializable;
import java.util.Map;

/**
 * One record that could not be written, with the reason.
 */
public class IndexErrorDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final Map<String, Object> record;

    public IndexErrorDetail(String message, Map<String, Object> record) {
        this.message = message;
        this.record = record;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getRecord() {
        return record;
    }
}
