package renretia.license;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the licence server: no licence can be had here, so every licence restricted method
 * of an object made by the injector is refused.
 */
public class LicenseInterceptor implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(LicenseInterceptor.class);

    /**
     * The invocation is never proceeded with, so the guarded method body never runs.
     */
    @Override
    public Object invoke(MethodInvocation invocation) {
        // getAnnotation returns null for a method without LicenseRestricted, so this interceptor
        // must only be bound to annotated methods.
        String capability = invocation.getMethod().getAnnotation(LicenseRestricted.class).capability();
        logger.warn("No licence for capability {}: {} refused", capability, invocation.getMethod().getName());
        throw new SecurityException("No licence for capability " + capability);
    }
}
