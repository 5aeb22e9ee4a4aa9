/*
 * Lists the types an index field can have, each tied to a lowercase name that is both its XML
 * value and what value() returns.
 */
package com.pb.spectrum.component.index;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of an index field; value() is the Elasticsearch type name.
 */
@XmlType(name = "IndexFieldType")
@XmlEnum
public enum IndexFieldType {

    @XmlEnumValue("string")
    STRING("string"),
    @XmlEnumValue("integer")
    INTEGER("integer"),
    @XmlEnumValue("long")
    LONG("long"),
    @XmlEnumValue("float")
    FLOAT("float"),
    @XmlEnumValue("double")
    DOUBLE("double"),
    @XmlEnumValue("date")
    DATE("date"),
    @XmlEnumValue("boolean")
    BOOLEAN("boolean");

    private final String value;

    IndexFieldType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is case-sensitive: "long" gives LONG, but "Long" or null matches nothing and throws
     * IllegalArgumentException.
     */
    public static IndexFieldType fromValue(String value) {
        for (IndexFieldType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
