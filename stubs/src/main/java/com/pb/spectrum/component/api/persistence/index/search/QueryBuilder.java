/* Stand-in for the host platform's search query model: builds a Query. */
package com.pb.spectrum.component.api.persistence.index.search;

import java.util.Map;

/**
 * Builds a Query.
 */
public class QueryBuilder {

    private Map<String, Object> matchAll;

    public static QueryBuilder builder() {
        return new QueryBuilder();
    }

    public QueryBuilder matchAll(Map<String, Object> parameters) {
        this.matchAll = parameters;
        return this;
    }

    public Query build() {
        return new Query(matchAll);
    }
}
