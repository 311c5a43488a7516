/*
 * Runs a query-time join across two platforms. The query goes to a primary platform, the values of
 * a configured join field in its results are gathered as foreign keys, and a second query filtered
 * on those keys goes to a secondary platform. Secondary results are indexed by their own
 * join-field values in string form, and each primary result gets the secondary results sharing a
 * key added to its related results. Platforms, predicate and result limit come either from the
 * second constructor or, lazily during search, from named parameters and a configured platform
 * provider. When a piece is missing it is logged and the primary response is returned without the
 * join.
 */
package renretia.search.relational.join;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.platform.AbstractPlatform;
import renretia.platform.Platform;
import renretia.platform.PlatformException;

/**
 * The {@code JoinPlatform} facilitates building query-time result joins using indexes broken down into discrete
 * document types.
 */
@Join
public class JoinPlatform extends AbstractPlatform {

    private static final Logger logger = LoggerFactory.getLogger( JoinPlatform.class );

    /**
     * Parameter names read when the matching field is unset; the two platform parameters hold
     * names that the platform provider looks up.
     */
    public static final String PRIMARY_PLATFORM = "primary-platform";
    public static final String SECONDARY_PLATFORM = "secondary-platform";
    public static final String PRIMARY_JOIN_FIELD = "primary-join-field";
    public static final String SECONDARY_JOIN_FIELD = "secondary-join-field";
    /**
     * Optional separators; when set, a single-valued join field is split into several keys using
     * this as a regular expression.
     */
    public static final String PRIMARY_JOIN_FIELD_SEPARATOR = "primary-join-field-separator";
    public static final String SECONDARY_JOIN_FIELD_SEPARATOR = "secondary-join-field-separator";
    /**
     * A positive value caps the secondary fetch; zero or less lets the fetch size be derived from
     * the primary page.
     */
    public static final String MAX_RESULTS = "max-results";

    /**
     * Set only by the second constructor; while null, the platform is looked up by parameter on
     * every search.
     */
    private Platform primaryPlatform;
    private Platform secondaryPlatform;
    /**
     * Set by the second constructor, or built once from parameters and then kept.
     */
    private JoinPredicate joinPredicate;
    private int maxResults;

    /**
     * Given by injection, or fetched from the application's injector on first use.
     */
    private ConfiguredPlatformProvider platformProvider;

    /**
     * Injected form: all join settings stay unset and are resolved from parameters during search.
     */
    @Inject
    public JoinPlatform(final ConfiguredPlatformProvider platformProvider, final EventBus eventBus) {
        super( eventBus );
        this.platformProvider = platformProvider;
    }

    /**
     * Fixed form used by the JSP tag; no provider is stored here, so a null platform is only
     * resolved if the application's injector can supply a provider and a parameter names it.
     */
    public JoinPlatform(final Platform primaryPlatform,
                        final Platform secondaryPlatform,
                        final JoinPredicate joinPredicate,
                        final int maxResults,
                        final EventBus eventBus) {
        super( eventBus );
        this.primaryPlatform = primaryPlatform;
        this.secondaryPlatform = secondaryPlatform;
        this.joinPredicate = joinPredicate;
        this.maxResults = maxResults;
    }

