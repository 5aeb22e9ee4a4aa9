/*
 * Starts, tracks and cancels background exports of an index to a delimited text file, choosing an
 * Elasticsearch or a Lucene worker for each index. exportIndex builds a worker, wraps it in a
 * FutureTask and runs it on a cached thread pool. The worker then calls exportStarted and
 * exportCompleted on this object, which fill and clear the status maps. Three maps are shared
 * across threads: job id to future, job id to summary, and index name plus export location to job
 * id. The last map stops a second export of the same index to the same place while one is still
 * registered.
 */
package com.pb.spectrum.component.index.export;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataProvider;
import com.pb.spectrum.component.index.export.es.ESIndexExportWorker;
import com.pb.spectrum.component.index.export.lucene.LuceneIndexExportWorker;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public class IndexExportManager implements IndexExportObserver, IndexExportProvider {

    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Futures are kept so that cancelExport can interrupt a running worker by its id.
     */
    private Map<Integer, Future<IndexExportSummary>> exportJobMap = new ConcurrentHashMap<>();
    /**
     * Filled only by exportStarted, so a job that has been submitted but has not yet started is
     * absent from listExportStatus.
     */
    private Map<Integer, IndexExportSummary> exportSummaryMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the plain concatenation of index name and export location; for example, "orders"
     * and "/tmp/out" give "orders/tmp/out".
     */
    private Map<String, Integer> exportJobIdMap = new ConcurrentHashMap<>();
    private IndexMetadataProvider indexMetadataProvider;
    /**
     * incrementAndGet is used, so the first job id is 1.
     */
    private AtomicInteger idGenerator = new AtomicInteger(0);
    private Client client;

    private IndexPoolableObjectManager indexPoolableObjectManager;

    public IndexExportManager() {
    }

    public void setIndexMetadataProvider(IndexMetadataProvider indexMetadataProvider) {
        this.indexMetadataProvider = indexMetadataProvider;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public int cancelExport(int id) throws IndexMetadataException {
        if (exportJobMap.containsKey(id)) {
            Future<IndexExportSummary> futureObj = exportJobMap.get(id);
            if (!futureObj.isDone())
                futureObj.cancel(true);
            exportJobMap.remove(id);
            IndexExportSummary summary = exportSummaryMap.remove(id);
            exportJobIdMap.remove(summary.getIndexName() + summary.getExportLocation());
            return 1;
        }
        return 0;
    }

    @Override
    public Collection<IndexExportSummary> listExportStatus() throws IndexMetadataException {
        // Returns a live view of the summary map, so it changes as jobs start and finish.
        return exportSummaryMap.values();
    }

    @Override
    public synchronized int exportIndex(String indexName, String exportLocation, Character delimiter, Character qualifier) throws IndexMetadataException {

        // 0: already running, 1: started, 2: index not found, 3: export directory missing
        int exportCode = 0;
        IndexMetadata indexMetadata = indexMetadataProvider.getIndexMetadata(indexName);

        if (indexMetadata == null) {
            exportCode = 2;
        }

        File outputDir = new File(exportLocation);

        if (exportCode != 2 && !outputDir.exists()) {
            exportCode = 3;
        }

        if (exportCode != 2 && exportCode != 3) {
            if (!exportJobIdMap.containsKey(indexName + exportLocation)) {
                Callable<IndexExportSummary> worker;
                int id = idGenerator.incrementAndGet();

                // A provider of "ELASTIC_SEARCH" selects ESIndexExportWorker, and any other value
                // selects LuceneIndexExportWorker.
                if (indexMetadata.getIndexProvider().equals("ELASTIC_SEARCH")) {
                    worker = new ESIndexExportWorker(id, indexMetadata, exportLocation, this, this.client, delimiter, qualifier);
                } else {
                    worker = new LuceneIndexExportWorker(id, indexMetadata, exportLocation, this,
                            this.indexPoolableObjectManager, delimiter, qualifier);
                }
                FutureTask<IndexExportSummary> future = new FutureTask<>(worker);

                // The key and future are registered before execute, so a repeated request sees the
                // job even before its thread starts.
                exportJobIdMap.put(indexName + exportLocation, id);
                exportJobMap.put(id, future);
                executorService.execute(future);
                exportCode = 1;
            }
        }

        return exportCode;
    }

    @Override
    public void exportStarted(IndexExportSummary summary) {
        exportSummaryMap.put(summary.getId(), summary);
    }

    @Override
    public void exportCompleted(IndexExportSummary summary) {
        // A cancelled job's entries may be gone already, and a new job may hold its index and location.
        exportJobIdMap.remove(summary.getIndexName() + summary.getExportLocation(), summary.getId());
        exportSummaryMap.remove(summary.getId());
        exportJobMap.remove(summary.getId());
    }

    public void setIndexPoolableObjectManager(IndexPoolableObjectManager indexPoolableObjectManager) {
        this.indexPoolableObjectManager = indexPoolableObjectManager;
    }
}
