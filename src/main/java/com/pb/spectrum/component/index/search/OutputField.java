/*
 * Pairs a stored field with a stage field for search output, bound to XML as an OutputField root
 * element through its getters and setters.
 */
package com.pb.spectrum.component.index.search;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "OutputField")
public class OutputField {

    private SearchField storedField;

    private SearchField stageField;

    public SearchField getStoredField() {
        return storedField;
    }

    public void setStoredField(SearchField storedField) {
        this.storedField = storedField;
    }

    public SearchField getStageField() {
        return stageField;
    }

    public void setStageField(SearchField stageField) {
        this.stageField = stageField;
    }

    /**
     * Equal when each of the two fields is equal or null on both sides; hashCode combines the same
     * two fields with the 31 multiplier, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OutputField)) return false;

        OutputField that = (OutputField) o;

        if (getStoredField() != null ? !getStoredField().equals(that.getStoredField()) : that.getStoredField() != null)
            return false;
        return getStageField() != null ? getStageField().equals(that.getStageField()) : that.getStageField() == null;

    }

    @Override
    public int hashCode() {
        int result = getStoredField() != null ? getStoredField().hashCode() : 0;
        result = 31 * result + (getStageField() != null ? getStageField().hashCode() : 0);
        return result;
    }
}
