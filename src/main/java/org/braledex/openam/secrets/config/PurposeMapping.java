package org.braledex.openam.secrets.config;

import java.util.List;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.secrets.SecretIdChoiceValues;
import org.braledex.openam.sm.validation.UniqueIndexedValuesValidator;

/**
 * Mapping between a secret ID and the aliases of the secrets in the store that are used for it.
 */
@EvolvingAll
public interface PurposeMapping {

  /**
   * The secret ID being mapped.
   *
   * @return the secret ID.
   */
  @Attribute(order = 100, choiceValuesClass = SecretIdChoiceValues.class)
  String secretId();

  /**
   * Aliases of the secrets in the store mapped to the secret ID.
   *
   * @return the aliases.
   */
  @Attribute(order = 200, requiredValue = true, minLength = 1, validators = {UniqueIndexedValuesValidator.class})
  List<String> aliases();
}