    /**
     * Always true, since a join only calls search on the two underlying platforms.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Fires a query off to the primary platform (determined by the {@code primaryPlatform} field or parameter), collects any
     * foreign keys, and fires a query with those keys off to the secondary platform to collect any relevant documents.
     * Those results are then associated with the original set of results and returned to the caller.
     * @param query An object representing a given search query.
     * @return A response object containing all the original documents with any matching secondary documents nested
     * in each primary document.
     * @throws PlatformException Thrown if any exceptions occur while executing the search.
     */
    @Override
    public Response search(final Query query) throws PlatformException {
        // Returned as is, and so empty, when no primary platform can be found.
        Response primaryResponse = new Response();
        final Platform primaryPlatform = getPrimaryPlatform();
        if (primaryPlatform != null) {
            primaryResponse = primaryPlatform.search( query );

            final Query joinQuery = new Query();
            // Example: with no positive limit, 10 primary results and 20 results per page give
            // 200; a limit of 50 gives 50 whatever the primary page holds.
            final long secondaryResultsToFetch = ( getMaxResults() > 0 ) ? getMaxResults() :
                    (primaryResponse.getResults().size() * query.getResultsPerPage());

            logger.trace( "Need to fetch up to {} secondary results", secondaryResultsToFetch );

            // A hash set, so keys equal under Value.equals become a single filter even when
            // several primary results share them.
            final Set<Value> foreignKeyValues = new HashSet();
            final JoinPredicate joinPredicate = getJoinPredicate();
            if (joinPredicate != null) {
                // When the fetch size is zero, for instance an empty primary page with no limit,
                // no keys are gathered and the join query goes out without key filters.
                if (secondaryResultsToFetch > 0) {
                    for (final Result result : primaryResponse.getResults()) {
                        if (result.getFields().containsKey( joinPredicate.getPrimaryField() )) {
                            logger.trace( "Document {} has foreign key {} = {}",
                                    result.getId(),
                                    joinPredicate.getPrimaryField(),
                                    result.getFields().get( joinPredicate.getPrimaryField() ) );

                            final Field field = result.getFields().get( joinPredicate.getPrimaryField() );
                            // A single value such as "a,b" with separator "," yields two keys, a
                            // and b.
                            foreignKeyValues.addAll( getValues( field, joinPredicate.getPrimaryFieldSeparator() ) );
                        } else if (logger.isTraceEnabled() ) {
                            logger.trace( "Document {} does not have foreign key {}",
                                    result.getId(), joinPredicate.getPrimaryField() );
                        }
                    }
                }

                for (final Value val : foreignKeyValues) {
                    // One filter per foreign key on the secondary join field, each flagged
                    // Filter.Optional.VALUE.
                    final Filter filter = new Filter( joinPredicate.getSecondaryField(), val );
                    filter.setOptional( Filter.Optional.VALUE );
                    joinQuery.addFilter( filter );
                }
                // Page size and result cap are both the fetch size; user and collection are copied
                // from the original query so the secondary search runs in the same context.
                joinQuery.setResultsPerPage( secondaryResultsToFetch );
                joinQuery.setMaxResults( secondaryResultsToFetch );
                joinQuery.setUser( query.getUser() );
                joinQuery.setCollection( query.getCollection() );

                final Platform secondaryPlatform = getSecondaryPlatform();
                if (secondaryPlatform != null) {
                    final Response secondaryResponse = secondaryPlatform.search( joinQuery );
                    logger.trace( "Got back a total of {} secondary results for the join query (total hits: {})",
                            secondaryResponse.getResults().size(),
                            secondaryResponse.getHits().getActual() );

                    // Mapping between field values in primary documents to results in secondary documents
                    final Map<String, Set<Result>> joinedFieldToSecondaryResultMap =
                            new HashMap<String, Set<Result>>( secondaryResponse.getResults().size() );
                    // Every secondary result is filed under each of its join-field values, keyed
                    // by string form, so a result with several values appears under each key and
                    // primary values match it by text.
                    for (final Result result : secondaryResponse.getResults()) {
                        if (result.getFields().containsKey( joinPredicate.getSecondaryField() )) {
                            final Field field = result.getFields().get( joinPredicate.getSecondaryField() );
                            final List<Value> values = getValues( field, joinPredicate.getSecondaryFieldSeparator() );
                            for (final Value valueObject : values) {
                                String val = valueObject.getActualAsString();
                                if (joinedFieldToSecondaryResultMap.containsKey( val )) {
                                    joinedFieldToSecondaryResultMap.get( val ).add( result );
                                } else {
                                    final Set<Result> resultSet = new HashSet();
                                    resultSet.add( result );
                                    joinedFieldToSecondaryResultMap.put( val, resultSet );
                                }

                                if (logger.isTraceEnabled()) {
                                    logger.trace( "Adding {} ==> {} ({} result(s) in range) to join key map", val,
                                            result.getId(), joinedFieldToSecondaryResultMap.get( val ).size());
                                }
                            }
                        }
                    }

                    // The full key map is dumped only when trace logging is on, since it walks
                    // every entry and result.
                    if (logger.isTraceEnabled()) {
                        logger.trace( "Association between foreign key values (in field {}) to secondary results:",
                                joinPredicate.getSecondaryField() );
                        for (final Map.Entry<String, Set<Result>> entry : joinedFieldToSecondaryResultMap.entrySet()) {
                            final StringBuffer listOfResultIds = new StringBuffer();
                            for (final Result result : entry.getValue()) {
                                if (listOfResultIds.length() > 0) {
                                    listOfResultIds.append( ", " );
                                }
                                listOfResultIds.append( result.getId() );
                            }
                            logger.trace( "\t{} => {}", entry.getKey(), listOfResultIds );
                        }
                    }

                    // Second pass over the primary results: keys are split exactly as in the first
                    // pass, then looked up in the map by their string form.
                    for (final Result result : primaryResponse.getResults()) {
                        if (result.getFields().containsKey( joinPredicate.getPrimaryField() )) {

                            final Field field = result.getFields().get( joinPredicate.getPrimaryField() );
                            final List<Value> values = getValues( field, joinPredicate.getPrimaryFieldSeparator() );
                            for (final Value valueObject : values) {
                                final String val = valueObject.getActualAsString();
                                if (joinedFieldToSecondaryResultMap.containsKey( val )) {
                                    // A primary result with several keys gets the matches for each
                                    // key, all added to its related results.
                                    result.getRelated().addAll( joinedFieldToSecondaryResultMap.get( val ) );

                                    logger.trace( "Adding {} related results based on foreign key reference {}",
                                            joinedFieldToSecondaryResultMap.get( val ).size(), val );
                                } else {
                                    logger.trace( "Foreign key reference {} doesn't match any documents", val );
                                }
                            }

                            if (logger.isDebugEnabled() ) {
                                logger.debug( "Found a total of {} related result(s) for {}",
                                        result.getRelated().size(), result.getId() );
                            }
                        }
                    }
                } else {
                    logger.error( "Unable to instantiate secondary platform. Please check configuration." );
                }
            } else {
                logger.error( "Join predicate is null. Please check configuration." );
            }
        } else {
            logger.error( "Unable to instantiate primary platform. Please check configuration." );
        }
        return primaryResponse;
    }

