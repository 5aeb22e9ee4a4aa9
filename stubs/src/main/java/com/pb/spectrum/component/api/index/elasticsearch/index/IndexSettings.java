/* Stand-in for the host platform's search-engine client: the settings an index is created with. */
package com.pb.spectrum.component.api.index.elasticsearch.index;

/**
 * Number of shards and replicas of an index.
 */
public class IndexSettings {

    private final Integer numberOfShards;
    private final Integer numberOfReplicas;

    public IndexSettings(Integer numberOfShards, Integer numberOfReplicas) {
        this.numberOfShards = numberOfShards;
        this.numberOfReplicas = numberOfReplicas;
    }

    public Integer getNumberOfShards() {
        return numberOfShards;
    }

    public Integer getNumberOfReplicas() {
        return numberOfReplicas;
    }
}
