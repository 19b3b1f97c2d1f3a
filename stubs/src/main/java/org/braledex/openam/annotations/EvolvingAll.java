// Stand-in for the host server's API-stability marker: the type and all its members may still change.
package org.braledex.openam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type and all its members as evolving API: they may change between minor versions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EvolvingAll {
}
