/*
 * Read-only index configuration, made up of the base and backup directory paths and a summary
 * listing of all indexes. The annotation publishes it as a synchronous point-to-point remote call
 * on configuration nodes, bound to the bean named IndexConfigurationManager, which the manager
 * interface extends.
 */
package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.Collection;

@RemoteManager(beanName = "IndexConfigurationManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface IndexConfigurationProvider
{
    public String getIndexBaseDirPath() throws IndexConfigurationException;
    
    public String getIndexBackupDirPath() throws IndexConfigurationException;
    
    public Collection<IndexMetaDataSummary> listIndex() throws IndexMetadataException;
    
}
