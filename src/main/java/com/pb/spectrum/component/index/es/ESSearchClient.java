/*
 * Runs searches against one index through the client and wraps the hits in result iterators of
 * DataMaps named by the output fields. The constructor fixes the index name, its "_type" type and,
 * only when the query uses dotted field names, a hash-to-dot field map that every request carries.
 * search turns the 1-based start index into a 0-based offset. It picks a one-shot list search when
 * maxHits is below fetchBatchSize and a scrolling search otherwise. Both paths set the offset
 * through populateQueryBuilderParameters, and search retries a failure of either after a sleep.
 */
package com.pb.spectrum.component.index.es;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.configuration.impl.IndexConfigurationManagerImpl;
import com.pb.spectrum.component.index.search.ListSearchResultsIterator;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.impl.es.ESScrollingSearchResultsIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ESSearchClient  implements SearchClient{
    private static final Log log = LogFactory.getLog(ESSearchClient.class);
    protected final String indexName;
    protected DataMapFactory mapFactory;
    protected Map<String, OutputField> outputFieldMap;
    protected String indexType;
    protected Client client;
    private String[] fields;
    private Map<String, String> dotFieldsConversionMap = null;


    /**
     * The index name is only lowercased, and the type is derived from it, so "Addr" gives index
     * "addr" and type "addr_type".
     */
    public ESSearchClient(IndexBuilderConfiguration config,  Client client, DataMapFactory mapFactory,
            Map<String, OutputField> outputFieldMap, boolean hasDotFieldsInQuery) {
        this.indexName = config.getIndexName().toLowerCase();
        this.mapFactory = mapFactory;
        this.outputFieldMap = outputFieldMap;
        this.indexType = this.indexName + "_type";
        this.client = client;
        fields = new String[outputFieldMap.keySet().size()];
        outputFieldMap.keySet().toArray(fields);
        // Without dotted query fields the map stays null, and every request is given a null
        // dot-fields map.
        if(hasDotFieldsInQuery)
        {
            populateDotFieldsConversionMap();
        }
    }

    private void populateDotFieldsConversionMap()
    {
        
        dotFieldsConversionMap = this.client.populateFieldsMapHashToDot(this.indexName);
        
    }

    @Override
    public SearchResultsIterator search(Search searchQuery, int maxHits, int startIndex, int fetchBatchSize,
            boolean returnMatchCount)
    {
        // startIndex is 1-based: startIndex 1 gives offset 0, and startIndex 11 gives offset 10.
        int resultOffset = startIndex - 1;
        SearchResultsIterator searchResultsIterator = null;
        int retryCounter = 0;
        // Makes one attempt plus maxESExceptionRetryCount retries, as writes do. The last failure
        // still sleeps once before being rethrown wrapped in a RuntimeException.
        while (retryCounter <= IndexConfigurationManagerImpl.maxESExceptionRetryCount)
        {

            try
            {
                // Example: maxHits 50 with fetchBatchSize 100 makes one list request of 50 hits,
                // while maxHits 100 or more with that batch size scrolls in pages of 100.
                if (maxHits < fetchBatchSize)
                {
                    searchResultsIterator = searchList(searchQuery, maxHits, resultOffset,
                            returnMatchCount);
                } 
                else
                {

                    searchResultsIterator = searchScroll(searchQuery, maxHits,
                            resultOffset, fetchBatchSize, returnMatchCount);

                }

                break;
            }
            catch (Exception e)
            {
                log.warn("Exception during search operation.....retrying");
                try
                {
                    Thread.sleep(IndexConfigurationManagerImpl.maxESExceptionRetryInterval);
                }
                catch (InterruptedException ex)
                {
                    throw new RuntimeException(ex);
                }
                if (retryCounter == IndexConfigurationManagerImpl.maxESExceptionRetryCount)
                {
                    throw new RuntimeException(e);
                }
                retryCounter++;
            }

        }
        return searchResultsIterator;
    }

    private SearchResultsIterator searchList(Search queryBuilder, int maxHits,
            int resultOffset, boolean isReturnMatchCount) 
    {
        List<Map<String, String>> searchList = null;
        // A null query returns an empty iterator without contacting the client, so nothing is
        // retried.
        if (queryBuilder == null) {
            return new ListSearchResultsIterator();
        }

        populateQueryBuilderParameters(queryBuilder, resultOffset);
        // The size here is maxHits, so the whole result comes back in a single response.
        queryBuilder.setSize(maxHits);
        

        SearchRequest searchRequest = new SearchRequest(indexName, indexType, queryBuilder, false);
        searchRequest.setDotFieldsMap(this.dotFieldsConversionMap);
        SearchResults searchResults = this.client.search(searchRequest);

        searchList = searchResults.getCandidates();
        long totalResultCount = searchResults.getTotalHits();

        // Caps the hits used at maxHits: 25 candidates with maxHits 10 give 10, and 3 candidates
        // give 3. The max with 0 keeps a negative maxHits from giving a negative count.
        long candidateCount = Math.max(Math.min(maxHits, searchList.size()), 0);

        // prepare DataMap objects from the results...
        List<DataMap> outputList = new ArrayList<>();

        // Avoiding looping the entire list here in case we only need the first few values
        int count = 0;
        for (Map<String, String> searchHit : searchList) {
            // ...and from each search result hit ...
            final DataMap map = mapFactory.create();
            outputList.add(map);

            // Copy fields from the search results hit to the DataMap
            // in this conversion step, fields are renamed according to the outputFields specified in the configuration
            outputFieldMap.forEach((key, value) -> map.put(value.getStageField().getName(), searchHit.get(key)));

            // Every DataMap gets the same CandidateCount as a long, while TotalMatchCount is added
            // as a string and only when it is asked for.
            map.put("CandidateCount", candidateCount);
            if (isReturnMatchCount) {
                map.put("TotalMatchCount", Long.toString(totalResultCount));
            }
            count++;

            // Stops after candidateCount maps. An empty candidate list gives a count of 0 and an
            // empty iterator.
            if (count == candidateCount) {
                break;
            }
        }


        return new ListSearchResultsIterator(outputList, candidateCount,totalResultCount);

    }

    /**
     * Sets only the 0-based offset on the query and returns the same object. Both search paths
     * call it before they set the size, and a subclass may override it.
     */
    protected Search populateQueryBuilderParameters(Search queryBuilder, int resultOffset)
    {
        queryBuilder.setFrom(resultOffset);
        return queryBuilder;
    }

    private SearchResultsIterator searchScroll(Search queryBuilder, int maxHits,
            int resultOffset, int fetchBatchSize, boolean returnMatchCount) {


        if (queryBuilder == null) {
            return new ListSearchResultsIterator();
        }

        populateQueryBuilderParameters(queryBuilder, resultOffset);
        // When scrolling, the size is the page size of each batch, not maxHits.
        queryBuilder.setSize(fetchBatchSize);

        SearchRequest searchRequest = new SearchRequest(indexName, indexType, queryBuilder, true);
        searchRequest.setDotFieldsMap(this.dotFieldsConversionMap);
        
        
        SearchResults searchResults = this.client.search(searchRequest);

        // Hands the first response to the scrolling iterator, together with the client, the output
        // field map, maxHits and the offset.
        return new ESScrollingSearchResultsIterator(client, mapFactory, outputFieldMap, searchResults, maxHits, resultOffset, returnMatchCount);
    }
}
