package com.pb.spectrum.component.index.search;

import com.g1.dcg.stage.DataMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Results already fetched in one page.
 */
public class ListSearchResultsIterator implements SearchResultsIterator {

    private final Iterator<DataMap> iterator;
    private final long candidateCount;
    private final long totalMatchCount;

    public ListSearchResultsIterator() {
        this(Collections.emptyList(), 0, 0);
    }

    public ListSearchResultsIterator(List<DataMap> results, long candidateCount, long totalMatchCount) {
        this.iterator = results.iterator();
        this.candidateCount = candidateCount;
        this.totalMatchCount = totalMatchCount;
    }

    public long getCandidateCount() {
        return candidateCount;
    }

    public long getTotalMatchCount() {
        return totalMatchCount;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public DataMap next() {
        return iterator.next();
    }
}
