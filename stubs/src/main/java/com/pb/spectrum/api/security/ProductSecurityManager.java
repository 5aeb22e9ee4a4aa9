/* Stand-in for the host platform's permission service: every permission is granted except those named
   in the system property security.denied (e.g. security.denied=DELETE,CREATE), read at each check. */
package com.pb.spectrum.api.security;

import java.util.Collection;

public class ProductSecurityManager {

    /** Grants do not depend on the type or the entity, so there is nothing to record. */
    public void registerControlledEntityType(String type, ProductSecurityPermission[] permissions) {
    }

    public void createControlledEntity(String type, String id) {
    }

    public void deleteControlledEntity(String type, String id) {
    }

    public void checkPermission(String id, String type, ProductSecurityPermission permission) {
        if (isDenied(permission)) {
            throw new ProductSecurityAccessDeniedException(permission + " permission denied on " + type + " [" + id + "]");
        }
    }

    /** Removes in place the items whose permission is refused. */
    public void filterCollection(Collection<?> items, String type, ProductSecurityPermission permission, IdRetrievalStrategy strategy) {
        items.removeIf(item -> isDenied(permission));
    }

    private static boolean isDenied(ProductSecurityPermission permission) {
        for (String name : System.getProperty("security.denied", "").split(",")) {
            if (name.trim().equals(permission.name())) {
                return true;
            }
        }
        return false;
    }
}
