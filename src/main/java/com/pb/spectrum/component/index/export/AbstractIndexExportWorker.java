package com.pb.spectrum.component.index.export;

import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.iosdk.datasource.stream.formatter.CSVFormatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;

/**
 * The state that both export workers share: the job, the index and where its CSV file goes.
 */
public abstract class AbstractIndexExportWorker {

    protected int id;
    protected IndexMetadata indexMetadata;
    protected String exportLocation;
    protected IndexExportObserver observer;
    protected List<IndexField> storedFieldList;
    protected CSVFormatter csvFormatter;

    protected AbstractIndexExportWorker(int id, IndexMetadata indexMetadata, String exportLocation, IndexExportObserver observer) {
        this.id = id;
        this.indexMetadata = indexMetadata;
        this.exportLocation = exportLocation;
        this.observer = observer;
    }

    /**
     * A new file named after the index in the export folder.
     */
    protected OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(Paths.get(exportLocation, indexMetadata.getIndexName() + ".csv").toFile());
    }
}
