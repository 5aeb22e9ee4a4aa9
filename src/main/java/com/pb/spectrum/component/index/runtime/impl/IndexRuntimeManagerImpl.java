/*
 * Serves runtime requests about search indexes on a node, using a pool of index engine instances
 * and an Elasticsearch admin client, both injected through setters before any method needs them.
 * Lucene-side calls look up, refresh, dispose or rebuild pooled instances by index name.
 * Elasticsearch-side calls update mappings, count documents and read a per-index field map.
 * listIndex turns each stored metadata entry into a summary. For Elasticsearch indexes it also
 * compares the stored field list with the live field map through the private check and extract
 * helpers, which read the "type", "analyzer" and "index" entries of each field map.
 */
package com.pb.spectrum.component.index.runtime.impl;

import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetaDataSummary;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.es.ESAdminClientBean;
import com.pb.spectrum.component.index.lucene.LuceneNonNRTEngineInstance;
import com.pb.spectrum.component.index.runtime.IndexRuntimeException;
import com.pb.spectrum.component.index.runtime.IndexRuntimeProvider;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexRuntimeManagerImpl implements IndexRuntimePublisher, IndexRuntimeProvider {

    private static final Log log = LogFactory.getLog(IndexRuntimeManagerImpl.class);

    /**
     * Pool of engine instances looked up by index name; every Lucene-side method dereferences it,
     * so it must be set first.
     */
    private IndexPoolableObjectManager indexPoolableObjectManager;

    /**
     * Admin client for the Elasticsearch side; mapping updates, counts and field listings all go
     * through it.
     */
    private ESAdminClientBean esAdminClientBean;

    public void setIndexPoolableObjectManager(IndexPoolableObjectManager indexPoolableObjectManager) {
        this.indexPoolableObjectManager = indexPoolableObjectManager;
    }

    public void setEsAdminClientBean(ESAdminClientBean esAdminClientBean){
        this.esAdminClientBean = esAdminClientBean;
    }

    public void initialize() throws IOException {

    }

    public void destroy() {

    }

    /**
     * Only a pooled LuceneNonNRTEngineInstance is refreshed; a missing index or any other engine
     * type makes the call a no-op.
     */
    @Override
    public void refreshSearcherManager(String indexName) throws IndexerException {
        IndexEngineInstance instance =
                indexPoolableObjectManager.getIndexEngineInstanceFromPool(indexName);

        if (instance != null && instance instanceof LuceneNonNRTEngineInstance) {
            log.info("Trying to refresh the search index state for index : " + indexName);

            ((LuceneNonNRTEngineInstance) instance).refreshSearcherManager();
            log.debug("Refreshed the SearcherManager for Index: " + indexName);
        }
    }

    /**
     * A failure to dispose is logged and swallowed, so the caller gets no signal either way.
     */
    @Override
    public void deleteIndexEntries(String indexName) {
        try {
            indexPoolableObjectManager.disposeLuceneNonNRTInstance(indexName);
        } catch (IndexerException e) {
            log.error("Exception occurred for index :" + indexName, e);
        }
    }

    /**
     * Passes the new name and field list together with the stored, unchanged metadata to the admin
     * client and returns its result as is.
     */
    @Override
    public Boolean updateElasticMapping(IndexMetadata indexMetadata,IndexMetadata storedUnchangedIndex) {
        return esAdminClientBean.updateElasticMapping(indexMetadata.getIndexName(),indexMetadata.getIndexFields(),storedUnchangedIndex);
    }

    /**
     * Replaces a pooled instance: the old one is disposed first, then a new one is built from the
     * new metadata and put back under the same name.
     */
    @Override
    public void updateEngineInstance(String indexName, IndexMetadata indexMetadata) throws IndexRuntimeException {
        IndexEngineInstance instance = null;
        try {
            instance = indexPoolableObjectManager.getIndexEngineInstanceFromPool(indexName);
            if (instance == null) {
                throw new IndexRuntimeException("Search Index with name : " + indexName + " doesn't exist.");
            }
            // Any failure while disposing, checked or not, becomes an IndexConfigurationException
            // that the outer catch converts to IndexRuntimeException, so the make and put steps
            // are skipped.
            try {
                instance.disposeEngineInstance();
            } catch (Throwable e) {
                throw new IndexConfigurationException("Can't able to dispose instance for : " + indexName);
            }

            // The replacement is built from the incoming metadata, not from the instance that was
            // just disposed.
            instance = indexPoolableObjectManager.makeIndexEngineInstance(indexMetadata,
                    "LUCENE_4_4_0", true);

            indexPoolableObjectManager.putIndexEngineInstanceInPool(indexName, instance,
                    true);

            log.debug("Configuration has been changed, updated the instance from pool for :" + indexName);
        } catch (IndexerException e) {
            // Pool errors are logged with their message only at debug level and rethrown without
            // the original cause.
            log.error("Can't able to update the Search Index instance for : [" + indexName + "].");
            log.debug(e.getMessage());
            throw new IndexRuntimeException("Can't able to update the Search Index instance for : [" + indexName + "].");
        } catch (IndexRuntimeException e) {
            // Rethrown as is so the missing-index message reaches the caller.
            throw e;
        } catch (IndexConfigurationException e) {
            throw new IndexRuntimeException(e.getMessage());
        }
    }

    @Override
    public Collection<IndexMetaDataSummary> listIndex(Collection<IndexMetadata> indexMetadataList) throws IndexMetadataException {
        // Each metadata entry maps to exactly one summary, in input order; errors are caught per
        // entry, so one broken index does not stop the listing.
        return indexMetadataList.stream().map(indexMetadata -> {
            String indexName = indexMetadata.getIndexName();
            String indexType = null;
            long recordCount = 0L;
            // Both flags start true and only the catch clears them, so a legacy index reports
            // schemaValidated true unless an exception occurs.
            boolean isValid = true;
            boolean schemaValidated = true;

            try {
                //switch statement for getting indexType
                switch (indexMetadata.getIndexProvider()) {
                    // Example: provider "ELASTIC_SEARCH" gives type "CLUSTERED" with a live schema
                    // check; any other provider gives "LEGACY" with only a count.
                    case "ELASTIC_SEARCH" :
                        indexType = "CLUSTERED";
                        recordCount = esAdminClientBean.getDocumentCount(indexName);
                        Map<String, HashMap<String, Object>> elasticFields =
                                esAdminClientBean.listFields(indexName);
                        schemaValidated = checkFieldsMismatch(indexMetadata.getIndexFields(), elasticFields);
                        break;
                    default :
                        indexType = "LEGACY";
                        IndexEngineInstance instance = indexPoolableObjectManager
                                .createAndputIndexEngineInstanceInPool(indexMetadata);

                        // The record count comes from the instance the pool manager returns for
                        // this metadata.
                        recordCount = instance.getDocCount();
                }
            } catch(Exception e){
                // recordCount keeps whatever was set before the failure, so an Elasticsearch index
                // whose count succeeded but whose field listing failed reports that count with
                // isValid false.
                isValid = false;
                schemaValidated = false;
                log.info("no information retrieved for index " + indexMetadata.getIndexName());
                log.error(e.getMessage());
            }
            return new IndexMetaDataSummary(indexName, indexType, recordCount, isValid, schemaValidated);
        }).collect(Collectors.toList());
    }

    @Override
    public List<IndexField> getElasticIndexFields(String indexName) {
        // Turns the live field map into IndexField objects, using each key as both names and
        // passing true as the fourth argument; a null map yields an empty list, and list order
        // follows HashMap iteration. Each value needs a "type" entry, since the extract helpers
        // call toString on it.
        List<IndexField> fieldList = new ArrayList<>();
        HashMap<String,HashMap<String,Object>> fields =
                esAdminClientBean.listFields(indexName);
        if(fields!=null) {
            fields.forEach((k, v) -> {
                IndexField indexField = new IndexField(k, k, extractIndexed(v), true,
                        extractFieldType(v),extractAnalyzer(v));
                fieldList.add(indexField);
            });
        }
        return fieldList;
    }

    /**
     * Returns true only when stored and live fields match. It returns false when either side is
     * null or empty, when a checked field is missing or differs in type, analyzer or index flag,
     * or when live fields stay unmatched. Only fields that are analyzed or stored are checked.
     */
    private boolean checkFieldsMismatch(List<IndexField> indexFields, Map<String, HashMap<String, Object>> elasticFields) {
        boolean schemaValidated = true;
        if (indexFields != null && indexFields.size() != 0 &&
                elasticFields != null && elasticFields.size() != 0) {
            try {
                for (IndexField indexField: indexFields) {
                    if(indexField.isAnalyzed() || indexField.isStored()) {
                        HashMap<String,Object> elasticField = elasticFields.get(indexField.getIndexFieldName());
                        /*
                        field removed or added Negative cases..
                         */
                        if(elasticField == null) {
                            schemaValidated = false;
                            break;
                        }
                        /*
                        field type and analyzed changed
                         */
                        if (!checkFieldType(indexField,elasticField)
                                || !checkAnalyzer(indexField,elasticField)
                                || !checkIndexed(indexField,elasticField)) {
                            schemaValidated = false;
                            break;
                        }
                        // Removing matched names changes the caller's map; whatever remains after
                        // the loop is a live field with no checked counterpart. Example: stored
                        // {name analyzed, id stored}, live {name, id, extra}: both match and are
                        // removed, extra remains, so the result is false.
                        elasticFields.remove(indexField.getIndexFieldName());
                    }
                }
                /*
                if elastic field left is more than metadata fields
                 */
                if(elasticFields.size() > 0) {
                    schemaValidated = false;
                }

            } catch (Throwable e) {
                // A comparison that could not be made does not validate the schema.
                schemaValidated = false;
                log.error("Exception while comparing fields..");
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return schemaValidated;
    }

    private boolean checkIndexed(IndexField indexField, HashMap<String, Object> elasticField) {
        // A live field counts as indexed unless its "index" entry is present and not "true"; that
        // must equal the stored analyzed flag, so a stored-only, non-analyzed field expects
        // "index" false.
        boolean index = extractIndexed(elasticField);
        return indexField.isAnalyzed() == index;
    }

    private boolean extractIndexed(HashMap<String, Object> elasticField) {
        boolean index = true;
        // Boolean.parseBoolean ignores case and treats every value except "true" as false, so "no"
        // or "0" also mean not indexed.
        if(elasticField.get("index") != null
                && !Boolean.parseBoolean(elasticField.get("index").toString())) {
            index = false;
        }
        return index;
    }

    private boolean checkAnalyzer(IndexField indexField, HashMap<String, Object> elasticField) {
        // Example: live type "text" with analyzer "standard" gives "standard", which matches a
        // stored analyzed field whose analyzer is "Standard".
        String analyzer = extractAnalyzer(elasticField);
        // A non-analyzed field, or one with no analyzer, expects an empty analyzer. The match ignores case.
        String repoAnalyzer = indexField.isAnalyzed() && indexField.getFieldanalyzer() != null ? indexField.getFieldanalyzer() : "";
        return repoAnalyzer.equalsIgnoreCase(analyzer);
    }

    private String extractAnalyzer(HashMap<String, Object> elasticField) {
        String analyzer;
        // Type "keyword" wins over any analyzer entry and gives "Keyword"; otherwise an analyzer
        // of "stop" gives "StopWord", any other analyzer is returned raw, and a missing one gives
        // "".
        if (elasticField.get("type").toString().equalsIgnoreCase("keyword")) {
            analyzer = "Keyword";
        } else if (elasticField.get("analyzer")!=null
                && elasticField.get("analyzer").toString().equalsIgnoreCase("stop")) {
            analyzer = "StopWord";
        } else {
            analyzer = elasticField.get("analyzer") != null ? elasticField.get("analyzer").toString() : "";
        }
        return analyzer;
    }

    private boolean checkFieldType(IndexField indexField, HashMap<String, Object> elasticField) {
        IndexFieldType fieldType = extractFieldType(elasticField);
        // The stored field's type must be non-null, since equals is called on it.
        return indexField.getType().equals(fieldType);
    }

    private IndexFieldType extractFieldType(HashMap<String, Object> elasticField) {
        IndexFieldType fieldType;
        // Both "keyword" and "text", in any case, collapse to STRING; any other type string is
        // resolved by IndexFieldType.fromValue.
        if (elasticField.get("type").toString().equalsIgnoreCase("keyword")
                ||  elasticField.get("type").toString().equalsIgnoreCase("text")) {
            fieldType = IndexFieldType.STRING;
        } else {
            fieldType = IndexFieldType.fromValue(elasticField.get("type").toString());
        }
        return fieldType;
    }


}
