/*
 * Issues and reads JWT-backed security tokens. A wrapper holds the claims map: serializing it
 * calls sign(), which turns the claims into a JWS compact string, and deserializing calls verify()
 * before the claims are returned. sign picks the key by the configured default alias and the
 * algorithm from the properties, defaulting to RS256; with no alias it emits an unsigned token
 * only when allow-none is set. verify reads the payload before checking it, so the issuer claim
 * can choose among keys that share a kid. Both paths share the provider, which getKeyProvider
 * initializes before each key lookup.
 */
package com.calvelio.osa.commons.security;

import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.security.EncodedToken;
import com.calvelio.osa.common.soap.api.types.security.JsonToken;
import com.calvelio.osa.commons.config.StandardKey;
import com.calvelio.osa.commons.exceptions.ConfigurationException;
import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.JaxbRegistry;

import java.security.Key;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jose4j.json.JsonUtil;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwa.AlgorithmConstraints;

/**
 * JWT handler: the token content is a jsonToken whose blob is a JWS (compact serialization) over
 * the claims. Tokens are signed with the default key from the keystore of the KeyProvider and
 * verified, whenever a blob is read, with the key named by the kid header (from a JWKS issuer
 * when several issuers publish that kid).
 */
public class JsonTokenHandlerImpl extends EncodedTokenHandler implements JsonTokenHandler {

    public JsonTokenHandlerImpl(XmlSecurityProvider provider, String mySecurityDomainId) {
        super(provider, mySecurityDomainId);
        try {
            // The jsonToken QName is looked up once here; unmarshalFromToken uses it to find the
            // content inside a SecurityToken. A missing JAXB registration is rethrown unchecked,
            // so construction fails.
            tokenQName = JaxbRegistry.getQNameForJaxbType(JsonToken.class);
        } catch (NotFoundException e) {
            throw new OsaRuntimeException(e);
        }
    }

    @Override
    public EncodedTokenWrapper createTokenWrapper(EncodedToken encodedToken) {
        return new JwtWrapper(encodedToken.getBlob());
    }

    @Override
    public EncodedTokenWrapper createNewDefaultWrapper() {
        return new JwtWrapper(null);
    }

    @Override
    protected Object unmarshalFromToken(SecurityToken securityToken) {
        JsonToken content = new JsonToken();
        // Only the blob is copied from the first matching element; the wrapper's deserialize runs
        // verify on it.
        content.setBlob(getBlobValue(getFirstMatchingElement(securityToken, tokenQName)));
        return createTokenWrapper(content);
    }

    @Override
    public SecurityToken parseBlob(String blob) {
        SecurityToken token = new SecurityToken();
        JsonToken content = new JsonToken();
        content.setBlob(blob);
        // Wraps a compact JWT received from elsewhere in a jsonToken inside a fresh SecurityToken.
        EncodedTokenWrapper.marshalToSecurityToken(token, content);
        return token;
    }

    private KeyProvider getKeyProvider() {
        // Key lookups need the KeyProvider interface; a provider without it is reported when the
        // first sign or verify happens, not at construction.
        if (!(provider instanceof KeyProvider)) {
            throw new ConfigurationException("JSON tokens need an XmlSecurityProvider that is a KeyProvider");
        }
        if (provider instanceof OsaXmlSecurityProvider) {
            // waits (up to a second, once) for the JWKS issuers to be read
            ((OsaXmlSecurityProvider) provider).initialize(true);
        } else {
            provider.initialize();
        }
        return (KeyProvider) provider;
    }

    private boolean isUnsignedAllowed() {
        // Unsigned tokens are refused unless the allow-none property parses as true
        // (case-insensitive); with no properties at all, they are refused.
        return commonProperties != null && Boolean.parseBoolean(commonProperties.getProperty(SECURITY_JSONTOKEN_ALLOW_NONE));
    }

