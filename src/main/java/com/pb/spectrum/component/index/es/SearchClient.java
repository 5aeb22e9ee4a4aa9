package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.index.search.SearchResultsIterator;

/**
 * Runs a search against one index for a search stage.
 */
public interface SearchClient {

    SearchResultsIterator search(Search searchQuery, int maxHits, int startIndex, int fetchBatchSize,
            boolean returnMatchCount);
}
