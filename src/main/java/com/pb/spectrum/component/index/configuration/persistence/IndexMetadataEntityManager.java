package com.pb.spectrum.component.index.configuration.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.springframework.transaction.annotation.Transactional;

/**
 * Encapsulation of {@link EntityManager} to perform persistence operation of
 * Index Metadata
 */
public class IndexMetadataEntityManager {

	/** Entity Manager */
	private EntityManager entityManager;
	
	/**
	 * Registers IndexMetadata with the entity store so that find, persist, remove and select can
	 * use it.
	 */
	public void initialize() {
		this.entityManager.registerEntity(IndexMetadata.class);
	}

	/**
	 * @param entityManager
	 *            the entityManager to set
	 */
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * creates IndexMetadata entry in entity store
	 * @param indexMetadata the index meta data
	 * @return the newly created index meta data
	 * @throws IndexMetadataPersistenceException thrown on error 
	 * 
	 */
	@Transactional
	public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataPersistenceException {
		try {
			// The index name is the lookup key, so a second record with the same name is rejected
			// with CONFLICT.
			if (this.entityManager.find(IndexMetadata.class, indexMetadata.getIndexName()) != null) {
				IndexMetadataPersistenceException indexMetadataPersistenceException = new IndexMetadataPersistenceException("[" + indexMetadata.getIndexName() + "] already exists.");
				indexMetadataPersistenceException.setErrorCode(Response.Status.CONFLICT);
				throw indexMetadataPersistenceException;
			}
			// The persisted instance is returned, and callers continue with it rather than
			// with their input.
			return this.entityManager.persist(indexMetadata);
		} catch (PersistenceException e) {
			IndexMetadataPersistenceException indexMetadataPersistenceException = new IndexMetadataPersistenceException("Error while persisting metadata for :" + indexMetadata.getIndexName(), e);
			indexMetadataPersistenceException.setErrorCode(Response.Status.INTERNAL_SERVER_ERROR);
			throw indexMetadataPersistenceException;
		}
	}

	/**
	 * updates IndexMetadata entry in entity store
	 * @throws IndexMetadataPersistenceException thrown on error
	 */
	@Transactional
	public void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataPersistenceException {
		try {
			// persist serves both create and update, so this existence check is the only thing
			// that keeps an update from creating a record. This exception carries no error code.
			if(this.entityManager.find(IndexMetadata.class, indexMetadata.getIndexName()) == null) {
				throw new IndexMetadataPersistenceException("[" + indexMetadata.getIndexName() + "] doesn't exist.");
			}
			this.entityManager.persist(indexMetadata);
		} catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException("Error while persisting metadata for :" + indexMetadata.getIndexName(), e);
		}
	}

	/**
	 * deletes IndexMetadata entry in entity store
	 * @throws IndexMetadataPersistenceException thrown on error
	 */
	@Transactional
	public void deleteIndexMetadataData(String indexName) throws IndexMetadataPersistenceException {
		try {
			// The record is removed by name without checking that it exists. Callers look it up
			// first.
			this.entityManager.remove(IndexMetadata.class, indexName);
		} catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException("Error while deleting metadata for index :" + indexName, e);
		}
	}

	/**
	 * Package-private and not permission-filtered, unlike the manager's listIndexNames.
	 */
	Collection<String> listIndexNames() throws IndexMetadataPersistenceException {
		List<String> indexNames = new ArrayList<>();
		for (IndexMetadata indexMetadata : this.listIndexMetadata()) {
			indexNames.add(indexMetadata.getIndexName());
		}
		return indexNames;
	}

	/**
	 * lists IndexMetadata entry in entity store
	 * @throws IndexMetadataPersistenceException thrown on error
	 */
	public Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataPersistenceException {
		Select selectAllindexMetadata = this.entityManager.createStatementBuilder().select(IndexMetadata.class);
		// The query is closed by try-with-resources, so the list is built with asList before
		// closing.
		try (Query<IndexMetadata> query = this.entityManager.createQuery(selectAllindexMetadata)) {
			ResultSet<IndexMetadata> resultSet = query.execute();
			return resultSet.asList();
		} catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException(e);
		}
	}

	/**
	 * retrieves IndexMetadata entry in entity store
	 * @param indexName the name of index
	 * @throws IndexMetadataPersistenceException thrown on error
	 */
	public IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataPersistenceException {
		try {
			// Callers treat a null result as "no such index".
			return this.entityManager.find(IndexMetadata.class, indexName);
		} catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException("Error while retrieving metadata for index: " + indexName, e);
		}
	}

}
