/* Stand-in for the host platform's search-engine client: the outcome of one record of a bulk request. */
package com.pb.spectrum.component.api.index.elasticsearch;

/**
 * Outcome of one record of a bulk request: its position in the records, its document id, an HTTP-like
 * status and a failure message (empty when it did not fail).
 */
public class BulkItemResponse {

    private final int itemId;
    private final String id;
    private final int status;
    private final String failureMessage;

    public BulkItemResponse(int itemId, String id, int status, String failureMessage) {
        this.itemId = itemId;
        this.id = id;
        this.status = status;
        this.failureMessage = failureMessage == null ? "" : failureMessage;
    }

    public int getItemId() {
        return itemId;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFailed() {
        return !failureMessage.isEmpty();
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
