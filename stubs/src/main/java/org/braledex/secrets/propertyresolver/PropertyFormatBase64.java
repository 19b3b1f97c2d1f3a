// Stand-in for the maker's secrets library: property values in base64.
package org.braledex.secrets.propertyresolver;

import java.util.Base64;

import org.braledex.secrets.SecretBuilder;

/**
 * Decodes a base64 property value, ignoring white space, into raw data.
 */
public enum PropertyFormatBase64 implements SecretPropertyFormat {
    BASE64;

    @Override
    public SecretBuilder decode(String value) {
        return new SecretBuilder().rawData(Base64.getDecoder().decode(value.replaceAll("\\s", "")));
    }
}
