/* Stand-in for the host platform's search query model: a query with the page to fetch. */
package com.pb.spectrum.component.api.persistence.index.search;

/**
 * A query with the offset of the first hit and the page size (10 when not set).
 */
public class Search {

    private Query query;
    private int from;
    private int size = 10;

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
