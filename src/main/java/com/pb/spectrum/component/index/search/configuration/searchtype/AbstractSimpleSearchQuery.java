package com.pb.spectrum.component.index.search.configuration.searchtype;

import com.pb.spectrum.component.index.search.SearchField;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the abstract implementation for Search Query types which need a IndexFieldName and a mapping to a SearchField
 * from the search Request.
 *
 */
@XmlRootElement
@XmlType(name = "AbstractSimpleSearchQuery")
public abstract class AbstractSimpleSearchQuery extends AbstractSearchQuery {

    /**
     * Subclasses declare their own QUERY_TYPE, which hides this one. Static fields are not
     * dispatched, so each subclass must also override getQueryType.
     */
    public static final String QUERY_TYPE = "Contains";
    /**
     * The default of 1.0 applies when no boost is configured.
     */
    private float boost = 1.0f;

    private String indexFieldName;
    private SearchField firstSearchField;
    /**
     * This default must match the defaultValue on setIgnoreBlanks. That way an instance built in
     * code and one unmarshalled without the element behave the same.
     */
    private boolean ignoreBlanks = true;

    /**
     * Boost value
     *
     */
    public float getBoost() {
        return boost;
    }

    /**
     * Allows increase or decrease the importance of a particular item within the query.
     *
     * @param boost
     *      The boost value used for the particular value in a query
     */
    public void setBoost(float boost) {
        this.boost = boost;
    }

    /**
     * The indexFieldName for the searchField configuration
     *
     */
    public String getIndexFieldName() {
        return indexFieldName;
    }

    /**
     * The indexFieldName for the search field configuration.
     *
     * @param indexFieldName
     *  The indexFieldName
     */
    public void setIndexFieldName(String indexFieldName) {
        this.indexFieldName = indexFieldName;
    }

    /**
     * First search field for the query.
     *
     */
    public SearchField getFirstSearchField() {
        return firstSearchField;
    }

    /**
     * The first search Field.
     *
     * @param firstSearchField
     *  The first Search Field.
     */
    public void setFirstSearchField(SearchField firstSearchField) {
        this.firstSearchField = firstSearchField;
    }

    /**
     * The Query Type.
     *
     */
    public String getQueryType() {
        // Returns this class's constant. It does not return the hidden constant of a subclass
        // unless that subclass overrides this method.
        return QUERY_TYPE;
    }

    /**
     * Whether to ignore blank and null input parameters for query search string.
     *
     */
    public boolean isIgnoreBlanks() {
        return ignoreBlanks;
    }

    /**
     * Boolean for specifying whether to ignore blank and null values for the query search string.
     *
     * @param ignoreBlanks
     *  Whether to ignore blanks and nulls.
     */
    @XmlElement(defaultValue = "true")
    public void setIgnoreBlanks(boolean ignoreBlanks) {
        this.ignoreBlanks = ignoreBlanks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractSimpleSearchQuery)) return false;

        AbstractSimpleSearchQuery that = (AbstractSimpleSearchQuery) o;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(that.getBoost(), getBoost()) != 0) return false;
        if (isIgnoreBlanks() != that.isIgnoreBlanks()) return false;
        if (getIndexFieldName() != null ? !getIndexFieldName().equals(that.getIndexFieldName()) : that.getIndexFieldName() != null)
            return false;
        return getFirstSearchField() != null ? getFirstSearchField().equals(that.getFirstSearchField()) : that.getFirstSearchField() == null;

    }

    @Override
    public int hashCode() {
        // -0.0f == +0.0f is true, so both zeros hash to 0. Values that Float.compare treats as
        // equal always share the same bits, so hashCode stays consistent with equals.
        int result = getBoost() != +0.0f ? Float.floatToIntBits(getBoost()) : 0;
        result = 31 * result + (getIndexFieldName() != null ? getIndexFieldName().hashCode() : 0);
        result = 31 * result + (getFirstSearchField() != null ? getFirstSearchField().hashCode() : 0);
        // The flag contributes 1 when true and 0 when false.
        result = 31 * result + (isIgnoreBlanks() ? 1 : 0);
        return result;
    }
}
