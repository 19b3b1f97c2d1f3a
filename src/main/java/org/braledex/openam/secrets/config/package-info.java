/**
 * Marks the whole secrets configuration package with the Evolving annotation.
 */
@Evolving
package org.braledex.openam.secrets.config;

import org.braledex.openam.annotations.Evolving;
