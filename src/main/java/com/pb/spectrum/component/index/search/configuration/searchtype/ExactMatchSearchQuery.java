/*
 * Configures an exact match search; the query type name is "ExactMatch" and the other settings
 * come from AbstractSimpleSearchQuery.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building an Exact Match Query.
 *
 */
@XmlRootElement
@XmlType(name = "ExactMatchSearchQuery")
public class ExactMatchSearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "ExactMatch";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same subclass, so a query of another type with matching settings is never
        // equal; super.equals compares the shared settings.
        return o instanceof ExactMatchSearchQuery && super.equals(o);
    }
}
