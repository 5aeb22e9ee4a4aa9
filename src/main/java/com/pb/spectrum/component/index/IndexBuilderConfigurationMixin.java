/*
 * Declares the same fields, types and defaults as IndexBuilderConfiguration, each marked
 * @JsonProperty, under the JSON type name indexBuilderConfiguration; being abstract, it is never
 * instantiated itself.
 */
package com.pb.spectrum.component.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;

import java.util.List;

@JsonTypeName("indexBuilderConfiguration")
public abstract class IndexBuilderConfigurationMixin {

    @JsonProperty
    protected String indexName;
    @JsonProperty
    protected List<IndexField> indexFields;
    @JsonProperty
    protected String analyzerName = "Standard";
    @JsonProperty
    protected int persistenceModel = 1;
    @JsonProperty
    protected String indexDirPath = LuceneConstants.defaultIndexDir;
    @JsonProperty
    protected boolean isUpdate = false;
    @JsonProperty
    protected String primaryKey = null;
    @JsonProperty
    protected boolean updateBlankFields = false;
    @JsonProperty
    private int diskChunkSize = 1024 * 1024 * 1024; //Set to  1GB
    @JsonProperty
    private boolean isBatchCommit = false;
    @JsonProperty
    private int batchSize = 100000; //Default Size
    @JsonProperty
    protected IndexWriteMode indexWriteMode = IndexWriteMode.OVERWRITE;
    @JsonProperty
    private boolean isBackupEnable = false;
    @JsonProperty
    private String indexBackupDirPath;
}
