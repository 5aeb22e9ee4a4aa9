/* Stand-in for the host platform's platform information: cluster mode comes from the system
   property platform.cluster.enabled (default false). */
package com.pb.spectrum.api.platform;

public class PlatformInfo {

    public boolean isClusterEnabled() {
        return Boolean.getBoolean("platform.cluster.enabled");
    }
}
