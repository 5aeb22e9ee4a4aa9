/* Stand-in for the host platform's factory of data records. */
package com.g1.dcg.stage;

public class DataMapFactory {

    public DataMap create() {
        return new DataMap();
    }
}
