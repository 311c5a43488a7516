/*
 * Abstract base for Solr-backed platforms that turns common queries and content into SolrJ calls
 * and maps the answers back. search, suggest, terms and queryUrl run a query through queryAdapter,
 * fetch a client from the subclass's getServer(query), and hand results to responseAdapter or
 * reshape them into maps. store, update and delete write through contentAdapter or a
 * delete-by-query, then call commit, which only commits when the autoCommit parameter is true.
 * Subclasses supply getServer and can use preConfigureServer and addGlobalAuthorisation while
 * building clients. Both of those change static SolrJ or JVM-wide settings, so they affect every
 * client created after them.
 */
package renretia.search.solr;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Lookup;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.Krb5HttpClientBuilder;
import org.apache.solr.client.solrj.impl.SolrHttpClientContextBuilder;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SuggesterResponse;
import org.apache.solr.client.solrj.response.TermsResponse;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.license.LicenseRestricted;
import renretia.model.Content;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.AbstractPlatform;
import renretia.platform.ContentAdapter;
import renretia.platform.PlatformException;
import renretia.platform.QueryAdapter;
import renretia.platform.ResponseAdapter;
import renretia.ui.jsp.util.http.PreemptiveAuthInterceptor;

public abstract class SolrPlatform extends AbstractPlatform {

    private static final Logger logger = LoggerFactory.getLogger(SolrPlatform.class);

    // Solr handler definitions
    public static final String REQUEST_HANDLER = "requestHandler";

    // Solr express properties
    public static final String TIME_OUT = "timeOut";
    public static final String STRATEGY = "strategy";
    public static final String STRATEGY_COMBINE = "combine";
    public static final String IGNORE_APPLIED_FILTERS = "ignoreAppliedFilters";
    public static final String BACKWARDS_COMPATIBLE = "backwardsCompatible";
    public static final String GROUP_FIELD = "groupField";

    // HTTP properties
    public static final String REQUEST_METHOD = "requestMethod";
    public static final String HIGHLIGHT = "highlight";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";

    // HTTP auto-commit
    private static final String AUTO_COMMIT = "autoCommit";

    // Kerberos properties
    private static final String KERBEROS_ENABLED = "kerberos-enabled";
    private static final String KERBEROS_LOGIN_CONFIG = "kerberos-login-config";
    protected static final String KERBEROS_JAAS_CONTEXT_KEY = "kerberos-jaas-context-key";
    protected static final String KERBEROS_JAAS_CONTEXT_KEY_DEFAULT = "Client";

    private static final String DEFAULT_SUGGEST_REQUEST_HANDLER = "/suggest";
    private static final String DEFAULT_TERMS_REQUEST_HANDLER = "/terms";

