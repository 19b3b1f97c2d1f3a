/**
 * Marks the whole secrets package as evolving API.
 */
@Evolving
package org.braledex.openam.secrets;

import org.braledex.openam.annotations.Evolving;
