package com.pb.spectrum.component.index.search.configuration.searchtype;

import com.pb.spectrum.component.index.search.SearchField;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for the Proximity Query.<br/>
 * This query is used, to identify queries which has a certain distance between to terms.
 *
 */
@XmlRootElement
@XmlType(name = "ProximitySearchQuery")
public class ProximitySearchQuery extends AbstractSimpleSearchQuery {

    /**
     * This hides the parent constant. getQueryType below must keep returning it.
     */
    public static final String QUERY_TYPE = "Proximity";

    /**
     * Paired with the inherited firstSearchField. It is null until set.
     */
    private SearchField secondSearchField;
    /**
     * Defaults to 0 as an int field. The setter does no range check, so negative values are stored
     * as given.
     */
    private int slop;

    /**
     * The SecondSearchField for the Proximity Query.
     *
     */
    public SearchField getSecondSearchField() {
        return secondSearchField;
    }

    /**
     * Second search field for the Proximity Query
     *
     * @param secondSearchField
     *      The mapping for the SecondSearch field.
     */
    public void setSecondSearchField(SearchField secondSearchField) {
        this.secondSearchField = secondSearchField;
    }

    /**
     * The distance of the words for the Proximitysearch.
     *
     */
    public int getSlop() {
        return slop;
    }

    /**
     * Sets the size of the distance between 2 values.
     *
     * @param slop
     *      The proximity value.
     */
    public void setSlop(int slop) {
        this.slop = slop;
    }

    /**
     * String representation of the ProximitySearchQueryType.
     *
     */
    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProximitySearchQuery)) return false;
        // The superclass compares the inherited fields, including firstSearchField.
        if (!super.equals(o)) return false;

        ProximitySearchQuery that = (ProximitySearchQuery) o;

        // The cheap int comparison runs before the field comparison.
        if (getSlop() != that.getSlop()) return false;
        return getSecondSearchField() != null ? getSecondSearchField().equals(that.getSecondSearchField()) : that.getSecondSearchField() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getSecondSearchField() != null ? getSecondSearchField().hashCode() : 0);
        // The slop is added directly after the second field's hash.
        result = 31 * result + getSlop();
        return result;
    }
}
