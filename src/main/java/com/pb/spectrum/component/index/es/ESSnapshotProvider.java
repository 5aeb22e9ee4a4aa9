package com.pb.spectrum.component.index.es;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;

import java.util.List;
import java.util.Map;

/**
 * Calls go as synchronous point-to-point remote messages (async = false) to runtime nodes through
 * the bean named ESAdminClientBean, so every method here runs remotely and signals failure as
 * IndexConfigurationException.
 */
@RemoteManager(beanName = "ESAdminClientBean", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface ESSnapshotProvider {

    /**
     * Creates the snapshots repository.
     *
     * @throws IndexConfigurationException
     */

    public void createSnapshotsRepository(String repositoryName, boolean reloadConfig)
            throws IndexConfigurationException;

    public void createSnapshot(String repositoryName, String snapshotName) throws IndexConfigurationException;

    /**
     * Restore the snapshot with respect to the repository name
     *
     * @throws IndexConfigurationException
     */
    public void restoreSnapshot(String repositoryName, String snapshotName) throws IndexConfigurationException;

    /**
     * Delete the snapshot with respect to the repository name
     *
     * @throws IndexConfigurationException
     */

    public void deleteSnapshot(String repositoryName, String snapshotName) throws IndexConfigurationException;

    /**
     * 
     * @return Map of phase details of snapshot restoration
     * @throws IndexConfigurationException
     */
    public Map getRestoreStatus() throws IndexConfigurationException;
    /**
     * 
     * @return Get records for all snapshots
     * @throws IndexConfigurationException
     */
    public List<Map> getSnapshots() throws IndexConfigurationException;

}
