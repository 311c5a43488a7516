/*
 * Guice binding annotation that selects the join platform binding; it is kept at runtime and may
 * be placed on types, fields, parameters and methods.
 */
package renretia.search.relational.join;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Join {

}
