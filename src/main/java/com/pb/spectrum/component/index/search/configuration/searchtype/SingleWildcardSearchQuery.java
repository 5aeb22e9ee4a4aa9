/*
 * Configures a search whose terms use a wildcard standing for one character; the query type name
 * is "SingleWildcard" and the other settings come from AbstractSimpleSearchQuery.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Query with a single character wildcard.
 *
 */
@XmlRootElement
@XmlType(name = "SingleWildcardSearchQuery")
public class SingleWildcardSearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "SingleWildcard";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same subclass, so a MultipleWildCard query with identical settings is never
        // equal; super.equals compares the shared settings.
        return o instanceof SingleWildcardSearchQuery && super.equals(o);
    }
}
