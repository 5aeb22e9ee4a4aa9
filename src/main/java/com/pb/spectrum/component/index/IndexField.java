/*
 * Holds the settings of one index field as a plain bean that JAXB binds field by field and Java
 * serialization can copy. Its equals and hashCode use all six fields, so two fields with the same
 * settings count as the same in sets and maps.
 */
package com.pb.spectrum.component.index;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One field of an index: its stage field name, the name it is indexed under, whether it is
 * analyzed (searchable) and stored, its type and its analyzer.
 */
@XmlType(name = "IndexField")
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String indexFieldName;
    private boolean analyzed;
    private boolean stored;
    /**
     * Defaults to STRING only through the no-argument constructor; the full constructor stores
     * whatever type it is given, null included.
     */
    private IndexFieldType type = IndexFieldType.STRING;
    /**
     * Analyzer name for this field; LuceneIndexBuilderHelper uses the configuration's analyzer
     * instead when this is blank.
     */
    private String fieldanalyzer;

    /**
     * JAXB needs this constructor to create an instance before it fills in the fields.
     */
    public IndexField() {
    }

    public IndexField(String name, String indexFieldName, boolean analyzed, boolean stored, IndexFieldType type,
                      String fieldanalyzer) {
        this.name = name;
        this.indexFieldName = indexFieldName;
        this.analyzed = analyzed;
        this.stored = stored;
        this.type = type;
        this.fieldanalyzer = fieldanalyzer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndexFieldName() {
        return indexFieldName;
    }

    public void setIndexFieldName(String indexFieldName) {
        this.indexFieldName = indexFieldName;
    }

    public boolean isAnalyzed() {
        return analyzed;
    }

    public void setAnalyzed(boolean analyzed) {
        this.analyzed = analyzed;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public IndexFieldType getType() {
        return type;
    }

    public void setType(IndexFieldType type) {
        this.type = type;
    }

    public String getFieldanalyzer() {
        return fieldanalyzer;
    }

    public void setFieldanalyzer(String fieldanalyzer) {
        this.fieldanalyzer = fieldanalyzer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndexField)) return false;
        IndexField that = (IndexField) o;
        // type is compared with == because enum constants are single instances; the other objects
        // go through Objects.equals, so two null names still match.
        return analyzed == that.analyzed && stored == that.stored && Objects.equals(name, that.name)
                && Objects.equals(indexFieldName, that.indexFieldName) && type == that.type
                && Objects.equals(fieldanalyzer, that.fieldanalyzer);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal fields always get equal hash
        // codes.
        return Objects.hash(name, indexFieldName, analyzed, stored, type, fieldanalyzer);
    }
}
