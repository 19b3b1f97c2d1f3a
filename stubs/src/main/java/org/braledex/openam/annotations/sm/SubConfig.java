// Stand-in for the host server's annotation that declares named sub-configurations of a configuration.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.braledex.openam.sm.ServiceConfigValidatorV2;

/**
 * Declares a method returning a {@link org.braledex.openam.sm.annotations.subconfigs.Multiple} as the
 * configuration's named sub-configurations, with the validator run on every save of one (the default,
 * the interface itself, means none).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubConfig {

    Class<? extends ServiceConfigValidatorV2> validator() default ServiceConfigValidatorV2.class;
}
