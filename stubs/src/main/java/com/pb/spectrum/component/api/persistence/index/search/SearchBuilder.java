/* Stand-in for the host platform's search query model: builds a Search. */
package com.pb.spectrum.component.api.persistence.index.search;

/**
 * Builds a Search.
 */
public class SearchBuilder {

    private final Search search = new Search();

    public static SearchBuilder builder() {
        return new SearchBuilder();
    }

    public SearchBuilder query(Query query) {
        search.setQuery(query);
        return this;
    }

    public SearchBuilder from(int from) {
        search.setFrom(from);
        return this;
    }

    public SearchBuilder size(int size) {
        search.setSize(size);
        return this;
    }

    public Search build() {
        return search;
    }
}
