/* Stand-in for the platform's server, which hosts the search index component: it creates the platform
   beans (entity store, permission service, platform info, search engine client), loads the component's
   Spring context with them, publishes its REST and SOAP services through CXF and leaves its MBeans on
   the platform MBean server. */
package com.pb.spectrum.api.platform;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.component.api.index.elasticsearch.Client;

import java.io.File;
import java.util.ArrayList;

import javax.jws.WebService;
import javax.ws.rs.Path;
import javax.xml.ws.Endpoint;

import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class PlatformServer {

    public static final String COMPONENT_CONTEXT = "META-INF/spring/search-index-context.xml";

    /** The search engine client on the data folder that the system property es.path.data names. */
    public static Client createClient() {
        return new Client(new File(System.getProperty("es.path.data", "target/es-data")));
    }

    /** Loads the component's context as a child of the platform's beans. */
    public static ConfigurableApplicationContext loadComponent(Client client) {
        GenericApplicationContext platform = new GenericApplicationContext();
        platform.getBeanFactory().registerSingleton("entityManager", new EntityManager());
        platform.getBeanFactory().registerSingleton("securityManager", new ProductSecurityManager());
        platform.getBeanFactory().registerSingleton("platformInfo", new PlatformInfo());
        platform.getBeanFactory().registerSingleton("client", client);
        platform.refresh();
        return new ClassPathXmlApplicationContext(new String[] {COMPONENT_CONTEXT}, platform);
    }

    /** Publishes every @Path bean under baseAddress/rest and every @WebService bean under baseAddress/soap/serviceName. */
    public static void publish(ConfigurableApplicationContext context, String baseAddress) {
        JAXRSServerFactoryBean rest = new JAXRSServerFactoryBean();
        rest.setAddress(baseAddress + "/rest");
        rest.setServiceBeans(new ArrayList<>(context.getBeansWithAnnotation(Path.class).values()));
        rest.setProvider(context.getBean("jsonProvider"));
        rest.create();
        for (Object bean : context.getBeansWithAnnotation(WebService.class).values()) {
            Endpoint.publish(baseAddress + "/soap/" + bean.getClass().getAnnotation(WebService.class).serviceName(), bean);
        }
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = loadComponent(createClient());
        Runtime.getRuntime().addShutdownHook(new Thread(context::close));
        String baseAddress = "http://localhost:" + Integer.getInteger("platform.port", 8080);
        publish(context, baseAddress);
        System.out.println("Search index services at " + baseAddress + "/rest and " + baseAddress + "/soap");
    }
}
