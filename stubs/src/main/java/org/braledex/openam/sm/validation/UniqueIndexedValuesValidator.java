// Stand-in for the host server's check that an ordered list attribute holds no value twice.
package org.braledex.openam.sm.validation;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.util.HashSet;
import java.util.Set;

/**
 * Rejects repeated values in a list attribute, whose values come indexed as "[0]=a", "[1]=b".
 */
public class UniqueIndexedValuesValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        Set<String> seen = new HashSet<>();
        return values == null || values.stream()
                .allMatch(value -> seen.add(value == null ? null : value.replaceFirst("^\\[\\d+\\]=", "")));
    }
}
