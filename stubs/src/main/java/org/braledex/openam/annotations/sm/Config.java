// Stand-in for the host server's annotation that declares a configuration type for its service registry.
package org.braledex.openam.annotations.sm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.braledex.openam.sm.ServiceConfigValidator;

/**
 * Declares an interface as a configuration type of the service registry.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

    /**
     * Where the configuration lives.
     *
     * @return the scope
     */
    Scope scope() default Scope.GLOBAL;

    /**
     * Whether there are many named instances rather than one.
     *
     * @return true for a collection of instances
     */
    boolean collection() default false;

    /**
     * Whether the configuration is hidden from the administration UI.
     *
     * @return true when hidden
     */
    boolean hiddenFromConfigUi() default false;

    /**
     * The validator run on every save of an instance; the default, the interface itself, means none.
     *
     * @return the validator type
     */
    Class<? extends ServiceConfigValidator> validator() default ServiceConfigValidator.class;

    /**
     * Where a configuration type lives.
     */
    enum Scope {
        /** Once for the whole server. */
        GLOBAL,
        /** In each realm. */
        REALM,
        /** Both for the whole server and in each realm. */
        REALM_AND_GLOBAL;

        /**
         * Whether this scope covers the given one: a scope covers itself, and REALM_AND_GLOBAL covers both.
         *
         * @param scope the scope asked about
         * @return true when covered
         */
        public boolean covers(Scope scope) {
            return this == scope || this == REALM_AND_GLOBAL;
        }

        /**
         * Runs the runnable when this scope covers the given one.
         *
         * @param scope the scope asked about
         * @param runnable what to run
         */
        public void executeForScope(Scope scope, Runnable runnable) {
            if (covers(scope)) {
                runnable.run();
            }
        }
    }
}
