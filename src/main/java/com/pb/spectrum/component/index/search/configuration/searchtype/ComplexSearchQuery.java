package com.pb.spectrum.component.index.search.configuration.searchtype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Complex Search query which wraps up multiple queries with a given operator.
 *
 */
@XmlRootElement
@XmlType(name = "ComplexSearchQuery")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComplexSearchQuery extends AbstractSearchQuery {

    /**
     * Each element is written under its concrete class's root element name, inside a wrapper
     * element. A query type left out of this list cannot be read back. ComplexSearchQuery is
     * listed so queries can nest.
     */
    @XmlElementWrapper
    @XmlElementRefs({
            @XmlElementRef(type = AbstractSimpleSearchQuery.class),
            @XmlElementRef(type = ExactMatchSearchQuery.class),
            @XmlElementRef(type = FuzzySearchQuery.class),
            @XmlElementRef(type = ProximitySearchQuery.class),
            @XmlElementRef(type = RangeSearchQuery.class),
            @XmlElementRef(type = SingleWildcardSearchQuery.class),
            @XmlElementRef(type = ComplexSearchQuery.class),
            @XmlElementRef(type = MultipleWildCardSearchQuery.class),
            @XmlElementRef(type = StartsWithSearchQuery.class),
            @XmlElementRef(type = ContainsAllSearchQuery.class),
            @XmlElementRef(type = ContainsAnySearchQuery.class),
            @XmlElementRef(type = ContainsNoneSearchQuery.class),
            @XmlElementRef(type = NumericSearchQuery.class),
            @XmlElementRef(type = SimpleSearchQuery.class)
    })
    private List<AbstractSearchQuery> searchQueries = new ArrayList<>();

    /**
     * The operator is kept as given. It is not checked here.
     */
    private String operator;

    /**
     * The SearchQueries of the ComplexSearchQuery implementation.<br/>
     * This list contains the QueryObjects, which belongs to this ComplexSearchQuery
     *
     */
    public List<AbstractSearchQuery> getSearchQueries() {
        // Returns the live list, so changes the caller makes to it change this query and its
        // hashCode.
        return searchQueries;
    }

    /**
     * Sets the SearchQueries for the ComplexSearchQuery.
     *
     * @param searchQueries
     *      The List of AbstractSearchQueries to set.
     */
    public void setSearchQueries(List<AbstractSearchQuery> searchQueries) {
        // Stores the given list itself, not a copy.
        this.searchQueries = searchQueries;
    }

    /**
     * Query Operator which is used by the ComplexSearchQuery implementation.
     *
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Sets the boolean Operator for the SearchQuery.
     *
     * @param operator
     *      The boolean operator.
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComplexSearchQuery)) return false;
        // The superclass compares queryName.
        if (!super.equals(o)) return false;

        ComplexSearchQuery that = (ComplexSearchQuery) o;

        // List.equals depends on order, so the same sub-queries in a different order are not
        // equal.
        if (getSearchQueries() != null ? !getSearchQueries().equals(that.getSearchQueries()) : that.getSearchQueries() != null)
            return false;
        return getOperator() != null ? getOperator().equals(that.getOperator()) : that.getOperator() == null;

    }

    @Override
    public int hashCode() {
        // Starting from super.hashCode folds queryName in, matching equals.
        int result = super.hashCode();
        result = 31 * result + (getSearchQueries() != null ? getSearchQueries().hashCode() : 0);
        result = 31 * result + (getOperator() != null ? getOperator().hashCode() : 0);
        return result;
    }
}
