package com.pb.spectrum.component.index.search;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A field of a search, by name. Two fields with the same name, or both unnamed, are equal.
 */
@XmlRootElement
@XmlType(name = "SearchField")
public class SearchField {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchField)) return false;

        SearchField that = (SearchField) o;

        return getName() != null ? getName().equals(that.getName()) : that.getName() == null;
    }

    @Override
    public int hashCode() {
        return getName() != null ? getName().hashCode() : 0;
    }
}
