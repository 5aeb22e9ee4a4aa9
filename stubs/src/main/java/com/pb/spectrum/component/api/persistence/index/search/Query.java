/* Stand-in for the host platform's search query model: a match-all query. */
package com.pb.spectrum.component.api.persistence.index.search;

import java.util.Map;

/**
 * A query; match-all (with its parameters) is the one kind there is.
 */
public class Query {

    private final Map<String, Object> matchAll;

    public Query(Map<String, Object> matchAll) {
        this.matchAll = matchAll;
    }

    public Map<String, Object> getMatchAll() {
        return matchAll;
    }
}
