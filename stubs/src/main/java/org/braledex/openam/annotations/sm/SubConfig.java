// Stand-in for the host server's annotation that declares named sub-configurations of a configuration.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.braledex.openam.sm.ServiceConfigValidatorV2;

/**
 * Declares a method returning a {@link org.braledex.openam.sm.annotations.subconfigs.Multiple} as the
 * configuration's named sub-configurations.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubConfig {

    /**
     * The validator run on every save of a sub-configuration; the default, the interface itself, means none.
     *
     * @return the validator type
     */
    Class<? extends ServiceConfigValidatorV2> validator() default ServiceConfigValidatorV2.class;
}
