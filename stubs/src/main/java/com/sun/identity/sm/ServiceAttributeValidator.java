// Stand-in for the host server's check of one configuration attribute's values.
package com.sun.identity.sm;

import java.util.Set;

/**
 * Checks the values of a configuration attribute before they are saved: true when they may be saved.
 */
public interface ServiceAttributeValidator {

    boolean validate(Set<String> values);
}
