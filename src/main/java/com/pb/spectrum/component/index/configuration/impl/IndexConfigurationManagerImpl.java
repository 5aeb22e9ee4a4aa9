/*
 * Holds the global search-index settings (commit batch size, base directory, backup directory and
 * backup switch) in one stored configuration record, and per-index disk chunk sizes in each
 * index's metadata. The methods are exposed as JMX operations. initialize must run first: it
 * registers the configuration entity and creates a default record if none exists. Every change to
 * an index's metadata is first pushed to the running engine instance through the runtime
 * publisher, then persisted. The backup-enabled state is cached in a field and kept in step with
 * the stored record by the backup path setters.
 */
package com.pb.spectrum.component.index.configuration.impl;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexConfiguration;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationManager;
import com.pb.spectrum.component.index.configuration.IndexMetaDataSummary;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;
import com.pb.spectrum.component.index.runtime.IndexRuntimeException;
import com.pb.spectrum.component.index.runtime.IndexRuntimeProvider;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName="com.pb.spectrum.matching.config:manager=SearchIndexConfigurationManager",description="Search Index Configuration Manager")
public class IndexConfigurationManagerImpl implements IndexConfigurationManager {

	private static final Log log = LogFactory.getLog(IndexConfigurationManagerImpl.class);
	
	/**
	 * Reads and writes both the configuration record and index metadata. It can only find or
	 * persist a configuration record after initialize has registered the entity.
	 */
	private EntityManager entityManager;
	private IndexMetadataManager indexMetadataManager;
	/**
	 * Cached backup-enabled state, loaded from the stored record in initializeIndexConfig.
	 * isIndexBackupEnable returns this field without reading the store, and
	 * updateIndexConfigurationForBackup copies it into the record.
	 */
	private boolean isIndexBackupEnableFlag = false;
	private IndexRuntimeProvider indexRuntimeProvider;
	private IndexRuntimePublisher indexRuntimePublisher;

	// key - maximum elastic search exception retry counter
	// value - configurable or default (3)
	public static int maxESExceptionRetryCount = 3;

	// key - interval between elastic search retry
	// value - configurable (default: 5000)
	public static int maxESExceptionRetryInterval = 5000;

	@ManagedOperation()
	public int getMaxESExceptionRetryCount() {
		return maxESExceptionRetryCount;
	}
	
	@ManagedOperation()
	public void setMaxESExceptionRetryCount(int maxESExceptionRetryCount) {
		// Assigns through the class name because the field is static; a JMX call changes the value
		// for all readers.
		IndexConfigurationManagerImpl.maxESExceptionRetryCount = maxESExceptionRetryCount;
	}
	
	@ManagedOperation()
	public int getMaxESExceptionRetryInterval() {
		return maxESExceptionRetryInterval;
	}
	
	@ManagedOperation()
	public void setMaxESExceptionRetryInterval(int maxESExceptionRetryInterval) {
		IndexConfigurationManagerImpl.maxESExceptionRetryInterval = maxESExceptionRetryInterval;
	}

	public void setIndexMetadataManager(IndexMetadataManager indexMetadataManager) {
		this.indexMetadataManager = indexMetadataManager;
	}
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	public void setIndexRuntimeProvider(IndexRuntimeProvider indexRuntimeProvider) {
		this.indexRuntimeProvider = indexRuntimeProvider;
	}

	public void setIndexRuntimePublisher(IndexRuntimePublisher indexRuntimePublisher) {
		this.indexRuntimePublisher = indexRuntimePublisher;
	}

	/**
	 * Entity registration has to come before initializeIndexConfig, because that method
	 * immediately looks up and may persist an IndexConfiguration.
	 */
	public void initialize() throws IndexConfigurationException {
		entityManager.registerEntity(IndexConfiguration.class);
		initializeIndexConfig();
	}

