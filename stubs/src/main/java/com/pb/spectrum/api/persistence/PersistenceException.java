/* Stand-in for the host platform's persistence failure (unchecked). */
package com.pb.spectrum.api.persistence;

public class PersistenceException extends RuntimeException {

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
