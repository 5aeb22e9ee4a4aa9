package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.api.index.elasticsearch.BulkItemResponse;
import com.pb.spectrum.component.api.index.elasticsearch.BulkResponse;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.IndexerDeleteException;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.impl.IndexConfigurationManagerImpl;
import com.pb.spectrum.component.index.es.server.ElasticSearchConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class ESClientNodeInstance. Wraps the Elastic Search client for a single index: creates the index and
 * commits documents to it.
 */
public class ESClientNodeInstance
{
    /** The log. */
    private static final Log log = LogFactory.getLog(ESClientNodeInstance.class);
    /** Cached config value. name of the index passed */
    private final String indexName;
    /** Cached config value. This is set to indexName + "_type". **/
    private String indexType;
    /** Cached config value. Elastic Search client */
    private Client client;
    /** Cached config value. primary Key passed */
    private final String primaryKeyField;
    /** Cached config value. Index Fields set in the configuration **/
    private List<IndexField> indexFields;
    /** Collects the errors caught while commiting the documents. **/
    private IndexCommitException indexCommitException_batch = new IndexCommitException();
    /** Number of retries done so far on ES exceptions **/
    private int retryCount = 0;

    /**
     * The physical index name comes from ESIndexNameHelper, but the type is built from the
     * lowercased configured name. For example, "Customers" gives the type "customers_type".
     */
    public ESClientNodeInstance(IndexBuilderConfiguration config, Client client)
    {

        String baseIndexName = config.getIndexName().toLowerCase();
        this.indexName = ESIndexNameHelper.getPhysicalNameFromIndexName(baseIndexName);
        this.client = client;
        this.indexType = baseIndexName + "_type";
        this.indexFields = config.getIndexFields();
        
        // The existing index is queried for its dot-to-hash field map only when the write mode is
        // not OVERWRITE and some field name contains "."; otherwise dotToHashFieldsMap stays null
        // and null is passed on every bulk request.
        if (!config.getIndexWriteMode().equals(IndexWriteMode.OVERWRITE))
        {
            boolean dotFieldExists = checkForDotField(indexFields);
            if (dotFieldExists)
            {
                this.dotToHashFieldsMap = this.client.populateFieldsMapDotToHash(this.indexName);
            }

        }
        this.primaryKeyField = config.getPrimaryKey();

    }
    
    /**
     * Returns true at the first field name containing "."; a null or empty list gives false.
     */
    private boolean checkForDotField(List<IndexField> indexFields)
    {
        if(indexFields != null)
        {
            for(IndexField field : indexFields)
            {
            	if (field.getIndexFieldName().contains("."))
                    return true;
            }
        }
        
        return false;
    }

    // convert between pb stageusage name to ES supported names. Taking care of "."
    Map<String, String> dotToHashFieldsMap = null;

    /** Builds the field mappings from the configured index fields.
     *  Calls the ES Client Create Index method to create the new Index.
     */
    public void createESIndex()
    {
        // Fields that are neither analyzed nor stored get no mapping entry.
        Map<String, Map<String, Object>> indexFieldsPropertiesMap = new HashMap<String, Map<String, Object>>();
        for (IndexField indexField : indexFields) {
            populatesFieldsMap(indexFieldsPropertiesMap, indexField);
        }
        IndexSettings indexSettings = new IndexSettings(ElasticSearchConfig.getNumberOfShards(),ElasticSearchConfig.getNumberOfReplicas());
        client.createIndex(indexName, indexSettings, indexFieldsPropertiesMap);
        log.info("Index " + indexName + " created status: true");
    }

