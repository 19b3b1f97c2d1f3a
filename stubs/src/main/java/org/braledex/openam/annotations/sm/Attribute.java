// Stand-in for the host server's annotation that declares a configuration attribute.
package org.braledex.openam.annotations.sm;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a method of a configuration interface as an attribute; the method's value is what is stored.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {

    /**
     * The attribute's position in the UI.
     *
     * @return the order
     */
    int order() default 0;

    /**
     * Whether a value is required.
     *
     * @return true when required
     */
    boolean requiredValue() default false;

    /**
     * Whether the attribute is hidden from the administration UI.
     *
     * @return true when hidden
     */
    boolean hiddenFromConfigUi() default false;

    /**
     * The validators run on the attribute's values on every save.
     *
     * @return the validator types
     */
    Class<? extends ServiceAttributeValidator>[] validators() default {};

    /**
     * The type that lists the values to choose from; the default, Void, means none.
     *
     * @return the choice values type
     */
    Class<?> choiceValuesClass() default Void.class;

    /**
     * The least number of values.
     *
     * @return the minimum
     */
    int minLength() default 0;
}
