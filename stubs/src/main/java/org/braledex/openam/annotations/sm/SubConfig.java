// Stand-in for the host server's annotation that declares named sub-configurations of a configuration.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.braledex.openam.sm.ServiceConfigValidatorV2;

/**
 * Declares a method returning a Multiple as named sub-configurations (validator: none by default).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubConfig {

    Class<? extends ServiceConfigValidatorV2> validator() default ServiceConfigValidatorV2.class;
}