    /**
     * Adds the mapping properties of an analyzed or stored field.
     */
    public static void populatesFieldsMap(Map<String, Map<String, Object>> indexFieldsPropertiesMap,
            IndexField indexField)
    {
        // Every entry starts as type "text" with isIndexed false. A non-string field takes its own
        // type value. Only analyzed fields become indexed, and only analyzed string fields get
        // keyword or analyzer settings. A stored-only string field stays unindexed "text" with no
        // analyzer. A repeated field name replaces the earlier entry.
        if (indexField.isAnalyzed() || indexField.isStored())
        {
            indexFieldsPropertiesMap.put(indexField.getIndexFieldName(), new HashMap<String, Object>());
            indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("isIndexed", Boolean.FALSE);
            indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("type", "text");
            // A null analyzer makes both flags false and falls through to the plain analyzer
            // branch.
            boolean isKeywordAnalyzer = (indexField.getFieldanalyzer() != null && indexField.getFieldanalyzer()
                      .equalsIgnoreCase("keyword"));
            boolean isStopwordAnalyzer = (indexField.getFieldanalyzer() != null && indexField.getFieldanalyzer()
                      .equalsIgnoreCase("StopWord"));
            boolean isStringField = indexField.getType().equals(IndexFieldType.STRING);
            if (!isStringField)
            {
                indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("type", indexField.getType().value());
            }
            if (indexField.isAnalyzed())
            {
                indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("isIndexed", Boolean.TRUE);
                if (isStringField)
                {
                    // The keyword analyzer is expressed as type "keyword" rather than as an
                    // analyzer entry; "StopWord" is matched case-insensitively and mapped to the
                    // "stop" analyzer.
                    if (isKeywordAnalyzer)
                    {
                        indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("type", "keyword");
                    } 
                    else if (isStopwordAnalyzer)
                    {
                        indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("analyzer", "stop");
                    } 
                    else
                    {
                        // This stores the configured analyzer name as given, which is null when
                        // none is set.
                        indexFieldsPropertiesMap.get(indexField.getIndexFieldName()).put("analyzer", indexField.getFieldanalyzer());
                    }
                }
            }
        }
    }

