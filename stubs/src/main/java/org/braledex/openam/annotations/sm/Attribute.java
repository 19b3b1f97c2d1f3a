// Stand-in for the host server's annotation that declares a configuration attribute.
package org.braledex.openam.annotations.sm;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a method of a configuration interface as an attribute, whose value is stored and validated.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {

    int order() default 0;

    boolean requiredValue() default false;

    boolean hiddenFromConfigUi() default false;

    Class<? extends ServiceAttributeValidator>[] validators() default {};

    Class<?> choiceValuesClass() default Void.class;

    int minLength() default 0;
}
