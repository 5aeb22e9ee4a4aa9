package com.pb.spectrum.component.index.search.configuration.searchtype;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple Query Configuration.
 * <p/>
 * This Implementation allows to use several indexedFields and a specific Analyzer.
 *
 */
@XmlRootElement
@XmlType(name = "SimpleSearchQuery")
public class SimpleSearchQuery extends AbstractSimpleSearchQuery {

    /**
     * This hides the parent constant. The getQueryType override below is required for "Simple" to
     * be returned.
     */
    public static final String QUERY_TYPE = "Simple";

    /**
     * This is kept separately from the inherited indexFieldName and firstSearchField. Neither is
     * derived from the other here.
     */
    private String inputFieldName;
    /**
     * Held as a name only. Nothing here resolves or checks it.
     */
    private String analyzer;
    /**
     * Null by default, unlike the list in ComplexSearchQuery. Callers must handle a null result
     * from getIndexedFields.
     */
    private List<String> indexedFields;

    /**
     * The InputName for the SimpleSearchQuery.
     *
     */
    public String getInputFieldName() {
        return inputFieldName;
    }

    /**
     * Set the InputFieldName for the Query.
     *
     * @param inputFieldName
     *      The inputFieldName, for the Query.
     */
    public void setInputFieldName(String inputFieldName) {
        this.inputFieldName = inputFieldName;
    }

    /**
     * The List of IndexFieldNames for the SimpleSearchQuery.
     *
     */
    public List<String> getIndexedFields() {
        return indexedFields;
    }

    /**
     * Sets the List of IndexFields for the Query.
     *
     * @param indexedFields
     *      The List of indexFieldFields to set.
     */
    public void setIndexedFields(List<String> indexedFields) {
        // Stores the given list itself, not a copy.
        this.indexedFields = indexedFields;
    }

    /**
     * The Analyzer for the SimpleQuery.
     *
     */
    public String getAnalyzer() {
        return analyzer;
    }

    /**
     * Sets the analyzer string for the Query.
     *
     * @param analyzer
     *      The String representation, of the analyzer.
     */
    public void setAnalyzer(String analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * The type which identifies a SimpleQuery.
     *
     */
    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleSearchQuery)) return false;
        if (!super.equals(o)) return false;

        SimpleSearchQuery that = (SimpleSearchQuery) o;

        if (getInputFieldName() != null ? !getInputFieldName().equals(that.getInputFieldName()) : that.getInputFieldName() != null)
            return false;
        // Null-safe: two null analyzers compare equal.
        if (getAnalyzer() != null ? !getAnalyzer().equals(that.getAnalyzer()) : that.getAnalyzer() != null)
            return false;
        // List.equals depends on order, so the same field names in a different order are not
        // equal.
        return getIndexedFields() != null ? getIndexedFields().equals(that.getIndexedFields()) : that.getIndexedFields() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getInputFieldName() != null ? getInputFieldName().hashCode() : 0);
        result = 31 * result + (getAnalyzer() != null ? getAnalyzer().hashCode() : 0);
        // The list hash also depends on order, which keeps it consistent with equals.
        result = 31 * result + (getIndexedFields() != null ? getIndexedFields().hashCode() : 0);
        return result;
    }
}
