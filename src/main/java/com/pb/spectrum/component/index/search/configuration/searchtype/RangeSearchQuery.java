package com.pb.spectrum.component.index.search.configuration.searchtype;

import com.pb.spectrum.component.index.search.SearchField;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple Query Configuration for a Range query on two values.
 *
 */
@XmlRootElement
@XmlType(name = "RangeSearchQuery")
public class RangeSearchQuery extends AbstractSimpleSearchQuery {

    /**
     * This hides the parent constant. The getQueryType override is what makes "Range" visible.
     */
    public static final String QUERY_TYPE = "Range";

    /**
     * Together with the inherited firstSearchField, this makes up the two values of the range. It
     * is null until set.
     */
    private SearchField toField;

    /**
     * The ToSearchField for the RangeSearchQuery.
     *
     */
    public SearchField getToField() {
        return toField;
    }

    /**
     * Set the to search Field of the Range.
     *
     * @param toField
     *      The ToField for the Rangequery.
     */
    public void setToField(SearchField toField) {
        this.toField = toField;
    }

    /**
     * Gets the constant query type string, which indicates that
     * this Query is a RangeQuery.
     *
     */
    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RangeSearchQuery)) return false;
        if (!super.equals(o)) return false;

        RangeSearchQuery that = (RangeSearchQuery) o;

        // A null toField equals only another null toField.
        return getToField() != null ? getToField().equals(that.getToField()) : that.getToField() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getToField() != null ? getToField().hashCode() : 0);
        return result;
    }
}
