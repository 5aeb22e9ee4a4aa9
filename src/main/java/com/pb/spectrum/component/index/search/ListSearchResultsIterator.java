package com.pb.spectrum.component.index.search;

import com.g1.dcg.stage.DataMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Results already fetched in one page. The counts are carried in each result's map, so the
 * counts given here are not kept.
 */
public class ListSearchResultsIterator implements SearchResultsIterator {

    private final Iterator<DataMap> iterator;

    public ListSearchResultsIterator() {
        this(Collections.emptyList(), 0, 0);
    }

    public ListSearchResultsIterator(List<DataMap> results, long candidateCount, long totalMatchCount) {
        this.iterator = results.iterator();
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
