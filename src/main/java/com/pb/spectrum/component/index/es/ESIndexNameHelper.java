package com.pb.spectrum.component.index.es;

/**
 * Maps index names to the physical (lower case) names of the search engine's indexes.
 */
public class ESIndexNameHelper {

    public static String getPhysicalNameFromIndexName(String indexName) {
        return indexName.toLowerCase();
    }

    public static String getIndexNameFromPhysicalName(String physicalName) {
        return physicalName;
    }
}
