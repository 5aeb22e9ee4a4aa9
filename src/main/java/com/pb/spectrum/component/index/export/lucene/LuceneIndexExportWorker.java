/*
 * Exports the stored fields of a Lucene index to a CSV file. call reports the job as started,
 * writes a header and asks the publisher to optimize and commit pending changes. It then opens a
 * reader on the index directory and writes one line per document number from 0 up to numDocs.
 * Progress is published every 10000 documents and set to the full count at the end, and completion
 * is reported on every exit path.
 */
package com.pb.spectrum.component.index.export.lucene;

import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexPoolableObjectPublisher;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.export.AbstractIndexExportWorker;
import com.pb.spectrum.component.index.export.IndexExportObserver;
import com.pb.spectrum.component.index.export.IndexExportSummary;
import com.pb.spectrum.iosdk.datasource.stream.formatter.CSVFormatter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexExportWorker extends AbstractIndexExportWorker implements Callable<IndexExportSummary> {

    IndexPoolableObjectPublisher indexPoolableObjectPublisher;

    public LuceneIndexExportWorker(int id, IndexMetadata indexMetadata, String exportLocation,
                                   IndexExportObserver observer,
                                   IndexPoolableObjectPublisher indexPoolableObjectPublisher,
                                   Character delimiter, Character qualifier) {
        super(id, indexMetadata, exportLocation, observer);
        this.indexPoolableObjectPublisher = indexPoolableObjectPublisher;
        // Only stored fields are kept, since Lucene returns only stored fields in a read Document.
        this.storedFieldList = indexMetadata.getIndexFields()
                .stream()
                .filter(IndexField::isStored)
                .collect(Collectors.toList());
        boolean[] useQualifiers = new boolean[storedFieldList.size()];
        Arrays.fill(useQualifiers, true);
        this.csvFormatter = new CSVFormatter(delimiter, qualifier, useQualifiers, Collections.EMPTY_LIST);
    }

    /**
     * Reports whether at least one stored field exists; when none does, call returns right after
     * reporting the job as started.
     */
    public boolean hasStoredFields() {
        return !storedFieldList.isEmpty();
    }

    @Override
    public IndexExportSummary call() throws Exception {
        IndexExportSummary exportSummary = new IndexExportSummary(id, indexMetadata.getIndexName(), exportLocation);
        observer.exportStarted(exportSummary);

        if (this.storedFieldList.isEmpty()) {
            observer.exportCompleted(exportSummary);
            return exportSummary;
        }

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(getOutputStream()))) {
            // Headers come from getName, while values are read by getIndexFieldName.
            List<String> csvHeaders = storedFieldList.stream().map(IndexField::getName).collect(Collectors.toList());
            writer.write(csvFormatter.formatHeaders(csvHeaders));
            // The index directory is the metadata's directory path and the index name, joined by
            // "/".
            Path indexFile = Paths.get(indexMetadata.getIndexDirPath() + "/" + indexMetadata.getIndexName());
            indexPoolableObjectPublisher.optimizeAndCommit(indexMetadata.getIndexName(), indexMetadata.getIndexProvider(), indexMetadata); // Commit before export to get latest entries
            // The reader closes before the writer, because try-with-resources closes in reverse
            // order.
            try (IndexReader reader = DirectoryReader.open(FSDirectory.open(indexFile))) {

                exportSummary.setTotalRecords(reader.numDocs());
                // The same list is reused for every document and cleared after each line.
                List<String> record = new ArrayList<>(storedFieldList.size());

                for (int i = 0; i < reader.numDocs(); i++) {
                    // An interrupt from cancelExport returns early, skipping the final
                    // recordsExported update; finally still reports completion.
                    if (Thread.currentThread().isInterrupted()) {
                        return exportSummary;
                    }

                    Document doc = reader.document(i);
                    storedFieldList.forEach(field -> {
                        record.add(doc.get(field.getIndexFieldName()));
                    });

                    writer.newLine();
                    writer.write(csvFormatter.format(record));
                    record.clear();

                    // With a zero-based i this records 0, 10000, 20000 and so on. At i = 10000,
                    // for example, 10001 rows have been written, so the figure lags one row behind
                    // until the final update.
                    if (i % 10000 == 0) {
                        exportSummary.setRecordsExported(i);
                    }
                }

                exportSummary.setRecordsExported(reader.numDocs());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            observer.exportCompleted(exportSummary);
        }

        return exportSummary;
    }
}
