/*
 * Marks a simple search query as the "StartsWith" kind; its settings, and equality on them, come
 * from the parent class.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration for building a Starts With Query.
 *
 */
@XmlRootElement
@XmlType(name = "StartsWithSearchQuery")
public class StartsWithSearchQuery extends AbstractSimpleSearchQuery {

    public static final String QUERY_TYPE = "StartsWith";

    @Override
    public String getQueryType() {
        return QUERY_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // The type check keeps a query of another simple kind with the same settings from
        // comparing equal.
        return o instanceof StartsWithSearchQuery && super.equals(o);
    }
}
