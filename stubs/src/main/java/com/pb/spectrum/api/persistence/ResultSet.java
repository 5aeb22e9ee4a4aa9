/* Stand-in for the host platform's query result. */
package com.pb.spectrum.api.persistence;

import java.util.List;

public interface ResultSet<T> {

    /** The rows as a mutable list of copies. */
    List<T> asList();
}
