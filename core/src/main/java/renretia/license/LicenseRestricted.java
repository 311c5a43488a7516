package renretia.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that may only run when the licence grants the named capability.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LicenseRestricted {

    /**
     * Read at run time by the interceptor, which is why the retention above is RUNTIME.
     */
    String capability();
}
