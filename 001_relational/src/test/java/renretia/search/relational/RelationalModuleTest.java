/*
 * Checks that the application's injector binds the @Join Platform to a JoinPlatform, both when
 * asked for by Key and when injected into a field, and that the configured platform named join is
 * a JoinPlatform whose primary join field is author_ss.
 */
package renretia.search.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;

import org.junit.jupiter.api.Test;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.platform.Platform;
import renretia.search.relational.join.Join;
import renretia.search.relational.join.JoinPlatform;
import renretia.search.solr.SolrTestServer;

class RelationalModuleTest {

    static class JoinUser {
        @Inject
        @Join
        Platform join;
    }

    @Test
    void theApplicationLoadsTheModuleAndTheProviderConfiguresTheJoin() throws Exception {
        // Called for its side effect only; the returned URL is discarded before the injector is
        // used.
        SolrTestServer.baseUrl();
        Injector injector = RenreTiaApplication.getInstance().getInjector();
        assertTrue(injector.getInstance(Key.get(Platform.class, Join.class)) instanceof JoinPlatform);
        assertTrue(injector.getInstance(JoinUser.class).join instanceof JoinPlatform);

        Platform join = injector.getInstance(ConfiguredPlatformProvider.class).get("join");
        assertTrue(join instanceof JoinPlatform);
        assertEquals("author_ss", join.getParameterStringValue(JoinPlatform.PRIMARY_JOIN_FIELD));
    }
}
