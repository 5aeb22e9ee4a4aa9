/* Stand-in for the host platform's CSV line formatter: each call gives one line without its line end. */
package com.pb.spectrum.iosdk.datasource.stream.formatter;

import java.util.List;
import java.util.StringJoiner;

public class CSVFormatter {

    private final String delimiter;
    private final String qualifier;
    private final boolean[] useQualifiers;

    /** The last argument (empty in every caller) is not used. */
    public CSVFormatter(Character delimiter, Character qualifier, boolean[] useQualifiers, List<?> unused) {
        this.delimiter = delimiter.toString();
        this.qualifier = qualifier.toString();
        this.useQualifiers = useQualifiers;
    }

    /** Headers get the same qualifier flags as the values, by position. */
    public String formatHeaders(List<String> headers) {
        return format(headers);
    }

    /** Values joined by the delimiter; a flagged value is qualified with inner qualifiers doubled; null is empty. */
    public String format(List<String> values) {
        StringJoiner line = new StringJoiner(delimiter);
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            if (value == null) {
                line.add("");
            } else if (useQualifiers[i]) {
                line.add(qualifier + value.replace(qualifier, qualifier + qualifier) + qualifier);
            } else {
                line.add(value);
            }
        }
        return line.toString();
    }
}