	@Transactional
	void initializeIndexConfig() throws IndexConfigurationException {
		try {
			IndexConfiguration indexConfig = getIndexConfiguration();
			// A null lookup means no record is stored yet, so one is created with a batch size of
			// 5000 and the default index directory.
			if(indexConfig == null) {
				indexConfig = new IndexConfiguration(5000, LuceneConstants.defaultIndexDir);
				entityManager.persist(indexConfig);
			}
			// Seeds the cached backup flag from the stored record, whether it was just created or
			// already existed.
			isIndexBackupEnableFlag = indexConfig.isIndexBackupEnable();
		} catch (PersistenceException e) {
			if(log.isDebugEnabled())
				log.debug("Error : "+e.getMessage());
			throw new IndexConfigurationException("Error while persisting the Index Configuration while initialization.",e);
		}
	}	

	@ManagedOperation(description="To delete the index and associated metadata.") 
	@ManagedOperationParameter(name="indexName", description="The name of the index to delete.")
	@Override
	public void deleteIndex(String indexName) throws IndexConfigurationException {
		try {			
			// Failures of both the metadata step and the index step are rethrown as the single
			// exception type this interface declares.
			indexMetadataManager.deleteIndexAndMetadata(indexName);
		} catch (IndexMetadataException  | IndexerException e) {
			throw new IndexConfigurationException(e);
		} 	 
	}

	@ManagedOperation(description="set the batch size to commit while creation of Search-index.") 
	@ManagedOperationParameter(name="batchSize", description="The batch size to commit while creation of Search-index")
	@Transactional
	@Override
	public void setBatchSize(int batchSize) throws IndexConfigurationException {
		try { 
			// Loads the single stored record, changes its batch size and persists it back. No
			// bounds are checked on the value.
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			indexConfiguration.setBatchSize(batchSize);
			entityManager.persist(indexConfiguration);
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while persisting the Index Batch Size for commit. ",e);
		} 
	}
	
	@ManagedOperation(description="get the batch size to commit while creation of Search-index.") 
	@Override
	public int getBatchSize() throws IndexConfigurationException {
		try {			
			return getIndexConfiguration().getBatchSize();
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Batch Size for commit. ",e);
		} 
	}

	@ManagedOperation(description="set the max. disk Chunk Size for particular Search-index.") 
	@ManagedOperationParameters({
		@ManagedOperationParameter(name="indexName", description="Search-index name."),
		@ManagedOperationParameter(name="maxDiskChunkSize", description="The max. disk Chunk Size for Search-index while query of Search-index in MB."
																	   +"The maximum value for 64 bit OS is 1 GB.")})
	@Transactional
	public void setIndexChunkSize(String indexName, int maxDiskChunkSize) throws IndexConfigurationException {
		
		try{
			// An unknown index name is rejected before any size conversion or engine update.
			IndexMetadata indexMetadata = getIndexMetadata(indexName);
			if (indexMetadata == null) {
				throw new IndexConfigurationException("Search Index with name : " + indexName + " doesn't exist.");
			}
			// The input is in MB and the stored value is in bytes, and the clamp keeps the byte
			// count within int range. For example, 512 becomes 512*1024*1024 = 536870912 bytes,
			// and 2048 is clamped to 1073741824 (1024 MB).
			if(maxDiskChunkSize > 1024){
				log.info("Specified chunk size ["+maxDiskChunkSize+"] MBs is out of int limit, so setting the index size to max value i.e. 1 GB");
				maxDiskChunkSize = 1073741824;
			} else{
				maxDiskChunkSize = maxDiskChunkSize*1024*1024;
			}
			indexMetadata.setDiskChunkSize(maxDiskChunkSize);
			// Pushes the new size to the running engine and persists the metadata, in that order.
			updateEngineInstance(indexName, indexMetadata);
			log.info("Updated the maxDiskChunkSize for Search Index: [" + indexName  + "] to :" + maxDiskChunkSize +" Bytes.");
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while persisting the Index disk Chunk Size. ",e);
		} 
	}