    String sign(Map<String, Object> claims) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(JsonUtil.toJson(claims));
        // With no properties the alias is null, which leads to the unsigned-or-fail branch.
        String alias = (commonProperties != null) ? commonProperties.getProperty(SECURITY_JSONTOKEN_DEFAULT_KEY) : null;
        if (alias == null) {
            if (!isUnsignedAllowed()) {
                throw new ConfigurationException(SECURITY_JSONTOKEN_DEFAULT_KEY + " is not set and unsigned tokens are not allowed");
            }
            // The constraints are lifted so that the library accepts alg none for this one
            // signature.
            jws.setAlgorithmConstraints(AlgorithmConstraints.NO_CONSTRAINTS);
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.NONE);
        } else {
            // The algorithm defaults to RS256 and has to suit the key that the provider returns
            // for the alias.
            jws.setAlgorithmHeaderValue(commonProperties.getProperty(SECURITY_JSONTOKEN_DEFAULT_ALG, AlgorithmIdentifiers.RSA_USING_SHA256));
            // The alias is written as the kid header, which verify later uses to find the key.
            jws.setKeyIdHeaderValue(alias);
            jws.setKey(getKeyProvider().getSignKey(alias, JsonTokenHandler.getKeyPassword(alias, commonProperties)));
        }
        return jws.getCompactSerialization();
    }

    Map<String, Object> verify(String blob) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(blob);
        // Without allow-none, a header saying alg none is refused when verifySignature runs; with
        // allow-none, any algorithm passes the constraint.
        jws.setAlgorithmConstraints(isUnsignedAllowed() ? AlgorithmConstraints.NO_CONSTRAINTS : AlgorithmConstraints.DISALLOW_NONE);
        // The payload is parsed before verification only so that the iss claim can pick the key;
        // the claims are returned only after the signature checks out. Copying into a
        // LinkedHashMap keeps claim order and gives a modifiable map.
        Map<String, Object> claims = new LinkedHashMap<>(JsonUtil.parseJson(jws.getUnverifiedPayload()));
        if (!AlgorithmIdentifiers.NONE.equals(jws.getAlgorithmHeaderValue())) {
            String kid = jws.getKeyIdHeaderValue();
            KeyProvider keys = getKeyProvider();
            // When several issuers publish this kid, the token's iss claim chooses the key;
            // otherwise the single key for the kid is loaded with the password configured for it.
            // Example: two JWKS sets both offer kid osa, so a token whose iss is idp is checked
            // with idp's key.
            Key key = keys.hasMultipleKeys(kid) ?
                keys.getVerifyKeyForIssuer((String) claims.get(StandardKey.ISS.value()), kid) :
                keys.getVerifyKey(kid, JsonTokenHandler.getKeyPassword(kid, commonProperties));
            // With no key found, this throws rather than going on to verify without a key.
            if (key == null) {
                throw new InvalidSignatureException("No key to verify JWT signed with " + kid);
            }
            jws.setKey(key);
        }
        if (!jws.verifySignature()) {
            throw new InvalidSignatureException("JWT signature is not valid");
        }
        return claims;
    }

    /**
     * The claims of a JWT; dates are NumericDates (epoch seconds).
     */
    protected class JwtWrapper extends EncodedTokenWrapper {

        JwtWrapper(String blob) {
            this.blob = blob;
        }

        @Override
        protected Object marshalDate(Calendar calendarDate) {
            // Calendar to NumericDate: integer division by 1000 drops the fraction, so
            // 1700000000999 ms becomes 1700000000.
            return calendarDate.getTimeInMillis() / 1000L;
        }

        @Override
        protected Calendar unmarshalDate(Object dateObject) {
            Calendar calendar = Calendar.getInstance(UTC_TZ);
            // Parsed JSON numbers may be Integer or Long, hence the Number cast; multiplying the
            // seconds by 1000 gives the instant, held in a UTC calendar.
            calendar.setTimeInMillis(((Number) dateObject).longValue() * 1000L);
            return calendar;
        }

        @Override
        protected String serialize(Map<String, Object> map) {
            try {
                // sign throws checked exceptions, which are wrapped unchecked because serialize
                // declares none.
                return sign(map);
            } catch (Exception e) {
                throw new OsaRuntimeException("Failed to sign JWT", e);
            }
        }

        @Override
        protected Map<String, Object> deserialize(String blob) {
            // A null blob means a new token with no claims yet, so an empty modifiable map is
            // returned and nothing is verified.
            if (blob == null) {
                return new LinkedHashMap<>();
            }
            try {
                return verify(blob);
            } catch (Exception e) {
                throw new OsaRuntimeException("Invalid JWT", e);
            }
        }

        @Override
        public EncodedToken createToken() {
            return new JsonToken();
        }

        @Override
        public String getSubjectKey() {
            return StandardKey.SUB.value();
        }

        @Override
        public String getSecurityDomainKey() {
            return StandardKey.ISS.value();
        }

        @Override
        public String getValidStartKey() {
            return StandardKey.NBF.value();
        }

        @Override
        public String getValidEndKey() {
            return StandardKey.EXP.value();
        }
    }
}
