/* Stand-in for the host platform's search-engine client: a search of one index, paged or scrolled. */
package com.pb.spectrum.component.api.index.elasticsearch.search;

import com.pb.spectrum.component.api.persistence.index.search.Search;

import java.util.Map;

/**
 * A search of one index; with scroll, the results come in pages behind a cursor. The dot fields map, when
 * given, renames the fields of the hits.
 */
public class SearchRequest {

    private final String index;
    private final String type;
    private final Search search;
    private final boolean scroll;
    private Map<String, String> dotFieldsMap;

    public SearchRequest(String index, String type, Search search, boolean scroll) {
        this.index = index;
        this.type = type;
        this.search = search;
        this.scroll = scroll;
    }

    public String getIndex() {
        return index;
    }

    public String getType() {
        return type;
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
