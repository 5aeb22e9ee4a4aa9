/*
 * Configures a search that matches records containing all of the terms; the query type name is
 * "ContainsAll" and the other settings come from AbstractSimpleSearchQuery.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Query matching all of the terms.
 *
 */
@XmlRootElement
@XmlType(name = "ContainsAllSearchQuery")
public class ContainsAllSearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "ContainsAll";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same subclass, so a query of another type with identical settings is never
        // equal; the shared settings are compared by the superclass.
        return o instanceof ContainsAllSearchQuery && super.equals(o);
    }
}