	@Transactional
	void updateEngineInstance(String indexName, IndexMetadata indexMetadata) throws IndexConfigurationException {
		try {
			// The runtime is updated before persisting. If the publisher throws, nothing is
			// persisted and the stored metadata keeps its old values.
			indexRuntimePublisher.updateEngineInstance(indexName, indexMetadata);
			entityManager.persist(indexMetadata);
		} catch (IndexRuntimeException e) {
			throw new IndexConfigurationException(e);
		}
	}
	
	@ManagedOperation(description="get the disk Chunk Size (in MBs) for Search-index.") 
	@ManagedOperationParameter(name="indexName", description="Search-index name.")
	@Override
	public int getIndexChunkSize(String indexName) throws IndexConfigurationException {
		try {
			IndexMetadata indexMetadata = getIndexMetadata(indexName);
			if (indexMetadata == null) {
				// An index with no metadata reports 1024 MB, the same as the clamped maximum in
				// setIndexChunkSize.
				return 1024;
			}
			// Converts stored bytes back to MB with integer division, so 536870912 bytes gives
			// 512.
			return indexMetadata.getDiskChunkSize()/(1024*1024);
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index disk Chunk Size. ",e);
		} 
	}

	@ManagedOperation(description="set the base directory path to create the Search-index.") 
	@ManagedOperationParameter(name="indexBaseDirPath", description="The base directory path to create the Search-index")
	@Transactional
	@Override
	public  void setIndexBaseDirPath(String indexBaseDirPath) throws IndexConfigurationException {
		// The checks run in order of cost: blank text, then an existing directory, then the write
		// permission flag, then a real file create and delete.
		if(StringUtil.isBlank(indexBaseDirPath)){
			throw new IndexConfigurationException("Invalid directory path :" + indexBaseDirPath);
		}
		File baseDir = new File(indexBaseDirPath);
		if(!baseDir.isDirectory()){
			throw new IndexConfigurationException("Invalid directory path :" + indexBaseDirPath);
		}
		if(!baseDir.canWrite()){			
			throw new IndexConfigurationException("Not having write access for directory path :" + indexBaseDirPath);
		}
		File tempFile = new File(indexBaseDirPath+"/temp_stp.ini");
		try {
			// createNewFile returns false rather than throwing when the file already exists, so
			// only an IOException rejects the path here.
			tempFile.createNewFile();
			tempFile.delete();
		}  catch (IOException e) {
			throw new IndexConfigurationException("Not having write access for directory path :" + indexBaseDirPath,e);
		} 
		try {
			// The record is changed only after every directory check has passed.
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			indexConfiguration.setIndexBaseDirPath(indexBaseDirPath);
			entityManager.persist(indexConfiguration);
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while persisting the Index Base Directory Path ",e);
		} 
	}

	@ManagedOperation(description="get the base directory path to create the Search-index.") 
	@Override
	public String getIndexBaseDirPath() throws IndexConfigurationException {
		try {
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			return indexConfiguration.getIndexBaseDirPath();
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Base Directory Path ",e);
		} 
	}

	@ManagedOperation(description="set the default base directory path and commit batch size for Search-index.") 
	@Override
	public void setDefaultConfiguration() throws IndexConfigurationException {
		// The directory is created first because setIndexBaseDirPath rejects any path that is not
		// an existing directory.
		File f = new File(LuceneConstants.defaultIndexDir);
		if(!f.exists()){
			f.mkdirs();
		}
		setIndexBaseDirPath(LuceneConstants.defaultIndexDir);
		// The backup directory is created the same way, because setIndexBackupDirPath rejects it
		// too when it does not exist.
		File backupDir = new File(LuceneConstants.defaultBackupIndexDir);
		if(!backupDir.exists()){
			backupDir.mkdirs();
		}
		setIndexBackupDirPath(LuceneConstants.defaultBackupIndexDir);
		// Resets the batch size to 100000, not the 5000 that initializeIndexConfig uses when it
		// creates the record.
		setBatchSize(100000);		
	}
	public IndexConfiguration getIndexConfiguration() throws IndexConfigurationException {

		try {
			// The configuration is a single record stored under one fixed key.
			// initializeIndexConfig treats a null result as "no record yet".
			return entityManager.find(IndexConfiguration.class, "STP_INDEX_ID");			 
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Configuration",e);			 
		} 
	}
	public IndexMetadata getIndexMetadata(String name) throws IndexConfigurationException {
		try {
			return entityManager.find(IndexMetadata.class, name);			 
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Metadata for : "+name,e);			 
		} 
	}

