/*
 * Configures a numeric search; the query type name is "Numeric" and the other settings come from
 * AbstractSimpleSearchQuery.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Numeric Query.
 *
 */
@XmlRootElement
@XmlType(name = "NumericSearchQuery")
public class NumericSearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "Numeric";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same subclass, so a query of another type with identical settings is never
        // equal; super.equals compares the shared settings.
        return o instanceof NumericSearchQuery && super.equals(o);
    }
}
