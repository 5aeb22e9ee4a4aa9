/*
 * Manages search index metadata records together with their access-control entries and the search
 * indexes they describe. Each create, update, get or delete checks a permission on the index name
 * against one controlled entity type, and listing filters records by READ. Metadata is stored
 * through IndexMetadataEntityManager, while the index itself is handled by the pool provider, the
 * pool publisher and the runtime publisher. The indexProvider field is shared state:
 * checkIfIndexExist writes it and deleteIndex reads it. The setters and initialize run before the
 * other methods, because initialize registers the entity type that every permission check names.
 */
package com.pb.spectrum.component.index.configuration.impl;

import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.component.index.ESAdminProvider;
import com.pb.spectrum.component.index.IndexPoolableObjectProvider;
import com.pb.spectrum.component.index.IndexPoolableObjectPublisher;
import com.pb.spectrum.component.index.IndexerCreateException;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.configuration.persistence.IndexMetadataEntityManager;
import com.pb.spectrum.component.index.configuration.persistence.IndexMetadataPersistenceException;
import com.pb.spectrum.component.index.es.server.ElasticSearchConfig;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexMetadataManagerImpl implements IndexMetadataManager {

	private static final Log log = LogFactory.getLog(IndexMetadataManager.class);
	private IndexMetadataEntityManager indexMetadataEntityManager;
	private IndexRuntimePublisher indexRuntimePublisher;
	private ProductSecurityManager securityManager;
	private ESAdminProvider esAdminProvider;
	private IndexPoolableObjectPublisher indexPoolableObjectPublisher;
	private PlatformInfo platformInfo;
	/**
	 * Starts as "ELASTIC_SEARCH" and changes only in checkIfIndexExist, so until that runs,
	 * deleteIndex never publishes the Lucene cluster delete event.
	 */
	private String indexProvider = "ELASTIC_SEARCH";
	private IndexPoolableObjectProvider indexPoolableObjectProvider;

	public void setIndexPoolableObjectProvider(IndexPoolableObjectProvider indexPoolableObjectProvider){
		this.indexPoolableObjectProvider = indexPoolableObjectProvider;
	}

	/**
	 * @param indexMetadataEntityManager the indexMetadataEntityManager to set
	 */
	public void setIndexMetadataEntityManager(IndexMetadataEntityManager indexMetadataEntityManager) {
		this.indexMetadataEntityManager = indexMetadataEntityManager;
	}

	/**
	 * @param indexRuntimePublisher the indexRuntimePublisher to set
	 */
	public void setIndexRuntimePublisher(IndexRuntimePublisher indexRuntimePublisher) {
		this.indexRuntimePublisher = indexRuntimePublisher;
	}

	public void setIndexPoolableObjectPublisher(IndexPoolableObjectPublisher indexPoolableObjectPublisher) {
		this.indexPoolableObjectPublisher = indexPoolableObjectPublisher;
	}
	
	public void setSecurityManager(ProductSecurityManager securityManager) {
		this.securityManager = securityManager;
	}
	
	public void setEsAdminProvider(ESAdminProvider esAdminProvider) {
		this.esAdminProvider = esAdminProvider;
	}
	
	public void setPlatformInfo(PlatformInfo platformInfo) {
		this.platformInfo = platformInfo;
	}
	
	/**
	 * Registers the entity type name used by every check below, with the four permissions they ask
	 * for; any failure comes back wrapped in IndexMetadataException.
	 */
	public void initialize() throws IndexMetadataException {
		try {
			securityManager.registerControlledEntityType("AMM.Search Index Management", new ProductSecurityPermission[] { ProductSecurityPermission.READ, ProductSecurityPermission.CREATE, ProductSecurityPermission.WRITE, ProductSecurityPermission.DELETE });
		} catch (Exception e) {
			throw new IndexMetadataException(e);
		}
	}

	/**
	 * @see com.pb.spectrum.component.index.configuration.IndexMetadataManager#createIndexMetadata(com.pb.spectrum.component.index.configuration.IndexMetadata)
	 */
	@Override
	public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException {
		try {
			// The permission is checked before anything is written, so a denial leaves the store
			// and the security entries untouched.
			securityManager.checkPermission(indexMetadata.getIndexName(), "AMM.Search Index Management", ProductSecurityPermission.CREATE);
			// The provider comes from global configuration and overwrites whatever the caller set:
			// false gives ELASTIC_SEARCH, true gives LUCENE_4_4_0.
			if(!ElasticSearchConfig.isIndexProviderDefault()){
				indexMetadata.setIndexProvider("ELASTIC_SEARCH");
			}else{
				indexMetadata.setIndexProvider("LUCENE_4_4_0");
			}
			// Persisting comes before creating the controlled entity, so a duplicate name (a
			// CONFLICT from the entity manager) never gets a second security entry.
			indexMetadata = indexMetadataEntityManager.createIndexMetadata(indexMetadata);
			securityManager.createControlledEntity("AMM.Search Index Management", indexMetadata.getIndexName());
		} catch (IndexMetadataPersistenceException e) {
			// The error code is copied so callers still see 409 for a duplicate or 500 for a store
			// failure.
			IndexMetadataException indexMetadataException = new IndexMetadataException(e);
			indexMetadataException.setErrorCode(e.getErrorCode());
			throw indexMetadataException;
		}
		return indexMetadata;
	}

	@Override
	public void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException {
		try {
			securityManager.checkPermission(indexMetadata.getIndexName(), "AMM.Search Index Management", ProductSecurityPermission.WRITE);
			// Only Elasticsearch indexes get a mapping update, and it is built by comparing the
			// new metadata with the stored copy, which must be read before it is overwritten
			// below. A false result throws, so the stored record stays as it was.
			if("ELASTIC_SEARCH".equalsIgnoreCase(indexMetadata.getIndexProvider())){
				IndexMetadata storedUnchangedIndex = indexMetadataEntityManager.getIndexMetadata(indexMetadata.getIndexName());
				boolean updateMapping = indexRuntimePublisher.updateElasticMapping(indexMetadata, storedUnchangedIndex);
				if(!updateMapping){
					throw new IndexMetadataException("Error updating elastic mappings, please refer server logs");
				}
			}
			indexMetadataEntityManager.updateIndexMetadata(indexMetadata);
		} catch (IndexMetadataPersistenceException e) {
			// Unlike createIndexMetadata, the persistence error code is not copied onto the thrown
			// exception.
			throw new IndexMetadataException(e);
		}
	}
	
	/**
	 * @see com.pb.spectrum.component.index.configuration.IndexMetadataManager#listIndexMetadata()
	 */
	@Override
	public Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataException {
		try {
			Collection<IndexMetadata> indexMetadataList = this.indexMetadataEntityManager.listIndexMetadata();
			// Each record maps to its index name for the READ check; the cast to an intersection
			// with Serializable makes the lambda serializable. The returned collection is the same
			// instance passed to filterCollection.
			securityManager.filterCollection(indexMetadataList, "AMM.Search Index Management",  ProductSecurityPermission.READ, 
					(IdRetrievalStrategy & Serializable) o -> ((IndexMetadata)o).getIndexName());
			return indexMetadataList;
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}
	
	/**
	 * @see com.pb.spectrum.component.index.configuration.IndexMetadataManager#listIndexNames()
	 */
	@Override
	public Collection<String> listIndexNames() throws IndexMetadataException {
		try {
			Collection<String> indexNames = new ArrayList<>();
			// Going through listIndexMetadata means the names are already READ-filtered; an empty
			// store gives an empty list.
			Collection<IndexMetadata> indexMetadataList = this.listIndexMetadata();
			for (IndexMetadata indexMetadata : indexMetadataList) {
				indexNames.add(indexMetadata.getIndexName());
			}
			return indexNames;
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}


	/**
	 * @see com.pb.spectrum.component.index.configuration.IndexMetadataManager#getIndexMetadata(java.lang.String)
	 */
	@Override
	public IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataException {
		try {
			// READ is checked only when a record exists, so an unknown name returns null without
			// any check. The store is queried twice, and the returned value comes from the second
			// lookup.
			if(this.indexMetadataEntityManager.getIndexMetadata(indexName) != null){
				securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.READ);
			}
			return this.indexMetadataEntityManager.getIndexMetadata(indexName);
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}

	/**
	 * Runs after the metadata is gone: it drops the pooled engine instance, then may publish a
	 * cluster delete that depends on the indexProvider field, not on the deleted record.
	 */
	private void deleteIndex(String indexName) throws IndexMetadataException {
		try {
			this.removeIndexEntries(indexName);
			deleteEventForLuceneClusterMode(indexName, indexProvider);
			log.debug("Deleted the index for : "+indexName);
		} catch (IndexerException e) {
			throw new IndexMetadataException(e);
		}
	}
	
	@Override
	public void deleteMetadata(String indexName) throws IndexMetadataException {
		try {
			// DELETE is checked first, and then getIndexMetadata also checks READ. A missing
			// record raises a bare RuntimeException, which deleteIndexAndMetadata turns into code
			// 2. The record is removed before its controlled entity.
			securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.DELETE);
			IndexMetadata indexMetadata = this.getIndexMetadata(indexName);
			if(indexMetadata == null){
				throw new RuntimeException();
			}
			this.indexMetadataEntityManager.deleteIndexMetadataData(indexName);
			log.debug("Deleted the associated metadata for : "+indexName);
			securityManager.deleteControlledEntity("AMM.Search Index Management", indexName);
		} catch (IndexMetadataPersistenceException e) {
			throw new IndexMetadataException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.component.index.configuration.IndexMetadataManager#createEsIndex(com.pb.spectrum.component.index.configuration.IndexMetadata)
	 */
	@Override
	public void createEsIndex(IndexMetadata indexMetadata) throws IndexerCreateException {
		// The name is lowercased only for the existence check, and the metadata is passed on
		// unchanged. For example, "Customers" is checked as "customers". A null or empty name
		// gives 500, and an existing index gives 409. CREATE is checked before the index is made.
		String indexName = indexMetadata.getIndexName();
		//Check if the lowercased index name already exists in elasticsearch
		if(indexName!=null && !indexName.isEmpty()){
			securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.CREATE);
			indexName = indexName.toLowerCase();
			// The check uses the lowercased name, but createESIndex receives the metadata
			// unchanged.
			if(esAdminProvider.isIndexExists(indexName)){
				IndexerCreateException indexerCreateException = new IndexerCreateException("Error while creating index in Elastic, index already exists");
				indexerCreateException.setErrorCode(Response.Status.CONFLICT);
				throw indexerCreateException;
			}else{
				// Shard and replica counts come from global configuration, not from the metadata.
				indexPoolableObjectProvider.createESIndex(indexMetadata, ElasticSearchConfig.getNumberOfShards(), ElasticSearchConfig.getNumberOfReplicas());
			}
		}else{
			IndexerCreateException indexerCreateException = new IndexerCreateException("index name empty");
			indexerCreateException.setErrorCode(Response.Status.INTERNAL_SERVER_ERROR);
			throw indexerCreateException;
		}
	}

	@Override
	public int deleteIndexAndMetadata(String indexName) throws IndexMetadataException,IndexerException {
		// 0 means every step ran. 2 means a RuntimeException stopped the sequence, for example
		// when deleteMetadata finds no record, and the steps after that point were skipped.
		int responseCode=0;
		try {
			// The record is fetched, with a READ check when it exists, before DELETE is checked.
			// It is then handed to the provider so the index data is disposed of before the
			// metadata and pool entry are removed.
			IndexMetadata indexMetadata = getIndexMetadata(indexName);

			securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.DELETE);

			indexPoolableObjectProvider.disposeAndDeleteIndex(indexMetadata);			

			deleteMetadata(indexName);

			deleteIndex(indexName);

		}catch (ProductSecurityAccessDeniedException psade) {
			log.info(psade.getMessage());
			throw psade;
		}catch(RuntimeException e){
			responseCode=2;
		}
		return responseCode;
	}


	private void deleteEventForLuceneClusterMode(String indexName,String indexProvider) {
		// Only cluster mode combined with the Lucene provider publishes a delete; in every other
		// case this method does nothing.
		if(platformInfo.isClusterEnabled()) {
			if("LUCENE_4_4_0".equalsIgnoreCase(indexProvider)) {
				log.info("Trying to remove the previous pool-entry and the previous instance for : "+indexName);
				indexRuntimePublisher.deleteIndexEntries(indexName);				
			}
		}
	}

	private void removeIndexEntries(String indexName) throws IndexerException{
		indexPoolableObjectPublisher.removeIndexEngineInstanceFromPool(indexName);		
	}

	/**
	 * Existence depends on the provider. For Lucene it is a directory check: directory "/data/idx"
	 * and name "Orders" checks "/data/idx/Orders". For Elasticsearch it uses the lowercased name.
	 * Any other provider counts as existing. The provider is also stored in the shared field that
	 * deleteIndex reads.
	 */
	private boolean checkIfIndexExist(String indexName,IndexMetadata indexMetadata) throws IndexerException, IndexMetadataException{
		boolean isIndexExist=true;
		indexProvider=indexMetadata.getIndexProvider();
		if(indexProvider.equalsIgnoreCase("LUCENE_4_4_0")){
			File file= new File(indexMetadata.getIndexDirPath()+"/"+indexName);
			if(!file.exists()){
				isIndexExist=false;
			}
		}else if(indexProvider.equalsIgnoreCase("ELASTIC_SEARCH")){
			isIndexExist=esAdminProvider.isIndexExists(indexName.toLowerCase());
		}
		log.info("Is Index ["+indexName+"] exist :"+isIndexExist);
		return isIndexExist;
	}
}