	@ManagedOperation(description="set the backup directory path to create the Search-index.") 
	@ManagedOperationParameter(name="indexBackupDirPath", description="The backup directory path to create backup the Search-index")
	@Transactional
	@Override
	public void setIndexBackupDirPath(String indexBackupDirPath) throws IndexConfigurationException {
		// The public form always takes the enable path; only disableIndexBackup calls the
		// two-argument form with disableBackup true.
		setIndexBackupDirPath(indexBackupDirPath,false);
	}
	
	public void setIndexBackupDirPath(String indexBackupDirPath, boolean disableBackup) throws IndexConfigurationException {		
		IndexConfiguration indexConfiguration = getIndexConfiguration();
		// The disable path skips all validation. It sets every pooled instance's backup flag to
		// false, then stores the given path together with the cached flag, which the caller has
		// already cleared.
		if(disableBackup) {
			updateAllEngineInstances(indexBackupDirPath,disableBackup);
			updateIndexConfigurationForBackup(indexBackupDirPath, indexConfiguration);
		} else {
			// Once backup is enabled, a blank path is rejected. While it is disabled, a blank path
			// falls through both conditions and the call does nothing.
			if(isIndexBackupEnableFlag && StringUtil.isBlank(indexBackupDirPath)){
				throw new IndexConfigurationException("Invalid backup directory path :" + indexBackupDirPath);
			} 
			// A non-blank path turns the cached flag on once it has passed the directory checks
			// below. If one of those checks throws, the flag keeps its value.
			if(isIndexBackupEnableFlag || !StringUtil.isBlank(indexBackupDirPath)) {
				File backupDir = new File(indexBackupDirPath);
				if(!backupDir.isDirectory()){
					throw new IndexConfigurationException("Invalid backup directory path :" + indexBackupDirPath);
				}
				if(!backupDir.canWrite()){			
					throw new IndexConfigurationException("Not having write access for directory path :" + indexBackupDirPath);
				}
				File tempFile = new File(indexBackupDirPath+"/temp_stp.ini");
				try {
					tempFile.createNewFile();
					tempFile.delete();
				}  catch (IOException e) {
					throw new IndexConfigurationException("Not having write access for backup directory path :" + indexBackupDirPath,e);
				}
				isIndexBackupEnableFlag = true;
				// A stored path that is blank, or that resolves to a different absolute path,
				// counts as a change. Only a change is pushed to the pooled engine instances; the
				// record is persisted either way.
				String existingBackupDirPath = indexConfiguration.getIndexBackupDirPath();
				boolean isBackupDirPathChanged = false;
				if(StringUtil.isBlank(existingBackupDirPath)){
					isBackupDirPathChanged = true;
				} else if(isBackupDirPathChanged(existingBackupDirPath,indexBackupDirPath)){
					isBackupDirPathChanged = true;
				}
				if(isBackupDirPathChanged){
					log.debug("backup configuration has been changed, updating the instances from pool.");
					//call all instances from the pool and update the index backup Path;
					updateAllEngineInstances(indexBackupDirPath,disableBackup);
				}
				updateIndexConfigurationForBackup(indexBackupDirPath, indexConfiguration);
			}
		}
		
	}

