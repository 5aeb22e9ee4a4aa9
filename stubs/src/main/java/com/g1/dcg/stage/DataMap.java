/* Stand-in for the host platform's data record: named values in the order they were put. */
package com.g1.dcg.stage;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
