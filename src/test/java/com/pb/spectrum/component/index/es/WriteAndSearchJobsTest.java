/*
 * Checks the search engine writer and search client through the test base's client. It writes in
 * overwrite, update-or-append and delete modes and compares what the index then holds. It checks
 * that each failing record is reported once after retries. A client subclass that fails the last
 * record of each bulk shows that only failed items are retried. It also pages and scrolls through
 * search hits, and round-trips a search configuration through JAXB XML. Tests build their index
 * with writer, which creates it first, and read it back with documents or search.
 */
package com.pb.spectrum.component.index.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.BulkItemResponse;
import com.pb.spectrum.component.api.index.elasticsearch.BulkResponse;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.component.index.ComponentTestBase;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.IndexerDeleteException;
import com.pb.spectrum.component.index.configuration.impl.IndexConfigurationManagerImpl;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ExactMatchSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.FuzzySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.NumericSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ProximitySearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.RangeSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.SimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.StartsWithSearchQuery;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class WriteAndSearchJobsTest extends ComponentTestBase {

    @Test
    public void writesOverwritesUpdatesAndDeletesRecords() throws Exception {
        // The writer is given "Customers", but the documents are read back below from the
        // lower-cased index "customers".
        ESClientNodeInstance writer = writer("Customers", field("city", true, true, IndexFieldType.STRING, null));
        writer.commitDocuments(records(record("id", "1", "name", "Ann", "city", "Oslo"), record("id", "2", "name", "Bob", "city", "Rome")),
                "id", IndexWriteMode.OVERWRITE);
        // Overwrite replaces the whole document: the expected record 1 has no city, although the
        // first write gave it Oslo.
        writer.commitDocuments(records(record("id", "1", "name", "Anne")), "id", IndexWriteMode.OVERWRITE);
        // Update-or-append merges into an existing document, so record 2 keeps city Rome with the
        // new name, while the unknown id 3 is appended.
        writer.commitDocuments(records(record("id", "2", "name", "Bobby"), record("id", "3", "name", "Cy", "city", "Pisa")),
                "id", IndexWriteMode.UPDATE_OR_APPEND);
        // The list comparison depends on the search returning candidates in id order 1, 2, 3.
        assertEquals(Arrays.asList(record("id", "1", "name", "Anne"), record("id", "2", "name", "Bobby", "city", "Rome"),
                record("id", "3", "name", "Cy", "city", "Pisa")), documents("customers"));

        // Kept by reference so that assertSame can check the error detail carries the caller's own
        // map.
        Map<String, Object> missing = record("id", "9");
        try {
            writer.commitDocuments(records(record("id", "1"), missing), "id", IndexWriteMode.DELETE);
            fail();
        } catch (IndexerDeleteException e) {
            // Only the unknown key 9 is reported; the existing id 1 gives no detail.
            assertEquals(1, e.getErrorDetails().size());
            // The key is shown as a map of primary key name to value, here {id=9}.
            assertEquals("Record with key {id=9} not found.", e.getErrorDetails().get(0).getMessage());
            assertSame(missing, e.getErrorDetails().get(0).getRecord());
        }
        // Id 1 is gone although the call threw, so the delete removes the records it finds before
        // reporting the ones it does not.
        assertEquals(Arrays.asList(record("id", "2", "name", "Bobby", "city", "Rome"), record("id", "3", "name", "Cy", "city", "Pisa")),
                documents("customers"));
    }

    @Test
    public void retriesAndReportsRecordsThatFail() throws Exception {
        // The wait between retries is cut to 1 so that the failing records below finish quickly;
        // the field is static and is not reset here.
        IndexConfigurationManagerImpl.maxESExceptionRetryInterval = 1;
        IndexField age = field("age", true, true, IndexFieldType.INTEGER, null);
        // "old" is not an integer, so the engine rejects this record for the INTEGER field age.
        Map<String, Object> bad = record("id", "2", "age", "old");
        assertFailsOnlyFor(bad, writer("People", age), IndexWriteMode.OVERWRITE, record("id", "1", "age", "30"), bad);
        // The good record 1 was written even though the same commit failed record 2.
        assertEquals(1, client.getIndexDocCount("people"));
        // A second writer on the existing index, with no createESIndex call; update-or-append must
        // also report the bad record just once.
        assertFailsOnlyFor(bad, new ESClientNodeInstance(metadata("People", "id", age), client), IndexWriteMode.UPDATE_OR_APPEND, bad);
    }

    @Test
    public void retriesOnlyWhatTheEngineFailed() throws Exception {
        IndexConfigurationManagerImpl.maxESExceptionRetryInterval = 1;
        // Creates the index through the base client; the failing client below only writes into it.
        writer("Customers");
        // Each bulk fails the last record; the upsert that follows writes it
        new ESClientNodeInstance(metadata("Customers", "id"), failingLastRecord(Integer.MAX_VALUE))
                .commitDocuments(records(record("id", "1"), record("id", "2")), "id", IndexWriteMode.UPDATE_OR_APPEND);
        // Both records are stored although every bulk failed record 2.
        assertEquals(2, client.getIndexDocCount("customers"));
        // The first delete fails the last record; the retry deletes it and finds no record missing
        new ESClientNodeInstance(metadata("Customers", "id"), failingLastRecord(1))
                .commitDocuments(records(record("id", "1"), record("id", "2")), "id", IndexWriteMode.DELETE);
        // Both are gone, and no IndexerDeleteException was thrown, because the retry found record
        // 2.
        assertEquals(0, client.getIndexDocCount("customers"));
    }

    @Test
    public void searchesOnePageOrScrollsFromAStartIndex() throws Exception {
        ArrayList<Map<String, Object>> records = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            records.add(record("id", "" + i, "name", "n" + i));
        }
        writer("Customers").commitDocuments(records, "id", IndexWriteMode.OVERWRITE);

        // No retries still makes the one attempt
        IndexConfigurationManagerImpl.maxESExceptionRetryCount = 0;
        // Arguments are maxHits 3, startIndex 2, fetchBatchSize 10 and returnMatchCount true.
        // Start index 2 gives n2 as the first hit, so the start counts from 1.
        List<DataMap> page = search(3, 2, 10, true);
        assertEquals(Arrays.asList("n2", "n3", "n4"), values(page, "CustomerName"));
        // CandidateCount is the number of hits returned, 3, as a Long; TotalMatchCount is all 7
        // matches, as a String.
        assertEquals(Collections.nCopies(3, 3L), values(page, "CandidateCount"));
        assertEquals(Collections.nCopies(3, "7"), values(page, "TotalMatchCount"));

        // Pages of 3 from the second hit on: the scroll is walked to its end
        List<DataMap> scrolled = search(10, 2, 3, false);
        // maxHits 10 exceeds the 6 hits from n2 on, so all 6 come back over two pages of 3.
        assertEquals(Arrays.asList("n2", "n3", "n4", "n5", "n6", "n7"), values(scrolled, "CustomerName"));
        assertEquals(Collections.nCopies(6, 6L), values(scrolled, "CandidateCount"));
        // With returnMatchCount false, no TotalMatchCount is put into the results.
        assertEquals(Collections.nCopies(6, null), values(scrolled, "TotalMatchCount"));
    }

    @Test
    public void readsBackASearchConfigurationFromXml() {
        SearchConfiguration config = new SearchConfiguration();
        config.setIndexName("Customers");
        config.setMaxHits(50);
        config.setFetchBatchSize(20);
        config.setStartIndex(3);
        config.setReturnMatchCount(true);
        config.setSort(true);
        config.setSortBy("name");
        config.setOrderBy("desc");
        config.getOutputFields().add(output("name", "CustomerName"));
        SimpleSearchQuery simple = query(new SimpleSearchQuery(), "name");
        simple.setInputFieldName("Query");
        simple.setAnalyzer("Standard");
        simple.setIndexedFields(new ArrayList<>(Arrays.asList("name", "city")));
        FuzzySearchQuery fuzzy = query(new FuzzySearchQuery(), "name");
        fuzzy.setMaxEdits(1);
        RangeSearchQuery range = query(new RangeSearchQuery(), "age");
        range.setToField(searchField("AgeTo"));
        ProximitySearchQuery proximity = query(new ProximitySearchQuery(), "city");
        proximity.setSecondSearchField(searchField("City2"));
        proximity.setSlop(3);
        // An AND query that nests an OR query, so every query type, and nesting itself, passes
        // through the XML.
        config.setSearchQuery(complex("AND", simple, fuzzy, range, proximity, complex("OR", query(new ExactMatchSearchQuery(), "id"),
                query(new StartsWithSearchQuery(), "name"), query(new NumericSearchQuery(), "age"))));

        StringWriter xml = new StringWriter();
        JAXB.marshal(config, xml);
        SearchConfiguration read = JAXB.unmarshal(new StringReader(xml.toString()), SearchConfiguration.class);
        // The check depends on SearchConfiguration and each query comparing by value; any property
        // that is set above but not carried by the XML makes it fail.
        assertEquals(config, read);
    }

    /** An index (id, name and the given fields) created as a stage does, and its writer. */
    private ESClientNodeInstance writer(String name, IndexField... fields) throws IOException {
        // Every index has id, the primary key, and name ahead of the given fields.
        List<IndexField> all = new ArrayList<>(Arrays.asList(field("id", true, true, IndexFieldType.STRING, null),
                field("name", true, true, IndexFieldType.STRING, null)));
        all.addAll(Arrays.asList(fields));
        ESClientNodeInstance writer = new ESClientNodeInstance(metadata(name, "id", all.toArray(new IndexField[0])), client);
        // The index is created before the writer is returned, so callers can commit straight away.
        writer.createESIndex();
        return writer;
    }

    /**
     * Pairs of name and value, e.g. record("id", "1", "name", "Ann") gives {id=1, name=Ann}. An
     * odd count throws ArrayIndexOutOfBoundsException on the missing value. Equality goes by
     * content, not by insertion order.
     */
    private static Map<String, Object> record(String... namesAndValues) {
        Map<String, Object> record = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    @SafeVarargs
    private static ArrayList<Map<String, Object>> records(Map<String, Object>... records) {
        // A new ArrayList, detached from the varargs array, since commitDocuments is called with
        // an ArrayList.
        return new ArrayList<>(Arrays.asList(records));
    }

    /** A client whose first bulks leave the last record unwritten and report it failed, as a busy shard does. */
    private Client failingLastRecord(int bulks) {
        return new Client(new File(temp.getRoot(), "es-data")) {
            // How many more bulk calls should drop the last record.
            int failing = bulks;

            @Override
            public synchronized BulkResponse bulk(CreateRequest request) {
                // Post-decrement: with bulks 1, the first call sees 1 and fails the last record,
                // and the second sees 0 and passes through. Integer.MAX_VALUE keeps every call
                // failing.
                if (failing-- <= 0) {
                    return super.bulk(request);
                }
                ArrayList<Map<String, Object>> records = request.getRecords();
                // Sends all records but the last to the real bulk. The request must hold at least
                // one record, or subList(0, -1) throws.
                List<BulkItemResponse> items = new ArrayList<>(super.bulk(new CreateRequest(request.getIndex(), null,
                        new ArrayList<>(records.subList(0, records.size() - 1)), request.getPrimaryKey(), request.getMode())).getItems());
                // The key of the record that was held back, read under the request's primary key
                // name.
                Object key = records.get(records.size() - 1).get(request.getPrimaryKey());
                // Adds an item for the record that was held back, at its position size - 1, with
                // status 503, as though the engine had failed it.
                items.add(new BulkItemResponse(records.size() - 1, String.valueOf(key), 503, "shard is busy"));
                return new BulkResponse(items);
            }
        };
    }

    private List<Map<String, String>> documents(String index) {
        // Reads at most 100 documents of the index, with the type named after the index followed
        // by "_type".
        return client.search(new SearchRequest(index, index + "_type", SearchBuilder.builder().size(100).build(), false)).getCandidates();
    }

    @SafeVarargs
    private static void assertFailsOnlyFor(Map<String, Object> bad, ESClientNodeInstance writer, IndexWriteMode mode, Map<String, Object>... records) {
        try {
            writer.commitDocuments(records(records), "id", mode);
            // fail() throws an AssertionError, which catch (Exception) does not catch, so a commit
            // that does not throw fails the test.
            fail();
        } catch (Exception e) {
            List<IndexErrorDetail> details = ((IndexCommitException) e).getErrorDetails();
            // One detail for the failing record, not one per attempt
            assertEquals(1, details.size());
            assertSame(bad, details.get(0).getRecord());
            // The engine's message must name the field; it is also passed as the assertion
            // message, so it shows up if the check fails.
            assertTrue(details.get(0).getMessage(), details.get(0).getMessage().contains("[age]"));
        }
    }

    /**
     * Searches "Customers" with a match-all query. The stored field name is output as
     * CustomerName. All results are drained into a list.
     */
    private List<DataMap> search(int maxHits, int startIndex, int fetchBatchSize, boolean returnMatchCount) {
        IndexBuilderConfiguration config = new IndexBuilderConfiguration();
        config.setIndexName("Customers");
        SearchResultsIterator results = new ESSearchClient(config, client, new DataMapFactory(), Map.of("name", output("name", "CustomerName")), false)
                .search(SearchBuilder.builder().query(QueryBuilder.builder().matchAll(new HashMap<>()).build()).build(),
                        maxHits, startIndex, fetchBatchSize, returnMatchCount);
        List<DataMap> list = new ArrayList<>();
        while (results.hasNext()) {
            list.add(results.next());
        }
        return list;
    }

    private static List<Object> values(List<DataMap> results, String name) {
        List<Object> values = new ArrayList<>();
        // Adds one entry per result, null where the result lacks the name, as TotalMatchCount does
        // when no count was asked for.
        results.forEach(result -> values.add(result.get(name)));
        return values;
    }

    private static SearchField searchField(String name) {
        SearchField field = new SearchField();
        field.setName(name);
        return field;
    }

    private static OutputField output(String stored, String stage) {
        OutputField output = new OutputField();
        output.setStoredField(searchField(stored));
        output.setStageField(searchField(stage));
        return output;
    }

    private static <T extends AbstractSimpleSearchQuery> T query(T query, String indexFieldName) {
        // The query's name is its type, then "On", then the index field name; its first search
        // field is "In" plus that name, e.g. "Inname".
        query.setQueryName(query.getQueryType() + "On" + indexFieldName);
        query.setIndexFieldName(indexFieldName);
        query.setFirstSearchField(searchField("In" + indexFieldName));
        // A float boost and a boolean flag are set so that the round trip has these types to carry
        // too.
        query.setBoost(2.5f);
        query.setIgnoreBlanks(false);
        return query;
    }

    private static ComplexSearchQuery complex(String operator, AbstractSearchQuery... queries) {
        ComplexSearchQuery complex = new ComplexSearchQuery();
        // Named after the operator, e.g. "ANDQuery".
        complex.setQueryName(operator + "Query");
        complex.setOperator(operator);
        complex.setSearchQueries(new ArrayList<>(Arrays.asList(queries)));
        return complex;
    }
}