    private Platform getPrimaryPlatform() {
        return getPlatform( primaryPlatform, PRIMARY_PLATFORM );
    }

    private Platform getSecondaryPlatform() {
        return getPlatform( secondaryPlatform, SECONDARY_PLATFORM );
    }

    /**
     * The parameter holds a platform name for the provider; the result lives only in the local
     * variable, so the lookup repeats on every call while the field stays null.
     */
    private Platform getPlatform(Platform platform, final String platformName) {
        if (platform == null && hasParameter( platformName ) && getPlatformProvider() != null ) {
            platform = getPlatformProvider().get( getParameterStringValue( platformName ) );
        }
        return platform;
    }

    /*
     * Falls back to looking up the provider from the application's injector when none was supplied.
     */
    private ConfiguredPlatformProvider getPlatformProvider() {
        if (platformProvider == null) {
            final Injector injector = RenreTiaApplication.getInstance().getInjector();
            if (injector != null) {
                // Stored in the field, so once a provider is found the injector is not asked
                // again.
                platformProvider = injector.getInstance( ConfiguredPlatformProvider.class );
            }
        }
        return platformProvider;
    }

    /**
     * Built only when both field-name parameters are present and non-empty; once built it is
     * cached, so later parameter values are not read.
     */
    private JoinPredicate getJoinPredicate() {
        if (joinPredicate == null &&
            hasParameter( PRIMARY_JOIN_FIELD ) && !getParameterStringValue( PRIMARY_JOIN_FIELD ).isEmpty() &&
            hasParameter( SECONDARY_JOIN_FIELD ) && !getParameterStringValue( SECONDARY_JOIN_FIELD ).isEmpty() ) {
            joinPredicate = new JoinPredicate( getParameterStringValue( PRIMARY_JOIN_FIELD ),
                                               getParameterStringValue( SECONDARY_JOIN_FIELD ));
            // Separators are optional; getValues does no splitting for a null or empty separator.
            joinPredicate.setPrimaryFieldSeparator( getParameterStringValue( PRIMARY_JOIN_FIELD_SEPARATOR ) );
            joinPredicate.setSecondaryFieldSeparator( getParameterStringValue( SECONDARY_JOIN_FIELD_SEPARATOR ) );
        }
        return joinPredicate;
    }

    private int getMaxResults() {
        // A limit given to the constructor wins; otherwise the max-results parameter is read on
        // each search until one is set.
        if (maxResults <= 0 && hasParameter( MAX_RESULTS )) {
            maxResults = getParameterIntegerValue( MAX_RESULTS );
        }
        return maxResults;
    }

    /**
     * Splits only when the field holds exactly one non-null value and a separator is given;
     * String.split treats the separator as a regular expression and drops trailing empty pieces.
     * In any other case the field's own list is returned.
     */
    private static final List<Value> getValues(final Field field, final String separator) {
        List<Value> values = field.getValues();
        if (values.size() == 1 && values.get( 0 ) != null && separator != null && !separator.isEmpty()) {
            final String[] arr = values.get( 0 ).getActualAsString().split( separator );
            values = new ArrayList( arr.length );
            for (final String val : arr) {
                values.add( new Value( val ) );
            }
        }
        return values;
    }
}
