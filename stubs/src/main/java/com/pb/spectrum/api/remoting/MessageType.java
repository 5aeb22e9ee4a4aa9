/* Stand-in for the host platform's remoting message kinds. */
package com.pb.spectrum.api.remoting;

public enum MessageType { PointToPoint }
