/* Stand-in for the host platform's search-engine client: the outcome of a bulk request. */
package com.pb.spectrum.component.api.index.elasticsearch;

import java.util.List;

/**
 * Outcome of a bulk request: one item a record, in the order of the records.
 */
public class BulkResponse {

    private final List<BulkItemResponse> items;

    public BulkResponse(List<BulkItemResponse> items) {
        this.items = items;
    }

    public List<BulkItemResponse> getItems() {
        return items;
    }

    public boolean hasFailures() {
        return items.stream().anyMatch(BulkItemResponse::isFailed);
    }
}
