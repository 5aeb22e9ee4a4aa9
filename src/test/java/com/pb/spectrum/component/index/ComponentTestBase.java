/*
 * Gives each component test a new search engine client on its own temporary data folder, with the
 * component's Spring context loaded on it, and tears both down after the test. Subclasses get
 * beans by name through bean and build index metadata with field and metadata; the index folder
 * lies under the test's temporary root. Teardown also empties the index engine pool, clears the
 * system properties that tests set and resets two static retry settings, since these outlive one
 * test's context.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.api.platform.PlatformServer;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.impl.IndexConfigurationManagerImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Loads the component's context with the host's stand-ins, as the start does, on a search engine
 * data folder of its own.
 */
public abstract class ComponentTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Client client;
    protected ConfigurableApplicationContext context;

    @Before
    public void loadComponent() throws IOException {
        // The folder comes from the rule, so the engine's data is deleted with it after each test.
        client = new Client(temp.newFolder("es-data"));
        context = PlatformServer.loadComponent(client);
    }

    @After
    public void closeComponent() throws IndexerException {
        // The engine pool is shared by the whole JVM
        for (String indexName : IndexPoolableObjectManager.listAllInstanceNamesFromPool()) {
            // Engines are removed through the pool bean while the context is still open; the
            // context is closed only after.
            bean("IndexPoolableObjectManager", IndexPoolableObjectManager.class).removeIndexEngineInstanceFromPool(indexName);
        }
        context.close();
        for (String property : new String[] {"security.denied", "platform.cluster.enabled", "index.provider.default", "es.path.repo"}) {
            System.clearProperty(property);
        }
        // Static fields keep any value a test set through JMX, so they go back to 3 and 5000
        // before the next test.
        IndexConfigurationManagerImpl.maxESExceptionRetryCount = 3;
        IndexConfigurationManagerImpl.maxESExceptionRetryInterval = 5000;
    }

    protected <T> T bean(String name, Class<T> type) {
        return context.getBean(name, type);
    }

    protected static IndexField field(String name, boolean analyzed, boolean stored, IndexFieldType type, String analyzer) {
        // The one name given is used for both of the field's names.
        return new IndexField(name, name, analyzed, stored, type, analyzer);
    }

    /** Metadata of an index with the given fields, its Lucene folder under the test's folder. */
    protected IndexMetadata metadata(String name, String primaryKey, IndexField... fields) throws IOException {
        IndexMetadata metadata = new IndexMetadata();
        metadata.setIndexName(name);
        metadata.setPrimaryKey(primaryKey);
        metadata.setIndexFields(new ArrayList<>(Arrays.asList(fields)));
        metadata.setIndexDirPath(temp.getRoot().getAbsolutePath() + "/indexes");
        return metadata;
    }
}
