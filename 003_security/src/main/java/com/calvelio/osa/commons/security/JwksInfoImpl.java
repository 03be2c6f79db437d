/*
 * Builds a JSON Web Key Set from the local keys of an injected provider. Each key is tagged with
 * its alias as key id, a signature algorithm hint, and the sig use. With no provider the set is
 * empty. Failures are logged rather than thrown, so callers get a set back in every case.
 */
package com.calvelio.osa.commons.security;

import com.calvelio.osa.commons.infoservices.JwksInfo;

import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a JWKS object that serializes the Local Keys from the OsaXmlSecurityProvider if present
 */
public class JwksInfoImpl implements JwksInfo {

    private final static Logger log = LoggerFactory.getLogger(JwksInfoImpl.class);

    private OsaXmlSecurityProvider keyProvider;

    @Override
    public JsonWebKeySet generateJwks(boolean includePrivateKeys) {
        List<JsonWebKey> jwks = new ArrayList<>();
        try {
            // includePrivateKeys is passed straight through, and the provider decides which keys
            // come back.
            Map<String, Key> keys = keyProvider != null ? keyProvider.getLocalKeys(includePrivateKeys) : new HashMap<String, Key>();

            for (Map.Entry<String, Key> entry : keys.entrySet()) {
                try {
                    Key key = entry.getValue();
                    JsonWebKey jwk = JsonWebKey.Factory.newJwk(key);
                    jwk.setKeyId(entry.getKey());

                    // JWS alg hint derived from the key type
                    if (RSAPublicKey.class.isInstance(key)) {
                        jwk.setAlgorithm("RS256");
                    } else if (ECPublicKey.class.isInstance(key)) {
                        // The curve's field size picks the algorithm: 521 gives ES512, 384 gives
                        // ES384, and any other size, such as 256, gives ES256.
                        int fieldSize = ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
                        jwk.setAlgorithm(fieldSize == 521 ? "ES512" : fieldSize == 384 ? "ES384" : "ES256");
                    } else {
                        // Any key that is neither an RSA nor an EC public key is tagged HS256.
                        jwk.setAlgorithm("HS256");
                    }
                    jwk.setUse("sig");
                    jwks.add(jwk);

                } catch (JoseException e) {
                    // A key that cannot be converted is skipped, and the remaining keys still go
                    // into the set.
                    log.error("Failed to create JWK", e);
                }
            }

        } catch (Exception e) {
            // Any other exception, from the provider or raised inside the loop, ends the loop;
            // keys already added are kept.
            log.error("Failed to get local keys", e);
        }

        return new JsonWebKeySet(jwks);
    }


    public OsaXmlSecurityProvider getOsaXmlSecurityProvider() {
        return keyProvider;
    }

    public void setOsaXmlSecurityProvider(OsaXmlSecurityProvider osaXmlSecurityProvider) {
        this.keyProvider = osaXmlSecurityProvider;
    }
}
