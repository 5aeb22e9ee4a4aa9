/*
 * Exposes the index metadata calls as a JAX-WS web service, and each of its operations reports
 * failure as IndexMetadataException.
 */
package com.pb.spectrum.component.index.configuration;

import java.util.Collection;

import javax.jws.WebService;

/**
 * SOAP interface of the index metadata calls.
 */
@WebService
public interface IndexMetadataConfigurationManagerService {

    public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;

    public void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;

    /**
     * Takes only the index name and removes the index together with its stored metadata.
     */
    public void deleteIndexAndMetadata(String name) throws IndexMetadataException;

    public Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataException;

    public Collection<String> listIndexNames() throws IndexMetadataException;

    public IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataException;
}
