/*
 * Guice module that makes Platform injections marked with the Join annotation resolve to
 * JoinPlatform, and logs once that binding is configured.
 */
package renretia.search.relational;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.platform.Platform;
import renretia.search.relational.join.Join;
import renretia.search.relational.join.JoinPlatform;

public class RelationalModule extends AbstractRenreTiaModule {

    private static Logger logger = LoggerFactory.getLogger( RelationalModule.class );

	@Override
	protected void configure() {

        bind(Platform.class).annotatedWith(Join.class).to(JoinPlatform.class);

		logger.info("Relational Module loaded!");
	}

}
