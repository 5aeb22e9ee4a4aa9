package com.pb.spectrum.component.index.search;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;

/**
 * The results of a search, one DataMap a hit, keyed by stage field name.
 */
public interface SearchResultsIterator extends Iterator<DataMap> {
}
