package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Fuzzy Query with a maximum number of edits.
 *
 */
@XmlRootElement
@XmlType(name = "FuzzySearchQuery")
public class FuzzySearchQuery extends AbstractSimpleSearchQuery {

    /**
     * This hides the parent constant. getQueryType below is overridden so that "Fuzzy" is actually
     * reported.
     */
    public static final String QUERY_TYPE = "Fuzzy";

    /**
     * Defaults to 2 when not configured. The setter accepts any int without a range check.
     */
    private int maxEdits = 2;

    /**
     * Returns the maximum number of edits for the Fuzzy Query.
     *
     */
    public int getMaxEdits() {
        return maxEdits;
    }

    /**
     * Sets the maximum number of edits for the fuzzy query.
     *
     * @param maxEdits The maximum number of edits, for the FuzzyQuery.
     */
    public void setMaxEdits(int maxEdits) {
        this.maxEdits = maxEdits;
    }

    /**
     * Returns the String representation of the FuzzySearchQueryType.
     *
     */
    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FuzzySearchQuery)) return false;
        // The superclass compares boost, ignoreBlanks, indexFieldName and firstSearchField before
        // maxEdits is checked.
        if (!super.equals(o)) return false;

        FuzzySearchQuery that = (FuzzySearchQuery) o;

        return getMaxEdits() == that.getMaxEdits();

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // maxEdits is added directly. For example, a parent hash of 10 with maxEdits 2 gives 31 *
        // 10 + 2 = 312.
        result = 31 * result + getMaxEdits();
        return result;
    }
}
