/* Stand-in for the host platform's refusal of a permission (unchecked). */
package com.pb.spectrum.api.security;

public class ProductSecurityAccessDeniedException extends RuntimeException {

    public ProductSecurityAccessDeniedException(String message) {
        super(message);
    }
}
