/*
 * Exports every document of an Elasticsearch index to a CSV file by scroll search. call first
 * reads the document count, reports the job as started and writes a header of all index field
 * names. It then writes each batch of up to 10000 hits as one line per document and fetches the
 * next batch by scroll id until an empty batch arrives. The observer is told the job completed on
 * every exit path: a failed count, an empty field list, an interrupt, an exception or normal
 * completion.
 */
package com.pb.spectrum.component.index.export.es;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.api.persistence.index.search.Query;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.export.AbstractIndexExportWorker;
import com.pb.spectrum.component.index.export.IndexExportObserver;
import com.pb.spectrum.component.index.export.IndexExportSummary;
import com.pb.spectrum.iosdk.datasource.stream.formatter.CSVFormatter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class ESIndexExportWorker extends AbstractIndexExportWorker implements Callable<IndexExportSummary> {

    public static final int EXPORT_BATCH_SIZE = 10000;

    private Client client;

    public ESIndexExportWorker(int id, IndexMetadata indexMetadata, String exportLocation, IndexExportObserver observer, Client client, Character delimiter, Character qualifier) {
        super(id, indexMetadata, exportLocation, observer);
        this.client = client;
        // Every index field is exported, not only stored ones, and the qualifier flag is set for
        // every column.
        this.storedFieldList = new ArrayList<>(indexMetadata.getIndexFields());
        boolean[] useQualifiers = new boolean[storedFieldList.size()];
        Arrays.fill(useQualifiers, true);
        this.csvFormatter = new CSVFormatter(delimiter, qualifier, useQualifiers, Collections.EMPTY_LIST);
    }

    @Override
    public IndexExportSummary call() {
        // The lowercase name is used for the count and the search, while the summary keeps the
        // name as configured.
        String indexName = indexMetadata.getIndexName().toLowerCase();
        IndexExportSummary exportSummary = new IndexExportSummary(id, indexMetadata.getIndexName(), exportLocation);
        try {
            exportSummary.setTotalRecords(getDocumentCount(indexName));
        } catch (RuntimeException e) {
            // A failed count ends the job too, so the index can be exported there again
            observer.exportCompleted(exportSummary);
            throw e;
        }
        observer.exportStarted(exportSummary);

        if (storedFieldList.isEmpty()) {
            observer.exportCompleted(exportSummary);
            return exportSummary;
        }

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(getOutputStream()))) {
            List<String> csvHeaders = storedFieldList.stream().map(IndexField::getIndexFieldName).collect(Collectors.toList());
            writer.write(csvFormatter.formatHeaders(csvHeaders));

            Query query = QueryBuilder.builder().matchAll(new HashMap<>()).build();
            // The type name is the lowercase index name plus "_type", and the query is match-all
            // starting at offset 0.
            SearchRequest searchRequest = new SearchRequest(indexName, indexName + "_type", SearchBuilder.builder()
                    .query(query).from(0).size(EXPORT_BATCH_SIZE).build(), true);

            SearchResults searchResponse = client.search(searchRequest);
            // Counts the documents written across all batches and is stored as recordsExported
            // after each row.
            int i = 0;

            while (true) {
                // A new list is made for each batch and cleared after each row, so it holds one
                // record's values in field order.
                List<String> record = new ArrayList<>(storedFieldList.size());

                for (Map<String, String> source : searchResponse.getCandidates()) {
                    i++;

                    // The flag is set by cancelExport's cancel(true). The scroll is cleared before
                    // the early return, and finally still reports completion.
                    if (Thread.currentThread().isInterrupted()) {
                        client.clearScroll(searchResponse.getScrollId());
                        return exportSummary;
                    }

                    storedFieldList.forEach(field -> {
                        Object value = source.get(field.getIndexFieldName());

                        // Dotted field names may be stored with the dots replaced
                        if (value == null && field.getIndexFieldName().contains(".")) {
                            value = source.get(field.getIndexFieldName().replaceAll("\\.", "_be9d0af8d7b347b78dd94187d8bd975f_"));
                        }

                        // A field missing under both names becomes a null entry passed to the
                        // formatter.
                        String stringValue = value != null ? value.toString() : null;
                        record.add(stringValue);
                    });

                    writer.newLine();
                    writer.write(csvFormatter.format(record));
                    exportSummary.setRecordsExported(i);
                    record.clear();
                }

                // The loop stops only on an empty batch, whose scroll id is then cleared.
                searchResponse = client.getScrollData(searchResponse.getScrollId());

                if (searchResponse.getCandidates().size() == 0) { // End of scrolling
                    client.clearScroll(searchResponse.getScrollId());
                    break;
                }
            }
        } catch (Exception e) {
            // Checked IO and search exceptions are wrapped, so they surface through the Future.
            throw new RuntimeException(e);
        } finally {
            observer.exportCompleted(exportSummary);
        }

        return exportSummary;
    }

    private long getDocumentCount(String indexName) {
        return client.getIndexDocCount(indexName);
    }
}
