/*
 * Declares one synchronous, point-to-point remote call that reports whether an index with the
 * given name exists, bound to the ESAdminClientBean on runtime nodes.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

@RemoteManager(beanName = "ESAdminClientBean", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface ESAdminProvider {
    public  boolean isIndexExists(String indexName);
}
