/*
 * Holds the settings for building one index: name, fields, analyzer, directory, write mode,
 * batching and backup options. It is a Serializable bean, mapped to XML field by field, with
 * indexName as its persistence id. Instances come from the constructors or a copy, then are
 * compared in three tiers. equals covers most identity settings.
 * isEqualsWithoutComparingIndexFields covers only directory, name and persistence model. Two
 * field-list checks build on that second test to decide whether another configuration's fields are
 * a subset of, or match, this one's.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "IndexBuilderConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexBuilderConfiguration implements Serializable {

    /**
     * Marked as the persistence id; every comparison method below requires it to match, with null
     * matching only null.
     */
    @Id
    protected String indexName;
    @XmlElementWrapper
    @Property
    protected List<IndexField> indexFields;
    @Property
    protected String analyzerName = "Standard";
    @Property
    protected int persistenceModel = 1;
    @Property
    @XmlTransient
    protected String indexDirPath = LuceneConstants.defaultIndexDir;
    @Property
    protected boolean isUpdate = false;

    @Property
    protected String primaryKey = null;

    @Property
    protected boolean updateBlankFields = false;

    /**
     * Defaults to 1024*1024*1024 = 1073741824 bytes; the copy constructor puts this default back
     * for any value below 1.
     */
    @Property
    private int diskChunkSize = 1024 * 1024 * 1024; //Set to  1GB

    @Property
    private boolean isBatchCommit = false;

    /**
     * Defaults to 100000; the copy constructor substitutes that for values below 1.
     */
    @Property
    private int batchSize = 100000; //Default Size

    @Property
    protected IndexWriteMode indexWriteMode = IndexWriteMode.OVERWRITE;

    /**
     * Also excluded from XML; read and written through isBackupFlag and setBackupFlag, not
     * accessors named after the field.
     */
    @Property
    @XmlTransient
    private boolean isBackupEnable = false;

    @Property
    private String indexBackupDirPath;

    public boolean isBackupFlag() {
        return isBackupEnable;
    }

    public void setBackupFlag(boolean backupFlag) {
        this.isBackupEnable = backupFlag;
    }

    public String getIndexBackupDirPath() {
        return indexBackupDirPath;
    }

    public void setIndexBackupDirPath(String indexBackupDirPath) {
        this.indexBackupDirPath = indexBackupDirPath;
    }

    public IndexBuilderConfiguration() {

    }

    /**
     * Sets only the six given settings, and the rest keep their field defaults. A null, empty or
     * whitespace-only indexDirPath, such as "  " (trimmed length 0), leaves the default directory
     * in place instead of storing the blank value.
     */
    public IndexBuilderConfiguration(String indexName, List<IndexField> indexFields, String analyzerName, int persistenceModel, String indexDirPath,
                                     IndexWriteMode indexWriteMode) {
        super();
        this.indexName = indexName;
        this.indexFields = indexFields;
        this.analyzerName = analyzerName;
        this.persistenceModel = persistenceModel;
        this.indexWriteMode = indexWriteMode;
        if (indexDirPath != null && indexDirPath.trim().length() > 0) {
            this.indexDirPath = indexDirPath;
        }
    }

    /**
     * Delegates to the six-argument constructor, so the same blank-directory rule applies, then
     * adds the primary key.
     */
    public IndexBuilderConfiguration(String indexName, List<IndexField> indexFields, String analyzerName, int persistenceModel, String indexDirPath,
                                     IndexWriteMode indexWriteMode, String primaryKey) {
        this(indexName, indexFields, analyzerName, persistenceModel, indexDirPath, indexWriteMode);
        this.primaryKey = primaryKey;
    }


    /**
     * Copy constructor. indexFields is the same list reference, not a copy. A batchSize or
     * diskChunkSize below 1 is replaced by its default (100000 and 1GB).
     */
    public IndexBuilderConfiguration(IndexBuilderConfiguration config) {
        this.indexName = config.getIndexName();
        this.indexFields = config.getIndexFields();
        this.analyzerName = config.getAnalyzerName();
        this.persistenceModel = config.getPersistenceModel();
        this.isUpdate = config.isUpdate();
        this.indexDirPath = config.getIndexDirPath();
        this.indexBackupDirPath = config.getIndexBackupDirPath();
        this.isBackupEnable = config.isBackupFlag();
        this.indexWriteMode = config.getIndexWriteMode();
        this.primaryKey = config.getPrimaryKey();
        this.updateBlankFields = config.isUpdateBlankFields();
        this.isBatchCommit = config.isBatchCommit();
        this.batchSize = config.getBatchSize() < 1 ? 100000 : config.getBatchSize();
        this.diskChunkSize = config.getDiskChunkSize() < 1 ? 1024 * 1024 * 1024 : config.getDiskChunkSize();
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<IndexField> getIndexFields() {
        return indexFields;
    }

    public void setIndexFields(List<IndexField> indexFields) {
        this.indexFields = indexFields;
    }

    /**
     * Builds a new list of names in the same order as indexFields; indexFields must be non-null,
     * and an empty list gives an empty result.
     */
    public List<String> getIndexFieldNames() {
        List<String> indexFieldNames = new ArrayList<String>();
        for (IndexField indexField : indexFields) {
            indexFieldNames.add(indexField.getIndexFieldName());
        }
        return indexFieldNames;
    }

    public String getAnalyzerName() {
        return analyzerName;
    }

    public void setAnalyzerName(String analyzerName) {
        this.analyzerName = analyzerName;
    }

    public int getPersistenceModel() {
        return persistenceModel;
    }

    public void setPersistenceModel(int persistenceModel) {
        this.persistenceModel = persistenceModel;
    }

    public String getIndexDirPath() {
        return indexDirPath;
    }

    public void setIndexDirPath(String indexDirPath) {
        this.indexDirPath = indexDirPath;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public IndexWriteMode getIndexWriteMode() {
        return indexWriteMode;
    }

    public void setIndexWriteMode(IndexWriteMode indexWriteMode) {
        this.indexWriteMode = indexWriteMode;
    }

    public boolean isUpdateBlankFields() {
        return updateBlankFields;
    }

    public void setUpdateBlankFields(boolean updateBlankFields) {
        this.updateBlankFields = updateBlankFields;
    }

    public int getDiskChunkSize() {
        return diskChunkSize;
    }

    public void setDiskChunkSize(int diskChunkSize) {
        this.diskChunkSize = diskChunkSize;
    }

    public boolean isBatchCommit() {
        return isBatchCommit;
    }

    public void setBatchCommit(boolean isBatchCommit) {
        this.isBatchCommit = isBatchCommit;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Hashes only directory path, fields, name and persistence model, all of which equals also
     * compares, so objects that are equal always get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((indexDirPath == null) ? 0 : indexDirPath.hashCode());
        result = prime * result + ((indexFields == null) ? 0 : indexFields.hashCode());
        result = prime * result + ((indexName == null) ? 0 : indexName.hashCode());
        result = prime * result + persistenceModel;
        return result;
    }

    /**
     * Compares analyzer, directory path, name, write mode (by reference), persistence model and
     * the field lists. The field lists use List.equals, so their order matters. Batching, backup,
     * update and primary-key settings are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndexBuilderConfiguration other = (IndexBuilderConfiguration) obj;
        if (analyzerName == null) {
            if (other.analyzerName != null)
                return false;
        } else if (!analyzerName.equals(other.analyzerName)) {
            return false;
        }
        if (indexDirPath == null) {
            if (other.indexDirPath != null)
                return false;
        } else if (!indexDirPath.equals(other.indexDirPath)) {
            return false;
        }
        if (indexName == null) {
            if (other.indexName != null)
                return false;
        } else if (!indexName.equals(other.indexName)) {
            return false;
        }
        if (indexWriteMode != other.indexWriteMode) {
            return false;
        }
        if (persistenceModel != other.persistenceModel) {
            return false;
        }
        if (indexFields == null) {
            if (other.indexFields != null)
                return false;

        }
        else {
            if (!indexFields.equals(other.indexFields)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looser match used by the two field-list checks: only directory path, name and persistence
     * model must agree, nulls matching nulls. A different analyzer or write mode still passes, and
     * a null argument gives false.
     */
    public boolean isEqualsWithoutComparingIndexFields(IndexBuilderConfiguration other) {
        if (other == null)
            return false;
        if (indexDirPath == null) {
            if (other.indexDirPath != null)
                return false;
        } else if (!indexDirPath.equals(other.indexDirPath)) {
            return false;
        }
        if (indexName == null) {
            if (other.indexName != null)
                return false;
        } else if (!indexName.equals(other.indexName)) {
            return false;
        }
        if (persistenceModel != other.persistenceModel) {
            return false;
        }
        return true;
    }

    /**
     * True when the argument matches on directory, name and persistence model, and each of its
     * fields that is analyzed or stored is in this list. Example: this has [a, b, c] and the other
     * has [a, x], where x is neither analyzed nor stored. x is dropped, leaving [a]; its size 1 ≤
     * 3 and it is contained, so the result is true. A null or empty argument list gives false, and
     * this indexFields must be non-null.
     */
    public boolean containsSubsetOfIndexFields(IndexBuilderConfiguration configuration) {
        if (!isEqualsWithoutComparingIndexFields(configuration)) {
            return false;
        }
        List<IndexField> otherIndexFields = configuration.getIndexFields();
        if (otherIndexFields == null || otherIndexFields.size() == 0) {
            return false;
        }
        // Works on a copy, so the argument's own list keeps its fields.
        otherIndexFields = new ArrayList<IndexField>(otherIndexFields);
        removeNonIndexedAndNonStoredFields(otherIndexFields);
        // Quick reject before containsAll: a filtered list longer than this one is treated as not
        // a subset.
        if (otherIndexFields.size() > indexFields.size()) {
            return false;
        }
        if (!indexFields.containsAll(otherIndexFields)) {
            return false;
        }
        return true;
    }

    //check the two objects are truly identical or not
    public boolean isConfigurationIdentical(IndexBuilderConfiguration configuration) {
        // Requires the same directory, name and persistence model, plus a non-empty argument list
        // no longer than this one, plus containment both ways, with no fields filtered out. Order
        // is ignored. Example: this [a, a, b] against other [a, b] passes, since 2 ≤ 3 and each
        // list contains the other. This [a, b] against other [a, b, b] fails, since 3 > 2.
        if (!isEqualsWithoutComparingIndexFields(configuration)) {
            return false;
        }
        List<IndexField> otherIndexFields = configuration.getIndexFields();
        if (otherIndexFields == null || otherIndexFields.size() == 0) {
            return false;
        }
        if (otherIndexFields.size() > indexFields.size()) {
            return false;
        }
        if (!indexFields.containsAll(otherIndexFields)) {
            return false;
        }
        // Reverse containment: without it, other [a] would match this [a, b].
        if (!otherIndexFields.containsAll(indexFields)) {
            return false;
        }
        return true;
    }

    /**
     * Collects matches first and removes them afterwards, because removing from the list inside
     * the for-each loop would throw ConcurrentModificationException. removeAll matches elements by
     * IndexField.equals.
     */
    private void removeNonIndexedAndNonStoredFields(List<IndexField> otherIndexFields) {
        List<IndexField> removeList = new ArrayList<IndexField>();
        for (IndexField indexField : otherIndexFields) {
            if (!indexField.isAnalyzed() && !indexField.isStored()) {
                removeList.add(indexField);
            }
        }
        otherIndexFields.removeAll(removeList);
    }
}
