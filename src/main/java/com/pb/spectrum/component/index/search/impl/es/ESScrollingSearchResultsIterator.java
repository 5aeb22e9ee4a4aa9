package com.pb.spectrum.component.index.search.impl.es;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;

import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Walks the pages of a scrolled search. A scroll starts at the first hit, so the first
 * resultOffset hits are skipped here; at most maxHits results are given, and the scroll is
 * cleared when the results run out.
 */
public class ESScrollingSearchResultsIterator implements SearchResultsIterator {

    private final Client client;
    private final DataMapFactory mapFactory;
    private final Map<String, OutputField> outputFieldMap;
    private final boolean returnMatchCount;
    private final long totalHits;
    private final long candidateCount;
    private SearchResults page;
    private int pagePosition;
    private long returned;
    private Map<String, String> pending;
    private boolean cleared;

    public ESScrollingSearchResultsIterator(Client client, DataMapFactory mapFactory, Map<String, OutputField> outputFieldMap,
            SearchResults searchResults, int maxHits, int resultOffset, boolean returnMatchCount) {
        this.client = client;
        this.mapFactory = mapFactory;
        this.outputFieldMap = outputFieldMap;
        this.returnMatchCount = returnMatchCount;
        this.page = searchResults;
        this.totalHits = searchResults.getTotalHits();
        this.candidateCount = Math.max(Math.min(maxHits, totalHits - resultOffset), 0);
        for (int i = 0; i < resultOffset && fetchHit() != null; i++) {
            // skips the hits before the start index
        }
    }

    /**
     * The next hit, fetching the next page when this one is used up; null at the end.
     */
    private Map<String, String> fetchHit() {
        while (pagePosition >= page.getCandidates().size()) {
            if (page.getCandidates().isEmpty()) {
                return null;
            }
            page = client.getScrollData(page.getScrollId());
            pagePosition = 0;
        }
        return page.getCandidates().get(pagePosition++);
    }

    @Override
    public boolean hasNext() {
        if (pending == null && returned < candidateCount) {
            pending = fetchHit();
        }
        if (pending == null && !cleared) {
            client.clearScroll(page.getScrollId());
            cleared = true;
        }
        return pending != null;
    }

    @Override
    public DataMap next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Map<String, String> searchHit = pending;
        pending = null;
        returned++;
        DataMap map = mapFactory.create();
        outputFieldMap.forEach((key, value) -> map.put(value.getStageField().getName(), searchHit.get(key)));
        map.put("CandidateCount", candidateCount);
        if (returnMatchCount) {
            map.put("TotalMatchCount", Long.toString(totalHits));
        }
        return map;
    }
}