	@Transactional
	void updateIndexConfigurationForBackup(String indexBackupDirPath,
			IndexConfiguration indexConfiguration)
			throws IndexConfigurationException {
		try {
			indexConfiguration.setIndexBackupDirPath(indexBackupDirPath);
			// Stores the cached flag, so callers must set isIndexBackupEnableFlag before calling
			// this method.
			indexConfiguration.setIndexBackupEnable(isIndexBackupEnableFlag);
			entityManager.persist(indexConfiguration);
		} catch (PersistenceException e) {
			log.debug("Error : "+e.getMessage());
			throw new IndexConfigurationException("Error while persisting the Index backup Configuration.",e);
		}
	}
	private boolean isBackupDirPathChanged(String existingBackupDirPath,
			String newIndexBackupDirPath) {
		File f1 = new File(existingBackupDirPath);
		File f2 = new File(newIndexBackupDirPath);
		// Compares absolute paths without normalising them. A relative path is resolved against
		// the working directory, and "a/../b" is not treated as equal to "b".
		return (!f1.getAbsolutePath().equals(f2.getAbsolutePath()));
	}

	private void updateAllEngineInstances(String indexBackupDirPath,boolean disableBackup) throws IndexConfigurationException{
		// Only instances currently held in the pool are updated. Metadata of other indexes keeps
		// its previous backup settings.
		List<String> instanceNames = IndexPoolableObjectManager.listAllInstanceNamesFromPool();
		for (String indexName : instanceNames) {
			IndexMetadata indexMetadata = getIndexMetadata(indexName);
			// Backup is switched on for each instance when enabling and off when disabling, and
			// the same path is written to all of them.
			indexMetadata.setBackupFlag(!disableBackup);	
			indexMetadata.setIndexBackupDirPath(indexBackupDirPath);
			updateEngineInstance(indexName, indexMetadata);
		}
	}

	@ManagedOperation(description="get the index backup directory path to copy the Search-index.") 
	@Override
	public String getIndexBackupDirPath() throws IndexConfigurationException {
		try {
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			return indexConfiguration.getIndexBackupDirPath();
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Backup Directory Path ",e);
		} 
	}
	@ManagedOperation(description="check the index backup flag is enable or not.") 
	@Override
	public boolean isIndexBackupEnable() throws IndexConfigurationException {
		return isIndexBackupEnableFlag;
	}
	
	@ManagedOperation(description="disable index backup flag, it will not take backup of index.") 
	@Override
	public void disableIndexBackup() throws IndexConfigurationException {
		// Checks the stored flag rather than the cached one, so the call does nothing when the
		// record already has backup disabled.
		if(getIndexConfiguration().isIndexBackupEnable()) {
			// Cleared before the call so that updateIndexConfigurationForBackup persists false
			// along with the emptied path.
			isIndexBackupEnableFlag = false;
			setIndexBackupDirPath("",true);
		}
	}

	@Override
	public Collection<IndexMetaDataSummary> listIndex() throws IndexMetadataException {				
		// All stored metadata is passed to the runtime provider, which builds the summaries
		// returned to the caller.
		Collection<IndexMetadata> indexMetadataList = indexMetadataManager.listIndexMetadata();
		return indexRuntimeProvider.listIndex(indexMetadataList);			
	}

	@Override
	public List<IndexField> getRepositoryIndexFields(String indexName) throws IndexMetadataException {                      				
		// An unknown index yields an empty list rather than null. The metadata is looked up twice
		// when it exists.
		return indexMetadataManager.getIndexMetadata(indexName)!=null ? indexMetadataManager.getIndexMetadata(indexName).getIndexFields() : new ArrayList<IndexField>();
	}

	@Override
	public List<IndexField> getElasticIndexFields(String indexName) throws IndexMetadataException {
		return indexRuntimeProvider.getElasticIndexFields(indexName);
	}
}
