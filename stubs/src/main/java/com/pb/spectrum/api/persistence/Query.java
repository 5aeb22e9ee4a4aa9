/* Stand-in for the host platform's entity query; closing it releases nothing here. */
package com.pb.spectrum.api.persistence;

public interface Query<T> extends AutoCloseable {

    ResultSet<T> execute();

    @Override
    default void close() {
    }
}
