package com.pb.spectrum.component.index.es.server;

/**
 * Search engine settings, read from system properties.
 */
public class ElasticSearchConfig {

    /**
     * True when new indexes are legacy Lucene ones (index.provider.default).
     */
    public static boolean isIndexProviderDefault() {
        return Boolean.getBoolean("index.provider.default");
    }

    public static int getNumberOfShards() {
        return Integer.getInteger("index.number_of_shards", 1);
    }

    public static int getNumberOfReplicas() {
        return Integer.getInteger("index.number_of_replicas", 0);
    }
}
