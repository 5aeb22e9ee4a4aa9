package com.pb.spectrum.component.index.lucene.builder;

/**
 * Default folders of the Lucene indexes, relative to the working directory. An index is kept in
 * the folder &lt;base&gt;/&lt;indexName&gt;.
 */
public final class LuceneConstants {

    /**
     * Base folder of the indexes.
     */
    public static final String defaultIndexDir = "index";

    /**
     * Base folder of the backup copies taken after each optimize and commit.
     */
    public static final String defaultBackupIndexDir = "index-backup";

    private LuceneConstants() {
    }
}
