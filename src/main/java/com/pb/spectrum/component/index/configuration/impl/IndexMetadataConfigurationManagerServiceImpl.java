/*
 * Exposes the same index metadata operations as a SOAP web service, through the declared endpoint
 * interface. Each method passes straight through to the injected IndexMetadataManager.
 */
package com.pb.spectrum.component.index.configuration.impl;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataConfigurationManagerService;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;

import java.util.Collection;

import javax.jws.WebService;

@Manager
@WebService(serviceName="IndexMetadataConfigurationManagerService", endpointInterface="com.pb.spectrum.component.index.configuration.IndexMetadataConfigurationManagerService") 
public class IndexMetadataConfigurationManagerServiceImpl implements IndexMetadataConfigurationManagerService {

	private IndexMetadataManager indexMetadataManager;
	
	public void setIndexMetadataManager(IndexMetadataManager indexMetadataManager) {
		this.indexMetadataManager = indexMetadataManager;
	}
	
	@Override
	public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException {
		return indexMetadataManager.createIndexMetadata(indexMetadata);
	}

	@Override
	public void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException {
		indexMetadataManager.updateIndexMetadata(indexMetadata);
	}

	@Override
	public void deleteIndexAndMetadata(String name) throws IndexMetadataException {
		try {
			// The integer result of the delete is dropped, because this operation returns nothing.
			indexMetadataManager.deleteIndexAndMetadata(name);
		} catch (IndexerException e) {
			// IndexerException is rewrapped because the endpoint method declares only
			// IndexMetadataException. The message and cause are kept.
			throw new IndexMetadataException(e.getMessage(), e);
		}
	}

	@Override
	public Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataException {
		return indexMetadataManager.listIndexMetadata();
	}
	
	@Override
	public Collection<String> listIndexNames() throws IndexMetadataException {
		return indexMetadataManager.listIndexNames();
	}
	
	@Override
	public IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataException {
		return indexMetadataManager.getIndexMetadata(indexName);
	}

}
