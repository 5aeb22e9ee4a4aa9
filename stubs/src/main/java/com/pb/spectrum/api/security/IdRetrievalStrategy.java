/* Stand-in for the host platform's way of reading a controlled entity's id from an object. */
package com.pb.spectrum.api.security;

public interface IdRetrievalStrategy {

    String getId(Object entity);
}
