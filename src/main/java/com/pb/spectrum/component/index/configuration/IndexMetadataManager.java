/*
 * Adds two listing calls to IndexMetadataProvider: all stored metadata, and the index names alone.
 */
package com.pb.spectrum.component.index.configuration;

import java.util.Collection;

public interface IndexMetadataManager extends IndexMetadataProvider
{
    public Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataException;

    public Collection<String> listIndexNames() throws IndexMetadataException;
}
