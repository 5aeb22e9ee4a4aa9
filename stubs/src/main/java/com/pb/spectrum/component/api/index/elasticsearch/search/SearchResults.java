/* Stand-in for the host platform's search-engine client: one page of search hits. */
package com.pb.spectrum.component.api.index.elasticsearch.search;

import java.util.List;
import java.util.Map;

/**
 * One page of hits (field values as text), the number of all hits and the scroll id (null without scroll).
 */
public class SearchResults {

    private final List<Map<String, String>> candidates;
    private final long totalHits;
    private final String scrollId;

    public SearchResults(List<Map<String, String>> candidates, long totalHits, String scrollId) {
        this.candidates = candidates;
        this.totalHits = totalHits;
        this.scrollId = scrollId;
    }

    public List<Map<String, String>> getCandidates() {
        return candidates;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public String getScrollId() {
        return scrollId;
    }
}
