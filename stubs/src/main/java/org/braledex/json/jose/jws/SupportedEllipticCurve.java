// Stand-in for the maker's JOSE library: the elliptic curves used for signing.
package org.braledex.json.jose.jws;

import java.security.interfaces.ECPublicKey;

/**
 * The NIST elliptic curves supported for signing, told apart by field size.
 */
public enum SupportedEllipticCurve {
    P256("P-256", 256), P384("P-384", 384), P521("P-521", 521);

    private final String standardName;
    private final int fieldSize;

    SupportedEllipticCurve(String standardName, int fieldSize) {
        this.standardName = standardName;
        this.fieldSize = fieldSize;
    }

    public static SupportedEllipticCurve forKey(ECPublicKey key) {
        int size = key.getParams().getCurve().getField().getFieldSize();
        for (SupportedEllipticCurve curve : values()) {
            if (curve.fieldSize == size) {
                return curve;
            }
        }
        throw new IllegalArgumentException("Unsupported elliptic curve with a field of " + size + " bits");
    }

    public String getStandardName() {
        return standardName;
    }
}
