// Stand-in for the host server's annotation that gives the unit a duration attribute is kept in.
package org.braledex.openam.sm.annotations.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the unit in which a duration attribute is kept.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TimeUnit {

    java.util.concurrent.TimeUnit value();
}
