/*
 * Remote-facing contract to start an index export with a given delimiter and qualifier, list
 * started exports and cancel one by id. IndexExportManager returns a status code from exportIndex
 * and 1 or 0 from cancelExport.
 */
package com.pb.spectrum.component.index.export;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;

import java.util.Collection;

@RemoteManager(beanName = "IndexExportManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface IndexExportProvider {
    int exportIndex(String indexName, String exportLocation, Character delimiter, Character qualifier) throws IndexMetadataException;

    Collection<IndexExportSummary> listExportStatus() throws IndexMetadataException;

    int cancelExport(int id) throws IndexMetadataException;
}
