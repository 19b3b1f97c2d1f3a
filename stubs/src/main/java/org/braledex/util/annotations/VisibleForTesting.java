// Stand-in for the maker's utility library: marks members that are wider than needed so that tests can reach them.
package org.braledex.util.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a type or member whose visibility is wider than needed so that tests can use it.
 */
@Documented
public @interface VisibleForTesting {
}
