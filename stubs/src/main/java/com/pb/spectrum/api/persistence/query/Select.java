/* Stand-in for the host platform's select statement: all stored entities of one type. */
package com.pb.spectrum.api.persistence.query;

public class Select {

    private final Class<?> entityType;

    public Select(Class<?> entityType) {
        this.entityType = entityType;
    }

    public Class<?> getEntityType() {
        return entityType;
    }
}
