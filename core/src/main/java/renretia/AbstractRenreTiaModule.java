package renretia;

import com.google.inject.AbstractModule;

/**
 * Base of the Guice modules that the parts of the back end contribute. A part registers its module
 * in META-INF/services/renretia.AbstractRenreTiaModule and the application installs it.
 */
public abstract class AbstractRenreTiaModule extends AbstractModule {

}
