/*
 * Accepts an empty value set; otherwise requires exactly one non-null value matching the purpose
 * label pattern.
 */
package org.braledex.openam.sm.validation;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.util.Set;

import org.braledex.openam.utils.CollectionUtils;
import org.braledex.secrets.Purpose;

/**
 * Secret id validation.
 */
public class SecretIdValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        if (CollectionUtils.isEmpty(values)) {
            return true;
        }
        // Rejecting null here keeps the matcher call below from receiving a null value.
        if (values.size() > 1 || values.contains(null)) {
            return false;
        }
        return Purpose.LABEL_PATTERN.matcher(CollectionUtils.getFirstItem(values)).matches();
    }
}
