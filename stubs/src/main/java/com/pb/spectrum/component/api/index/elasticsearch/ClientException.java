/* Stand-in for the host platform's search-engine client failure: an unchecked exception saying what failed. */
package com.pb.spectrum.component.api.index.elasticsearch;

/**
 * A failed call of the search-engine client.
 */
public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }
}
