// Stand-in for the host server's annotation that declares a configuration type for its service registry.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.braledex.openam.sm.ServiceConfigValidator;

/**
 * Declares an interface as a configuration type of the service registry (validator: none by default).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

    Scope scope() default Scope.GLOBAL;

    boolean collection() default false;

    boolean hiddenFromConfigUi() default false;

    Class<? extends ServiceConfigValidator> validator() default ServiceConfigValidator.class;

    /**
     * Where a configuration type lives; a scope covers itself, and REALM_AND_GLOBAL covers both others.
     */
    enum Scope {
        GLOBAL,
        REALM,
        REALM_AND_GLOBAL;

        public boolean covers(Scope scope) {
            return this == scope || this == REALM_AND_GLOBAL;
        }

        public void executeForScope(Scope scope, Runnable runnable) {
            if (covers(scope)) {
                runnable.run();
            }
        }
    }
}
