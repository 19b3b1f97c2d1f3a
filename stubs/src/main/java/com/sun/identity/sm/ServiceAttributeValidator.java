// Stand-in for the host server's check of one configuration attribute's values.
package com.sun.identity.sm;

import java.util.Set;

/**
 * Checks the values of a configuration attribute before they are saved.
 */
public interface ServiceAttributeValidator {

    /**
     * Checks the values.
     *
     * @param values the attribute's values
     * @return true when the values may be saved
     */
    boolean validate(Set<String> values);
}
