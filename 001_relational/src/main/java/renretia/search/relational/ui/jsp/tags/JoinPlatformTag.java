/*
 * JSP tag that builds a JoinPlatform from its attributes: two platforms, a join field and optional
 * separator for each side, and a result limit. On execute it wraps the field names and separators
 * in a JoinPredicate, stores the new platform in the inherited platform field and then lets the
 * generic platform tag run.
 */
package renretia.search.relational.ui.jsp.tags;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.platform.Platform;
import renretia.search.relational.join.JoinPlatform;
import renretia.search.relational.join.JoinPredicate;
import renretia.ui.jsp.tag.platform.GenericPlatformTag;

public class JoinPlatformTag extends GenericPlatformTag {

    private final static Logger logger = LoggerFactory.getLogger( JoinPlatformTag.class );

    /**
     * Tag attributes passed straight to JoinPlatform's fixed constructor; leaving maxResults at 0
     * makes the join derive its secondary fetch size from the primary page.
     */
    protected Platform primaryPlatform;
    protected Platform secondaryPlatform;
    protected String primaryJoinField;
    protected String primaryJoinFieldSeparator;
    protected String secondaryJoinField;
    protected String secondaryJoinFieldSeparator;
    protected int maxResults;

    /**
     * Marked for Guice field injection and handed to each new platform.
     */
    @Inject
    protected EventBus eventBus;

    @Override
    public void execute() throws JspException, IOException {
        // A fresh predicate and platform are built on every execute, so attribute changes between
        // uses take effect.
        final JoinPredicate joinPredicate = new JoinPredicate( primaryJoinField, secondaryJoinField );
        joinPredicate.setPrimaryFieldSeparator( primaryJoinFieldSeparator );
        joinPredicate.setSecondaryFieldSeparator( secondaryJoinFieldSeparator );
        // Assigned before super.execute() so the parent tag runs with this join platform.
        this.platform = new JoinPlatform( primaryPlatform, secondaryPlatform, joinPredicate, maxResults, this.eventBus );
        super.execute();
    }

    public Platform getPrimaryPlatform() {
        return primaryPlatform;
    }
    public void setPrimaryPlatform(final Platform primaryPlatform) {
        this.primaryPlatform = primaryPlatform;
    }

    public Platform getSecondaryPlatform() {
        return secondaryPlatform;
    }
    public void setSecondaryPlatform(final Platform secondaryPlatform) {
        this.secondaryPlatform = secondaryPlatform;
    }

    public String getPrimaryJoinField() {
        return primaryJoinField;
    }

    public void setPrimaryJoinField(String primaryJoinField) {
        this.primaryJoinField = primaryJoinField;
    }

    public String getSecondaryJoinField() {
        return secondaryJoinField;
    }

    public String getPrimaryJoinFieldSeparator() {
        return primaryJoinFieldSeparator;
    }

    public void setPrimaryJoinFieldSeparator(String primaryJoinFieldSeparator) {
        this.primaryJoinFieldSeparator = primaryJoinFieldSeparator;
    }

    public String getSecondaryJoinFieldSeparator() {
        return secondaryJoinFieldSeparator;
    }

    public void setSecondaryJoinFieldSeparator(String secondaryJoinFieldSeparator) {
        this.secondaryJoinFieldSeparator = secondaryJoinFieldSeparator;
    }

    public void setSecondaryJoinField(String secondaryJoinField) {
        this.secondaryJoinField = secondaryJoinField;
    }
    public void setMaxResults(final int maxResults) {
        this.maxResults = maxResults;
    }
}
