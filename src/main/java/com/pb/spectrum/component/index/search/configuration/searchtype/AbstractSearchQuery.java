package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The Abstract implementation for the various query types.
 */
@XmlRootElement
@XmlType(name = "AbstractSearchQuery")
public class AbstractSearchQuery {

    /**
     * Null until set. Two queries with null names compare equal.
     */
    private String queryName;

    /**
     * Returns the Name of the query.
     *
     */
    public String getQueryName() {
        return queryName;
    }

    /**
     * Sets the Query Name of the query.
     *
     * @param queryName
     *      The name of the query.
     */
    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses instanceof rather than a class check, so an instance of any subclass can
        // compare equal here on the name alone.
        if (!(o instanceof AbstractSearchQuery)) return false;

        AbstractSearchQuery that = (AbstractSearchQuery) o;

        return getQueryName() != null ? getQueryName().equals(that.getQueryName()) : that.getQueryName() == null;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which keeps this consistent with equals.
        return getQueryName() != null ? getQueryName().hashCode() : 0;
    }

}
