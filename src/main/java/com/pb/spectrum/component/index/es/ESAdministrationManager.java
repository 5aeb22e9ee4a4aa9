/*
 * Guards index snapshot operations with permission and metadata checks before delegating to an
 * ESSnapshotProvider. Each mutating call first asks the ProductSecurityManager for the needed
 * permission on the index name or repository path. Index-scoped calls then load the index metadata
 * and reject unknown indexes, and create and restore also reject indexes whose provider is not
 * ELASTIC_SEARCH. The two status queries pass straight through to the provider.
 */
package com.pb.spectrum.component.index.es;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;

import java.util.List;
import java.util.Map;

/**
 * Manages index administrative functions like snapshot backup and restore.
 *
 * The methods in this class check the caller's permission
 * to perform designated task with index.
 *
 */
public class ESAdministrationManager {


    private IndexMetadataManager indexMetadataManager;
    private ProductSecurityManager securityManager;
    private ESSnapshotProvider esSnapshotProvider;


    public ESAdministrationManager(IndexMetadataManager indexMetadataManager, ProductSecurityManager securityManager, ESSnapshotProvider esSnapshotProvider) {
        this.indexMetadataManager = indexMetadataManager;
        this.securityManager = securityManager;
        this.esSnapshotProvider = esSnapshotProvider;
    }


    /**
     * Create Snapshot repository
     * @param repositoryPath RepositoryPath
     * @param overwrite true if repository path can be overwritten
     * @throws IndexConfigurationException
     */
    public void createSnapshotsRepository(String repositoryPath, boolean overwrite) throws IndexConfigurationException {
        // The repository path itself is the secured resource here, and CREATE is required.
        securityManager.checkPermission(repositoryPath, "AMM.Search Index Management", ProductSecurityPermission.CREATE);
        esSnapshotProvider.createSnapshotsRepository(repositoryPath,overwrite);
    }

    public void createSnapshot(String indexName, String snapshotName) throws IndexConfigurationException, IndexMetadataException {
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.CREATE);
        IndexMetadata indexMetadata = indexMetadataManager.getIndexMetadata(indexName);
        if(indexMetadata == null)
            throw new IndexConfigurationException(String.format("Index [%s] does not exist.", indexName));
        // The provider string is compared exactly; any other value is reported as a legacy index
        // that cannot be snapshotted.
        if(!indexMetadata.getIndexProvider().equals("ELASTIC_SEARCH"))
            throw  new IndexConfigurationException(String.format("Cannot create snapshots for LEGACY index [%s]. Please re-index with Elasticsearch.", indexName));
        esSnapshotProvider.createSnapshot(indexName, snapshotName);
    }

    public void restoreSnapshot(String indexName, String snapshotName) throws IndexConfigurationException, IndexMetadataException {
        // Restoring closes and replaces the live index, so both DELETE and CREATE are required,
        // DELETE being checked first.
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.DELETE);
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.CREATE);
        IndexMetadata indexMetadata = indexMetadataManager.getIndexMetadata(indexName);
        if(indexMetadata == null)
            throw new IndexConfigurationException(String.format("Index [%s] does not exist.", indexName));
        if(!indexMetadata.getIndexProvider().equals("ELASTIC_SEARCH"))
            throw  new IndexConfigurationException(String.format("Cannot create snapshots for legacy index[%s]. Please reindex with Elasticsearch.", indexName));
        esSnapshotProvider.restoreSnapshot(indexName, snapshotName);
    }

    public void deleteSnapshot(String indexName, String snapshotName) throws IndexConfigurationException, IndexMetadataException {
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.DELETE);
        // Deletion checks only that the index is known, not its provider.
        IndexMetadata indexMetadata = indexMetadataManager.getIndexMetadata(indexName);
        if(indexMetadata == null)
            throw new IndexConfigurationException(String.format("Index [%s] does not exist.", indexName));
        esSnapshotProvider.deleteSnapshot(indexName, snapshotName);
    }

    /**
     * No permission check is made for either status query.
     */
    public Map getRestoreStatus() throws IndexConfigurationException {
        return esSnapshotProvider.getRestoreStatus();
    }

    public List<Map> getSnapshotsStatus() throws IndexConfigurationException {
        return esSnapshotProvider.getSnapshots();
    }


}