    /**
     * Builds a new formatter on each call, since SimpleDateFormat holds mutable state. It uses the
     * JVM default time zone, and the quoted 'Z' is printed as a literal letter whatever that zone
     * is.
     */
    public static DateFormat dateFormat() {
        // format in the default (local) time zone
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Same pattern as dateFormat, but pinned to UTC. For example, an instant at 12:00 UTC prints
     * as "...T12:00:00.000Z" on any host.
     */
    public static DateFormat dateFormatInUTC() {
        // format in UTC time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * Adapters injected by the subclass. search, suggest, terms and queryUrl use queryAdapter,
     * search uses responseAdapter, and store and update use contentAdapter.
     */
    protected QueryAdapter<SolrQuery> queryAdapter;
    protected ResponseAdapter<QueryResponse> responseAdapter;
    protected ContentAdapter<SolrInputDocument> contentAdapter;
    /**
     * Used only to decrypt the configured password in addGlobalAuthorisation.
     */
    protected ConfigurationEncryptor configurationEncryptor;

    public SolrPlatform(QueryAdapter<SolrQuery> queryAdapter,
                        ResponseAdapter<QueryResponse> responseAdapter,
                        ContentAdapter<SolrInputDocument> contentAdapter,
                        EventBus eventBus,
                        ConfigurationEncryptor configurationEncryptor) {

        super(eventBus);

        this.queryAdapter = queryAdapter;
        this.responseAdapter = responseAdapter;
        this.contentAdapter = contentAdapter;
        this.configurationEncryptor = configurationEncryptor;

        // Default parameters, set before any call reads them. resultIDField "id" matches the id
        // name the content adapter falls back to, and autoCommit true makes every write commit at
        // once.
        setParameter(new Parameter("resultIDField", "id"));
        setParameter(new Parameter(REQUEST_HANDLER, ""));
        setParameter(new Parameter(TIME_OUT, 5000));
        setParameter(new Parameter(STRATEGY));
        setParameter(new Parameter(IGNORE_APPLIED_FILTERS, false));
        setParameter(new Parameter(BACKWARDS_COMPATIBLE, false));
        setParameter(new Parameter(HIGHLIGHT, true));
        setParameter(new Parameter(AUTO_COMMIT, true));
    }

    /**
     * An empty query text without a defaultQuery parameter skips Solr entirely. In that case an
     * empty Response still goes through validate with a null suggestion.
     */
    @LicenseRestricted(capability = "solr")
    @Override
    public Response search(Query query) throws PlatformException {

        Response response = new Response();

        String suggestion = null;

        if (query.getValue().getActualAsString().length() > 0 || hasParameter("defaultQuery")) {

            SolrQuery solrQuery = queryAdapter.map(this, query);

            try {

                long startTime = System.currentTimeMillis();

                QueryResponse engineResponse = getServer(query).query(solrQuery, getRequestMethod());

                // A spellcheck collation is kept as a suggestion only when autoCorrect is on, the
                // search found zero documents, and Solr returned a collated result. Each link in
                // the chain is null-checked first.
                if (getParameterBooleanValue("autoCorrect") && engineResponse != null && engineResponse.getResults() != null &&
                        engineResponse.getResults().getNumFound() < 1L && engineResponse.getSpellCheckResponse() != null &&
                        engineResponse.getSpellCheckResponse().getCollatedResult() != null) {
                    suggestion = engineResponse.getSpellCheckResponse().getCollatedResult();
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Searching Solr with {} took {} ms", solrQuery, System.currentTimeMillis() - startTime);
                }

                // The adapter fills the Response created above in place, so search returns that
                // same object after validate.
                responseAdapter.map(this, query, response, engineResponse);

            } catch (SolrException se) {

                int httpCode = se.code();

                if (SolrException.ErrorCode.UNAUTHORIZED.code == httpCode) {
                    unauthorisedRequest(se);
                }

                throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, se);

            } catch (CloneNotSupportedException cnse) {

                logger.debug("Error when searching Solr with {}", solrQuery);

                throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, cnse);
               
            } catch (SolrServerException e) {

                logger.debug("Error when searching Solr with {}", solrQuery);

                // A refused connection reports the platform as not responding and wraps the
                // underlying cause. Any other SolrServerException is treated as a bad query.
                if (e.getCause() instanceof ConnectException) {
                    throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e.getCause());
                } else {
                    throw new PlatformException(PlatformException.Type.INVALID_QUERY, this, e);
                }

            } catch (Exception e) {

                logger.debug("Error when searching Solr with {}", solrQuery);

                throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);
            }
        }

        return validate(query, response, suggestion);
    }

    /**
     * Hook for subclasses that react to 401 responses. It runs just before search throws, so it
     * cannot stop the exception.
     */
    protected void unauthorisedRequest(SolrException se) {
        logger.debug("The request to Solr was unauthorised");
    }

    /**
     * Maps all items in one batch and sends them in a single add, then commits only if autoCommit
     * is set. The catch order matters: MalformedURLException is an IOException, so it has to
     * precede the IOException branch to be reported as a configuration error.
     */
    @LicenseRestricted(capability = "solr")
    public void store(Content... items) throws PlatformException {
        prepareForStoring();
        try {

            SolrClient server = getServer();
                server.add(contentAdapter.mapBatch(this, items));

            commit(server);

        } catch (SolrServerException e) {
            throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);
        } catch (MalformedURLException e) {
            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, e);
        } catch (IOException e) {
            throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e);
        }
    }

    @LicenseRestricted(capability = "solr")
    public void update(Content... items) throws PlatformException {
        prepareForStoring();
        try {

            SolrClient server = getServer();

            // The atomic-update overload of mapBatch only exists on SolrContentAdapter. If another
            // adapter type was injected, a fresh SolrContentAdapter is used instead.
            SolrContentAdapter solrContentAdapter = (contentAdapter instanceof SolrContentAdapter) ?
                    (SolrContentAdapter) contentAdapter :
                    new SolrContentAdapter();

            // use atomic update syntax
            server.add(solrContentAdapter.mapBatch(this, (Object v) -> {
                // Wraps each non-id field's value (a list when it has several) as {"set": value},
                // the Solr atomic-update command, so only the given fields are replaced; the id
                // stays a plain value so Solr can find the document.
                Map<String, Object> fieldModifier = new HashMap<>(1);
                fieldModifier.put("set", v);
                return fieldModifier;
            }, items));

            commit(server);

        } catch (SolrServerException e) {
            throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);
        } catch (MalformedURLException e) {
            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, e);
        } catch (IOException e) {
            throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e);
        }
    }

    @LicenseRestricted(capability = "solr")
    public void delete(Query query) throws PlatformException {
        // Commits only if autoCommit is on. Otherwise the deletion stays pending until Solr
        // commits by other means.
        try {

            SolrClient server = getServer(query);
                // Deletes what the query and all its filters match together, as search finds it.
                server.deleteByQuery(SolrQueryAdapter.getMergedQueryAndFilterString(query, this));

            commit(server);

        } catch (SolrServerException e) {
            throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);
        } catch (MalformedURLException e) {
            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, e);
        } catch (IOException e) {
            throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e);
        }
    }

    /**
     * When Kerberos is enabled, the method writes the JAAS app name and login config into JVM
     * system properties. It then installs a Kerberos builder and request-context builder as static
     * HttpClientUtil settings and returns a client built from them. It returns empty otherwise, so
     * the caller builds its own client.
     */
    protected Optional<HttpClient> preConfigureServer() {

        if (isKerberosEnabled()) {

            logger.debug("Kerberos authentication requested to access Solr");
            logger.debug("Kerberos authetication will use the jaas client config file: {}", getParameterStringValue(KERBEROS_LOGIN_CONFIG));

            final String kbClientContextKey = getKerberosClientContextKey();

            System.setProperty("solr.kerberos.jaas.appname", kbClientContextKey);
            logger.debug("Solr Kerberos client context key {}", kbClientContextKey );
            System.setProperty("java.security.auth.login.config", getParameterStringValue(KERBEROS_LOGIN_CONFIG));

            HttpClientUtil.setHttpClientBuilder(new Krb5HttpClientBuilder().getHttpClientBuilder(Optional.empty()));

            SolrHttpClientContextBuilder contextBuilder = new SolrHttpClientContextBuilder();

            // These providers look up the current global HttpClientUtil builder each time they are
            // asked, not when they are created. A builder installed later would therefore be
            // picked up.
            contextBuilder.setAuthSchemeRegistryProvider(new SolrHttpClientContextBuilder.AuthSchemeRegistryProvider() {
                @Override
                public Lookup<AuthSchemeProvider> getAuthSchemeRegistry() {
                    return HttpClientUtil.getHttpClientBuilder().getAuthSchemeRegistryProvider().getAuthSchemeRegistry();
                }
            });

            contextBuilder.setCookieSpecRegistryProvider(new SolrHttpClientContextBuilder.CookieSpecRegistryProvider() {
                @Override
                public Lookup<CookieSpecProvider> getCookieSpecRegistry() {
                    return HttpClientUtil.getHttpClientBuilder().getCookieSpecRegistryProvider().getCookieSpecRegistry();
                }
            });

            contextBuilder.setDefaultCredentialsProvider(new SolrHttpClientContextBuilder.CredentialsProviderProvider() {
                @Override
                public CredentialsProvider getCredentialsProvider() {
                    return HttpClientUtil.getHttpClientBuilder().getCredentialsProviderProvider().getCredentialsProvider();
                }
            });

            HttpClientUtil.setHttpClientRequestContextBuilder(contextBuilder);

            return Optional.of(HttpClientUtil.createClient(null));
        }

        return Optional.empty();
    }

    /**
     * Both conditions are required: the kerberos-enabled flag must be true and a non-empty
     * login-config path must be set. A flag with no config path leaves Kerberos off.
     */
    protected boolean isKerberosEnabled() {
        return hasParameter(KERBEROS_ENABLED) && getParameterBooleanValue(KERBEROS_ENABLED)
                && hasParameter(KERBEROS_LOGIN_CONFIG) && !getParameterStringValue(KERBEROS_LOGIN_CONFIG).isEmpty();
    }

    /**
     * An empty kerberos-jaas-context-key parameter falls back to "Client".
     */
    protected String getKerberosClientContextKey() {
        return !getParameterStringValue(KERBEROS_JAAS_CONTEXT_KEY).isEmpty() ? getParameterStringValue(KERBEROS_JAAS_CONTEXT_KEY) : KERBEROS_JAAS_CONTEXT_KEY_DEFAULT;
    }

    /**
     * Credentials are read only when both userName and password are set. The password is decrypted
     * before use. The interceptor is registered with HttpClientUtil rather than attached to the
     * passed client, which appears only in the log line.
     */
    protected void addGlobalAuthorisation(SolrClient server) {
        // add credentials if they have been set
        if (hasParameter(USER_NAME) && hasParameter(PASSWORD)) {

            final String userName = getParameterStringValue(USER_NAME);
            final String password = configurationEncryptor.decrypt(getParameterStringValue(PASSWORD));

            logger.debug("Using basic HTTP authentication for Solr server {}", server.toString());

            HttpClientUtil.addRequestInterceptor(new PreemptiveAuthInterceptor(userName, password));
        }
    }

    protected abstract SolrClient getServer(Query query) throws PlatformException;

    /**
     * Uses a blank Query, for writes that have no query of their own to route by.
     */
    protected SolrClient getServer() throws PlatformException {
        return getServer(new Query());
    }

    /**
     * A String value is converted by enum name, so it must match a SolrRequest.METHOD constant
     * exactly, or valueOf throws IllegalArgumentException. A missing, null or non-String value
     * falls back to POST.
     */
    protected SolrRequest.METHOD getRequestMethod() {
        if (hasParameter(REQUEST_METHOD) && getParameterValue(REQUEST_METHOD) != null && (getParameterValue(REQUEST_METHOD) instanceof String)) {
            return SolrRequest.METHOD.valueOf((String) getParameterValue(REQUEST_METHOD));
        } else {
            return SolrRequest.METHOD.POST;
        }
    }

    /**
     * Applies the same empty-text and defaultQuery guard as search. Failures in sendQuery come
     * back as null, so an error, a missing suggester section or a blank query all yield the
     * immutable empty map.
     */
    public Map<String, List<String>> suggest(Query query) {

        Map<String, List<String>> suggestions = Collections.emptyMap();

        if (query.getValue().getActualAsString().length() > 0 || hasParameter("defaultQuery")) {

           QueryResponse engineResponse = sendQuery(query, DEFAULT_SUGGEST_REQUEST_HANDLER);

           if (engineResponse != null) {

               SuggesterResponse suggesterResponse = engineResponse.getSuggesterResponse();

               if (suggesterResponse != null) {
                    logger.trace("Received {} suggestions for query {}", suggesterResponse.getSuggestedTerms().size(), query.getValue());
                   return suggesterResponse.getSuggestedTerms();
               }

           }

        } else {
            logger.trace("No query passed to Solr suggestions service - returning empty list");
        }

        return suggestions;
    }

    /**
     * The URL can only be built for an HttpSolrClient, which exposes its base URL. Other client
     * types leave baseUrl empty and the method returns null.
     */
    public String queryUrl(Query query) {

        SolrQuery solrQuery = queryAdapter.map(this, query);
        SolrClient server = getServer(query);
        String baseUrl = "";
        if(server instanceof HttpSolrClient) {
             baseUrl=((HttpSolrClient) server).getBaseURL();
        }

        if(baseUrl.isEmpty()){return null;}
        try {
            // A handler left unset by the adapter defaults to "/select". SolrJ's toQueryString
            // starts with "?", so a base B with q=x gives "B/select?q=x". The URL constructor is
            // only used to reject a malformed result.
            String requestHandler=(solrQuery.getRequestHandler()==null)?"/select":solrQuery.getRequestHandler();
            String queryUrl= baseUrl + requestHandler + (solrQuery.toQueryString());
            logger.debug("Solr query URL: {}", queryUrl);
            return new URL(queryUrl).toString();
        } catch(MalformedURLException ex) {
            logger.error("The URL {} is malformed.", ex.getMessage());
            return null;
        }
    }

    /**
     * Flattens Solr's terms response into field name mapped to term strings, in the order Solr
     * listed them, and drops the per-term counts. Blank input or a failed request returns the
     * immutable empty map.
     */
    public Map<String, List<String>> terms(Query query) {

        Map<String, List<String>> suggestions = Collections.emptyMap();

        if (query.getValue().getActualAsString().length() > 0 || hasParameter("defaultQuery")) {

            QueryResponse engineResponse = sendQuery(query, DEFAULT_TERMS_REQUEST_HANDLER);

            if (engineResponse != null) {

                TermsResponse termsResponse = engineResponse.getTermsResponse();

                if (termsResponse != null) {

                    suggestions = new HashMap<>();

                    Map<String, List<TermsResponse.Term>> termMap = termsResponse.getTermMap();

                    for (Map.Entry<String, List<TermsResponse.Term>> entry : termMap.entrySet()) {

                        List<String> list = entry.getValue().stream().map(TermsResponse.Term::getTerm).collect(Collectors.toList());

                        suggestions.put(entry.getKey(), list);
                    }

                    logger.trace("Received {} terms for query {}", suggestions.size(), query.getValue());
                }
            }

        } else {
            logger.trace("No query passed to Solr terms service - returning empty list");
        }

        return suggestions;
    }

    /**
     * Shared by suggest and terms. Any exception from mapping-free execution is logged and
     * swallowed, and null is returned so callers fall back to empty results.
     */
    private QueryResponse sendQuery(Query query, String defaultRequestHandler) {

        SolrQuery solrQuery = queryAdapter.map(this, query);

        setRequestHandler(solrQuery, defaultRequestHandler);

        QueryResponse response = null;

        try {
            response = getServer(query).query(solrQuery, getRequestMethod());
        } catch (Exception ex) {
            logger.error("Error encountered whilst parsing terms: {}", ex.getMessage(), ex);
        }

        return response;
    }

    /**
     * Only fills in the handler when the adapter left it null or empty. A handler configured
     * through the query adapter therefore wins over "/suggest" or "/terms".
     */
    protected void setRequestHandler(SolrQuery solrQuery, String defaultRequestHandler) {
        if (solrQuery.getRequestHandler() == null || solrQuery.getRequestHandler().isEmpty()) {
            logger.debug("Request handler undefined. Setting to {}", defaultRequestHandler);
            solrQuery.setRequestHandler(defaultRequestHandler);
        }
    }

    /**
     * Reads autoCommit on every call, so changing the parameter at runtime affects the next write.
     * When it is false, the added or deleted documents are not committed by this class.
     */
    protected void commit(SolrClient server) throws SolrServerException, IOException {
        boolean autoCommit = getParameterBooleanValue(AUTO_COMMIT);
        logger.trace("Using Solr auto-commit: {}", autoCommit);
        if (autoCommit) { server.commit(); }
    }

}
