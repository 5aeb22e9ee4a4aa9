/*
 * Configures a search that matches records containing any of the terms; the query type name is
 * "ContainsAny" and the other settings come from AbstractSimpleSearchQuery.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Query matching any of the terms.
 *
 */
@XmlRootElement
@XmlType(name = "ContainsAnySearchQuery")
public class ContainsAnySearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "ContainsAny";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same subclass, so a ContainsAll query with identical settings is never
        // equal; super.equals compares the shared settings.
        return o instanceof ContainsAnySearchQuery && super.equals(o);
    }
}
