package renretia.search.solr;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.crypto.ConfigurationEncryptor;
import renretia.model.Content;
import renretia.model.Field;
import renretia.model.Query;

/**
 * The Solr of the tests and the example: solr-core's JettySolrRunner on 127.0.0.1 at a free port,
 * started once per JVM from the Solr home in src/test/resources/solr (cores "docs" and
 * "related"; its /suggest handler asks for the Basic credentials of user "reader"). It writes the platform settings from test-platforms.properties, with ${solr.url}
 * replaced by its URL, and points the application at them.
 */
public final class SolrTestServer {

    /**
     * The Solr home copied out of the class path, one file per entry; the directories between are
     * made on copy.
     */
    private static final String[] HOME = {"solr.xml", "security.json", "configsets/basic/conf/solrconfig.xml",
            "configsets/basic/conf/schema.xml", "docs/core.properties", "related/core.properties"};

    private static JettySolrRunner jetty;

    private SolrTestServer() {
    }

    /**
     * Starts the server on the first call only; later calls return the same URL. Synchronized so
     * test classes running at once never start two servers.
     */
    public static synchronized String baseUrl() throws Exception {
        if (jetty == null) {
            // A new temporary home on each start, so no index data is left from an earlier server.
            Path home = Files.createTempDirectory("solr-home");
            for (String file : HOME) {
                Path target = home.resolve(file);
                // Entries such as configsets/basic/conf/schema.xml need their parent directories
                // first.
                Files.createDirectories(target.getParent());
                try (InputStream in = SolrTestServer.class.getResourceAsStream("/solr/" + file)) {
                    Files.copy(in, target);
                }
            }
            // Set before start so the server's logs go into the temporary home.
            System.setProperty("solr.log.dir", home.toString());
            // the password that decrypts the ENC(...) values of test-platforms.properties
            System.setProperty(ConfigurationEncryptor.PASSWORD_PROPERTY, "test-key");
            // Port 0 lets the system pick a free port, so the URL is known only after start.
            jetty = new JettySolrRunner(home.toString(), JettyConfig.builder().setContext("/solr").setPort(0).stopAtShutdown(true).build());
            jetty.start();
            try (InputStream in = SolrTestServer.class.getResourceAsStream("/test-platforms.properties")) {
                Path settings = home.resolve("platforms.properties");
                // Written only after start, because ${solr.url} needs the port chosen at start.
                Files.writeString(settings, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${solr.url}", jetty.getBaseUrl().toString()));
                // ConfiguredPlatformProvider reads and keeps its settings on first use, so this
                // must be set before any configured platform is asked for.
                System.setProperty(ConfiguredPlatformProvider.SETTINGS_PROPERTY, settings.toString());
            }
        }
        return jetty.getBaseUrl().toString();
    }

    /**
     * After a stop, the next baseUrl starts another server in a new home, on a new port.
     */
    public static synchronized void stop() throws Exception {
        if (jetty != null) {
            jetty.stop();
            jetty = null;
        }
    }

    /**
     * @return a platform made with new, behind the licence check, on the core, emptied
     */
    public static HttpSolrPlatform platform(String core) throws Exception {
        Injector injector = RenreTiaApplication.getInstance().getInjector();
        // Made with new rather than by the injector, so the licence interceptor does not wrap this
        // platform.
        HttpSolrPlatform platform = new HttpSolrPlatform(injector.getInstance(SolrQueryAdapter.class),
                injector.getInstance(SolrResponseAdapter.class), injector.getInstance(SolrContentAdapter.class),
                new EventBus(), new ConfigurationEncryptor());
        // baseUrl starts the server if it is not running yet.
        platform.setParameterValue(HttpSolrPlatform.HOST, baseUrl() + "/" + core);
        Query all = new Query();
        all.setValue("*:*");
        // The server is shared by the whole JVM, so the core is emptied to give each caller only
        // its own documents.
        platform.delete(all);
        return platform;
    }

    /**
     * Takes name, value pairs; an Object[] value makes a field with several values. For example,
     * ("a", "x", "b", new Object[]{1, 2}) gives a=[x] and b=[1, 2]. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Content content(String id, Object... namesAndValues) {
        Content content = new Content(id);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object values = namesAndValues[i + 1];
            content.addField(new Field((String) namesAndValues[i], values instanceof Object[] ? (Object[]) values : new Object[]{values}));
        }
        return content;
    }
}
