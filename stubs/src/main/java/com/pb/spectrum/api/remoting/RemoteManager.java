/* Stand-in for the host platform's remoting annotation: marks a manager interface that the host calls
   on another node. Nothing processes it here: in one process a remote manager is the local bean. */
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {
    String beanName();
    NodeFilter nodeType();
    MessageType destinationType();
    boolean async();
}
