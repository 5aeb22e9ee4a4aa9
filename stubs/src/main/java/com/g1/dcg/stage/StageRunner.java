/* Stand-in for the server's data-flow stages, which call the search index component's library classes:
   "write" runs what an index writing stage does, "search" what an index search stage does, on the
   search engine data folder that the system property es.path.data names (the host's folder). */
package com.g1.dcg.stage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.platform.PlatformServer;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexerDeleteException;
import com.pb.spectrum.component.index.es.ESClientNodeInstance;
import com.pb.spectrum.component.index.es.ESSearchClient;
import com.pb.spectrum.component.index.es.IndexCommitException;
import com.pb.spectrum.component.index.es.IndexErrorDetail;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

public class StageRunner {

    public static void main(String[] args) throws Exception {
        Client client = PlatformServer.createClient();
        if (args.length == 3 && args[0].equals("write")) {
            write(client, JAXB.unmarshal(new File(args[1]), IndexBuilderConfiguration.class), new File(args[2]));
        } else if (args.length == 2 && args[0].equals("search")) {
            search(client, JAXB.unmarshal(new File(args[1]), SearchConfiguration.class));
        } else {
            System.err.println("usage: write <IndexBuilderConfiguration XML> <records JSON> | search <SearchConfiguration XML>");
            System.exit(1);
        }
    }

    static void write(Client client, IndexBuilderConfiguration config, File recordsFile) throws Exception {
        ArrayList<Map<String, Object>> records = new ObjectMapper().readValue(recordsFile, new TypeReference<ArrayList<Map<String, Object>>>() { });
        ESClientNodeInstance instance = new ESClientNodeInstance(config, client);
        if (!client.indexExists(config.getIndexName().toLowerCase())) {
            instance.createESIndex();
        }
        try {
            instance.commitDocuments(records, config.getPrimaryKey(), config.getIndexWriteMode());
            System.out.println(records.size() + " records written (" + config.getIndexWriteMode() + ")");
        } catch (IndexCommitException e) {
            printErrors(e.getErrorDetails());
        } catch (IndexerDeleteException e) {
            printErrors(e.getErrorDetails());
        }
    }

    private static void printErrors(List<IndexErrorDetail> errorDetails) {
        for (IndexErrorDetail detail : errorDetails) {
            System.out.println("error: " + detail.getMessage() + " " + detail.getRecord());
        }
    }

    static void search(Client client, SearchConfiguration searchConfig) {
        Map<String, OutputField> outputFieldMap = new LinkedHashMap<>();
        for (OutputField outputField : searchConfig.getOutputFields()) {
            outputFieldMap.put(outputField.getStoredField().getName(), outputField);
        }
        IndexBuilderConfiguration config = new IndexBuilderConfiguration();
        config.setIndexName(searchConfig.getIndexName());
        Search search = SearchBuilder.builder().query(QueryBuilder.builder().matchAll(new HashMap<>()).build()).build();
        SearchResultsIterator results = new ESSearchClient(config, client, new DataMapFactory(), outputFieldMap, false)
                .search(search, searchConfig.getMaxHits(), searchConfig.getStartIndex(), searchConfig.getFetchBatchSize(),
                        searchConfig.isReturnMatchCount());
        while (results.hasNext()) {
            System.out.println(results.next());
        }
    }
}
