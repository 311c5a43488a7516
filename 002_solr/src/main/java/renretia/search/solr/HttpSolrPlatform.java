/*
 * Supplies SolrPlatform with SolrJ HTTP clients. getServer turns the host parameter and the
 * query's collection into a URL and returns the client cached for it, building one on first use
 * with the configured time-out for both connecting and reading, an optional preconfigured HTTP
 * client, and the global authorisation.
 */
package renretia.search.solr;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.model.Query;
import renretia.platform.PlatformException;

/**
 * A Solr platform reached over HTTP at the URL of its "host" parameter (the first one when several
 * are listed). A query's collection, when set, names the core under that URL.
 */
public class HttpSolrPlatform extends SolrPlatform {

    private static final Logger logger = LoggerFactory.getLogger(HttpSolrPlatform.class);

    public static final String HOST = "host";

    // One client per URL, so that its connections are reused.
    private final Map<String, SolrClient> servers = new ConcurrentHashMap<>();

    @Inject
    public HttpSolrPlatform(SolrQueryAdapter queryAdapter,
                            SolrResponseAdapter responseAdapter,
                            SolrContentAdapter contentAdapter,
                            EventBus eventBus,
                            ConfigurationEncryptor configurationEncryptor) {
        super(queryAdapter, responseAdapter, contentAdapter, eventBus, configurationEncryptor);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    protected SolrClient getServer(Query query) throws PlatformException {
        String url = getParameterStringValue(HOST).split(",")[0].trim();
        if (query.getCollection() != null && !query.getCollection().isEmpty()) {
            url = url + "/" + query.getCollection();
        }
        // ConcurrentHashMap.computeIfAbsent creates at most one client per URL even under
        // concurrent searches.
        return servers.computeIfAbsent(url, this::createServer);
    }

    private SolrClient createServer(String url) {
        logger.debug("Connecting to Solr at {}", url);
        // TIME_OUT is read only when a client is built, so a later change does not reach URLs
        // already cached; a non-numeric value throws NumberFormatException.
        int timeOut = Integer.parseInt(getParameterStringValue(TIME_OUT));
        HttpSolrClient.Builder builder = new HttpSolrClient.Builder(url)
                .withConnectionTimeout(timeOut)
                .withSocketTimeout(timeOut);
        preConfigureServer().ifPresent(builder::withHttpClient);
        HttpSolrClient server = builder.build();
        addGlobalAuthorisation(server);
        return server;
    }
}
