package renretia.search.solr.suggestions.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.crypto.ConfigurationEncryptor;
import renretia.io.XMLParser;
import renretia.model.Query;
import renretia.platform.Platform;

/**
 * Processes the suggestions returned in the response XML of the Solr suggest request.
 */
public class SolrSuggestionsRetriever {

    private static final Logger logger = LoggerFactory.getLogger(SolrSuggestionsRetriever.class);

    private Platform platform;

    private String[] solrSuggesters;

    protected static final String SOLR_SUGGESTER_PARAM = "suggest.dictionary";

    static final String WT_XML = "wt=xml";

    /**
     * The constructor of the SolrSuggestionsRetriever, this takes the target platform. It also takes
     * a parameter of comma separated suggester names. Supply an empty String as the solrSuggesters
     * parameter to add no suggester names to the request.
     *
     * @param platform The target platform.
     * @param solrSuggesters Comma separated suggesters to be used for the currently executing query.
     */
    public SolrSuggestionsRetriever(Platform platform, String solrSuggesters) {
        this.platform = platform;
        // An empty string gives no suggesters instead of one empty name, which split would
        // produce.
        this.solrSuggesters = solrSuggesters.isEmpty() ? new String[0] : solrSuggesters.split(",");
    }

    /**
     * Fetches all the suggestions from the supplied platform. It applies all of the suggesters
     * listed to the URL.
     *
     * @param query The query to be executed.
     * @param url The fully formatted url, with parameters except for those required for the suggester to
     *            function.
     * @return the suggestions of each suggester, keyed by suggester name
     */
    public Map<String, List<String>> query(Query query, String url) {

        String suggestionsQueryUrl = buildSuggestionsQueryUrl(url);

        logger.debug("Solr suggestions query URL: {}", suggestionsQueryUrl);

        // A new client per call, closed by try-with-resources, so no connection state is shared
        // between requests.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(suggestionsQueryUrl);
            httpGet.addHeader("Content-Type", "application/xml");

            UsernamePasswordCredentials credentials = getServiceAccountCredentials();
            if (credentials != null) {
                // Credentials are sent pre-emptively as a Basic header instead of waiting for a
                // challenge.
                httpGet.addHeader(new BasicScheme().authenticate(credentials, httpGet, null));
            }

            HttpResponse response = httpClient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Only 200 is parsed; any other status, authentication failure or I/O failure ends
                // in an empty map.
                return parse(response.getEntity().getContent(), query);
            } else {
                logger.error("Received {} status code with reason phrase: {}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }

        } catch (AuthenticationException ex) {
            logger.error("Unable to authenticate.", ex);
        } catch (IOException ex) {
            logger.error("Unable to acquire query suggestions.", ex);

        }

        return Collections.emptyMap();
    }

    protected String buildSuggestionsQueryUrl(String url) {
        // Add our suggester parameters (100% based on config file and not that passed through in the query)
        if (solrSuggesters != null && solrSuggesters.length > 0) {
            for (String suggester : solrSuggesters) {
                StringBuilder builder = new StringBuilder(url);
                url = builder.append("&").append(SOLR_SUGGESTER_PARAM).append("=").append(suggester).toString();
            }
        }

        // If the request does not already have wt=xml param
        if (!url.contains(WT_XML)) {
            StringBuilder builder = new StringBuilder(url);
            url = builder.append("&").append(WT_XML).toString();
        }

        return url;
    }

    private UsernamePasswordCredentials getServiceAccountCredentials() {

        logger.trace("Checking to see if user impersonation is enabled.");

        ConfigurationEncryptor encryptor = RenreTiaApplication.getInstance().getInjector().getInstance(ConfigurationEncryptor.class);

        String username = platform.getParameterStringValue("userName");
        String password = encryptor.decrypt(platform.getParameterStringValue("password"));

        // Both user name and password must be non-empty, otherwise no header is added and the
        // request goes unauthenticated.
        if (!username.isEmpty() && !password.isEmpty()) {
            return new UsernamePasswordCredentials(username, password);
        } else {
            logger.error("User has enabled impersonation via a service account but the service account credentials are incomplete.");
        }

        return null;
    }

    /**
     * The XML parser keys elements as "tag$$name" maps by their name attribute; the path is
     * response, suggest, suggester name, then the query text as Solr echoes it.
     */
    protected Map<String, List<String>> parse(InputStream input, Query query) throws IOException {

        XMLParser parser = new XMLParser();
        Map<String, Object> response = (Map<String, Object>) parser.parse(input);
        Map<String, Object> rootNode = (Map<String, Object>) response.get("lst$$name");
        Map<String, Object> suggestNode = (Map<String, Object>) rootNode.get("suggest");
        Map<String, Object> nextNode = (Map<String, Object>) suggestNode.get("lst$$name");
        Map<String, List<String>> suggestions = new LinkedHashMap<>();

        for (String suggester : solrSuggesters) {
            Map<String, Object> node = (Map<String, Object>) nextNode.get(suggester);
            if (node != null) {
                node = (Map<String, Object>) node.get("lst$$name");
                // One entry per suggester, keyed by the query text as Solr echoes it, which may
                // differ from the raw query value (e.g. wrapped in parentheses).
                node = (Map<String, Object>) node.values().iterator().next();
                Map<String, Object> intName = (Map<String, Object>) node.get("int$$name");
                List<String> values = new ArrayList<>();

                if (Integer.parseInt((String) intName.get("numFound")) > 0) {
                    logger.debug("Processing query suggestions");
                    node = (Map<String, Object>) node.get("arr$$name");
                    node = (Map<String, Object>) node.get("suggestions");

                    // A single suggestion comes back as one map, several as a list, so both shapes
                    // are handled.
                    Object lst = node.get("lst");
                    // If there is only 1 suggestion node in the response
                    if (lst instanceof Map) {
                        Map<String, Object> strName = (Map<String, Object>) ((Map) lst).get("str$$name");
                        Object term = strName.get("term");
                        if (term instanceof String) {
                            values.add((String) term);
                        } else {
                            logger.debug("Unable to retrieve term from Solr suggestions retriever response.");
                        }
                    } else if (lst instanceof ArrayList) {
                        for (Map<String, Object> entry : (ArrayList<Map<String, Object>>) lst) {
                            Map<String, Object> strName = (Map<String, Object>) entry.get("str$$name");
                            Object term = strName.get("term");
                            if (term instanceof String) {
                                values.add((String) term);
                            } else {
                                logger.debug("Unable to retrieve term from Solr suggestions retriever response.");
                            }
                        }
                    } else {
                        logger.debug("Unable to retrieve term from Solr suggestions retriever response");
                    }

                } else {
                    logger.debug("The response from the Solr suggestions retriever contained no terms.");
                }

                // A suggester found in the response but with no hits still gets an empty list, so
                // it shows as an empty group.
                suggestions.put(suggester, values);
            } else {
                logger.warn("The name of the Solr suggester {} was not found in the response. You may need to check your suggestion configuration.", suggester);
            }
        }

        // An empty map is returned as the shared immutable empty map rather than the local one.
        if (!suggestions.isEmpty()) {
            return suggestions;
        }

        return Collections.emptyMap();
    }
}
