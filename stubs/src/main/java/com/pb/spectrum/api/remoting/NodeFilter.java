/* Stand-in for the host platform's remoting node kinds (the kind of node that serves a remote manager). */
package com.pb.spectrum.api.remoting;

public enum NodeFilter { Runtime, Configuration }
