/*
 * Builds one Guice injector on first use and keeps it for the rest of the JVM's life. The injector
 * is made from the core bindings plus every module that ServiceLoader finds registered for
 * AbstractRenreTiaModule. getInstance is synchronized, so concurrent first calls get the same
 * instance.
 */
package renretia;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.license.LicenseInterceptor;
import renretia.license.LicenseRestricted;
import renretia.search.QueryFactory;
import renretia.util.QueryFactoryImpl;

/**
 * The application: one injector made from the core bindings and every module registered by the
 * parts on the class path.
 */
public class RenreTiaApplication {

    private static final Logger logger = LoggerFactory.getLogger(RenreTiaApplication.class);

    private static RenreTiaApplication instance;

    private final Injector injector;

    private RenreTiaApplication() {
        List<Module> modules = new ArrayList<>();
        modules.add(new AbstractModule() {
            @Override
            protected void configure() {
                // A single EventBus for the whole injector, so every injection point shares its
                // subscribers.
                bind(EventBus.class).in(Singleton.class);
                bind(QueryFactory.class).to(QueryFactoryImpl.class);
                // Licence restricted methods of every object the injector makes are checked.
                bindInterceptor(Matchers.any(), Matchers.annotatedWith(LicenseRestricted.class), new LicenseInterceptor());
            }
        });
        // ServiceLoader creates each registered module through its public no-argument constructor.
        // A provider that cannot be loaded or created stops the construction with a
        // ServiceConfigurationError.
        for (AbstractRenreTiaModule module : ServiceLoader.load(AbstractRenreTiaModule.class)) {
            logger.debug("Installing module {}", module.getClass().getName());
            modules.add(module);
        }
        // If the modules bind the same type twice, createInjector throws. instance then stays
        // null, so the next getInstance call tries again.
        injector = Guice.createInjector(modules);
    }

    public static synchronized RenreTiaApplication getInstance() {
        if (instance == null) {
            instance = new RenreTiaApplication();
        }
        return instance;
    }

    public Injector getInjector() {
        return injector;
    }
}
