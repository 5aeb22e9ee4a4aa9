/*
 * Configures a search that matches records containing none of the terms; the query type name is
 * "ContainsNone" and the other settings come from AbstractSimpleSearchQuery.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Query matching none of the terms.
 *
 */
@XmlRootElement
@XmlType(name = "ContainsNoneSearchQuery")
public class ContainsNoneSearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "ContainsNone";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same subclass, so a query of another type with identical settings is not
        // equal; super.equals compares the shared settings.
        return o instanceof ContainsNoneSearchQuery && super.equals(o);
    }
}
