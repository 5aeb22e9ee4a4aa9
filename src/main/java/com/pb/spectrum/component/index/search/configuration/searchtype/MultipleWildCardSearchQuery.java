/*
 * Configures a search whose terms use a wildcard standing for several characters; the query type
 * name is "MultipleWildCard" and the other settings come from AbstractSimpleSearchQuery.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Query with a multiple character wildcard.
 *
 */
@XmlRootElement
@XmlType(name = "MultipleWildCardSearchQuery")
public class MultipleWildCardSearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "MultipleWildCard";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same subclass, so a SingleWildcard query with identical settings is never
        // equal; super.equals compares the shared settings.
        return o instanceof MultipleWildCardSearchQuery && super.equals(o);
    }
}
