/* Stand-in for the host platform's search-engine client: a search of one index, paged or scrolled. */
package com.pb.spectrum.component.api.index.elasticsearch.search;

import com.pb.spectrum.component.api.persistence.index.search.Search;

import java.util.Map;

/**
 * A search of one index; with scroll, the results come in pages behind a cursor. The dot fields map, when
 * given, renames the fields of the hits.
 * The document type is not kept: an index holds one kind of document.
 */
public class SearchRequest {

    private final String index;
    private final Search search;
    private final boolean scroll;
    private Map<String, String> dotFieldsMap;

    public SearchRequest(String index, String type, Search search, boolean scroll) {
        this.index = index;
        this.search = search;
        this.scroll = scroll;
    }

    public String getIndex() {
        return index;
    }

    public Search getSearch() {
        return search;
    }

    public boolean isScroll() {
        return scroll;
    }

    public Map<String, String> getDotFieldsMap() {
        return dotFieldsMap;
    }

    public void setDotFieldsMap(Map<String, String> dotFieldsMap) {
        this.dotFieldsMap = dotFieldsMap;
    }
}
