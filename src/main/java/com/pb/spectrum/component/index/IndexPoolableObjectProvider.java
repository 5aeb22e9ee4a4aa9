/*
 * Declares two synchronous, point-to-point remote calls bound to the IndexPoolableObjectManager
 * bean on runtime nodes: deleting an index described by its metadata, and creating one with given
 * shard and replica counts.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

@RemoteManager(beanName = "IndexPoolableObjectManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface IndexPoolableObjectProvider {

    public void disposeAndDeleteIndex(IndexMetadata indexMetadata) throws IndexerException;

    public void createESIndex(IndexMetadata indexMetadata, Integer numShards, Integer numReplica);
}
