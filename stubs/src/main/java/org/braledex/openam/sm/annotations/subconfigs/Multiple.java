// Stand-in for the host server's named sub-configurations of a configuration instance.
package org.braledex.openam.sm.annotations.subconfigs;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Set;

/**
 * The named sub-configurations of a configuration instance, held in the service registry.
 *
 * @param <T> the sub-configuration type
 */
public interface Multiple<T> {

    /**
     * Adds a sub-configuration.
     *
     * @param id its ID
     * @param value its configuration
     * @throws SMSException when the ID is taken or the configuration is not valid
     * @throws SSOException when the configuration cannot be accessed
     */
    void add(String id, T value) throws SMSException, SSOException;

    /**
     * Returns a sub-configuration.
     *
     * @param id its ID
     * @return the configuration, or null when there is none with that ID
     * @throws SMSException when the configuration cannot be read
     * @throws SSOException when the configuration cannot be accessed
     */
    T get(String id) throws SMSException, SSOException;

    /**
     * Replaces a sub-configuration.
     *
     * @param id its ID
     * @param value its new configuration
     * @throws SMSException when there is none with that ID or the configuration is not valid
     * @throws SSOException when the configuration cannot be accessed
     */
    void update(String id, T value) throws SMSException, SSOException;

    /**
     * Removes a sub-configuration.
     *
     * @param id its ID
     * @throws SMSException when there is none with that ID
     * @throws SSOException when the configuration cannot be accessed
     */
    void remove(String id) throws SMSException, SSOException;

    /**
     * Returns the IDs of the sub-configurations.
     *
     * @return the IDs
     * @throws SMSException when the configuration cannot be read
     * @throws SSOException when the configuration cannot be accessed
     */
    Set<String> idSet() throws SMSException, SSOException;
}