    /** Indexes the document again by upserting it under its id, retrying a few times
     * @param id - the document id
     * @param doc the content of the same
     * @throws IndexerException
     */
    private void reIndexDocWithCommit(String id, Map<String, Object> doc) throws IndexerException
    {
        // Makes four attempts (counter 0 to 3) with no delay between them. Only the last failure
        // is added to the batch exception, and this method never throws by itself.
        int retryCounter = 0;
        while (retryCounter <= 3)
        {
            try
            {
                this.client.upsert(this.indexName, this.indexType, id, doc);
                break;
            }
            catch (Exception e)
            {
                if (retryCounter == 3)
                {
                    indexCommitException_batch.addErrorDetail(new IndexErrorDetail(e.getMessage(), doc));
                }
                ++retryCounter;
            }
        }
    }
    /** Bulk posting of documents to the elastic search
     * @throws IndexerException
     */
    public void commitDocuments(final ArrayList<Map<String, Object>> records, String primaryKey, IndexWriteMode mode) throws IndexerException
    {
        // This stays null unless the mode is DELETE, so the check after the try block only ever
        // fires for deletes.
        List<IndexErrorDetail> keyNotFoundErrorsDuringDelete = null;
        // The records that a retry sends again: all of them, unless a delete's items say which failed.
        ArrayList<Map<String, Object>> pendingRecords = records;
        // Each attempt collects its own errors, so the details list each failing record once.
        indexCommitException_batch = new IndexCommitException();
        try
        {
            CreateRequest createRequest = new CreateRequest(this.indexName, this.indexType, records, primaryKey, mode.toString());
            createRequest.setDotFieldsMap(dotToHashFieldsMap);
            BulkResponse bulkResponse = this.client.bulk(createRequest);
            if(mode == IndexWriteMode.DELETE)
            {
                keyNotFoundErrorsDuringDelete = new ArrayList<IndexErrorDetail>();
                pendingRecords = new ArrayList<Map<String, Object>>();
                // The item id is used as an index into records, so items must line up with the
                // submitted list. A 404 on delete means no record had that key.
                for (BulkItemResponse response : bulkResponse.getItems())
                {
                    if(response.getStatus() == 404)
                    {
                        // For example, primary key "id" with value 7 gives "Record with key {id=7}
                        // not found."
                        String errorMessage = "Record with key {" + this.primaryKeyField + "=" + records.get(response.getItemId()).get(this.primaryKeyField) + "} not found.";
                        
                        log.error(errorMessage);
                        IndexErrorDetail errorDetail = new IndexErrorDetail(errorMessage, records.get(response.getItemId()));
                        keyNotFoundErrorsDuringDelete.add(errorDetail);
                    }
                    else if (response.isFailed())
                    {
                        // The other records are deleted already and would be not found on a retry.
                        pendingRecords.add(records.get(response.getItemId()));
                    }
                }
            }
            if (bulkResponse.hasFailures())
            {
                log.error("There were failures in Batch commit : \n");

                for (BulkItemResponse response : bulkResponse.getItems())
                {
                    // A shard-not-active timeout aborts the whole batch at once. Because this
                    // throw is inside the try, the catch below still resubmits it.
                    if (response.getFailureMessage().contains(
                            "Primary shard is not active or isn't assigned is a known node. Timeout"))
                    {
                        throw new IndexerException(
                                "The operation could not be completed successfully. Please resolve this before trying again.");
                    }
                    else
                    {
                        log.error(response.getFailureMessage());
                        if (response.isFailed())
                        {
                            if (mode == IndexWriteMode.UPDATE_OR_APPEND)
                            {
                                // Failed items in UPDATE_OR_APPEND mode get a per-document upsert
                                // instead of being reported straight away.
                                reIndexDocWithCommit(response.getId(), records.get(response.getItemId()));
                            }
                            else if (mode == IndexWriteMode.DELETE)
                            {

                                indexCommitException_batch.addErrorDetail(new IndexErrorDetail(response.getFailureMessage(), records.get(response
                                        .getItemId())));
                            }
                            else
                            {

                                indexCommitException_batch.addErrorDetail(new IndexErrorDetail(response.getFailureMessage(), records.get(response
                                        .getItemId())));
                            }
                        }

                    }
                }

                // This throw is also caught below and triggers a resubmit; the last attempt's
                // exception is rethrown once retries run out. Records that the upsert wrote are
                // no failure.
                if (!indexCommitException_batch.getErrorDetails().isEmpty())
                {
                    throw indexCommitException_batch;
                }
                retryCount = 0;
            }
            else
            {
                retryCount = 0;
            }
        }
        catch (Exception ex)
        {

            // retryCount is an instance field shared across recursive calls. With a limit of 3,
            // counts 0 to 2 retry and 3 rethrows, giving four attempts in all. It is reset on
            // success and when giving up.
            if (retryCount++ >= IndexConfigurationManagerImpl.maxESExceptionRetryCount)
            {
                retryCount = 0;
                throw ex;
            }
            else
            {
                log.warn("Exception during bulk operation.....retrying");
                try
                {
                    Thread.sleep(IndexConfigurationManagerImpl.maxESExceptionRetryInterval);
                }
                catch (InterruptedException e)
                {
                    // An interrupt during the wait ends retrying with an unchecked exception.
                    throw new RuntimeException(e);
                }
                // After this recursive call returns, execution continues to the key-not-found
                // check below with this frame's own list.
                commitDocuments(pendingRecords, primaryKey, mode);
            }

        }
        // Missing delete keys are reported only after the bulk call has been handled, as one
        // exception that lists each missing record.
        if(null != keyNotFoundErrorsDuringDelete && !keyNotFoundErrorsDuringDelete.isEmpty())
        {
            IndexerDeleteException indexerDeleteException = new IndexerDeleteException("[Delete Index operation] Exception while deleting index '" + this.indexName + "': Record with given key not found.");
            
            indexerDeleteException.setErrorDetails(keyNotFoundErrorsDuringDelete);

            throw indexerDeleteException;
        }

    }
}
