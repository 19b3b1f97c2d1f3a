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

    void add(String id, T value) throws SMSException, SSOException;

    T get(String id) throws SMSException, SSOException;

    void update(String id, T value) throws SMSException, SSOException;

    void remove(String id) throws SMSException, SSOException;

    Set<String> idSet() throws SMSException, SSOException;
}
