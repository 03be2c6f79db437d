package com.calvelio.osa.commons.security;

import com.calvelio.osa.commons.utils.StringUtil;

import java.util.Map;
import java.util.Properties;

public interface JsonTokenHandler extends SecurityTokenHandler, SecurityTokenXmlHandler {


    /**
     * Property key prefix for the passwords of the keys used for json token operations. The password
     * for the private key is set by using the suffix of the key alias.
     *
     * <pre>
     * security.jsontoken.key.xyz=password
     * ...
     * security.jsontoken.key.abc=password
     * </pre>
     *
     */
    String SECURITY_JSONTOKEN_KEY = "security.jsontoken.key.";

    /**
     * Property name used to define the default signing key used for JSON signing.
     */
    String SECURITY_JSONTOKEN_DEFAULT_KEY = "security.jsontoken.default.key";

    /**
     * Property name used to set the default security algorithm used for JSON signing.
     */
    String SECURITY_JSONTOKEN_DEFAULT_ALG = "security.jsontoken.default.alg";

    /**
     * Property name controlling whether non-signed JWTs are allowed.
     */
    String SECURITY_JSONTOKEN_ALLOW_NONE = "security.jsontoken.allow.nosig";

    /**
     * Property key prefix for key stores used for json token keys.
     */
    String SECURITY_JSONTOKEN_KEYSTORE = "security.jsontoken.keystore.";

    /**
     * Property key for setting the number of minutes in which JWKS keys can be cached.
     */
    String SECURITY_JWKS_REFRESH_MINUTES = "security.jwks.refresh-minutes";

    /**
     * The alias matches the property suffix without regard to case, so alias xyz matches
     * security.jsontoken.key.XYZ. The value is trimmed and blank values are skipped. If several
     * entries match, the last one iterated wins. Returns null when props is null, the alias is
     * empty or nothing matches.
     */
    static char[] getKeyPassword(String alias, Properties props) {
        if (props != null && !StringUtil.isEmpty(alias)) {
            char[] password = null;
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                final String name = entry.getKey() != null ? entry.getKey().toString() : "";
                if (name.startsWith(JsonTokenHandler.SECURITY_JSONTOKEN_KEY)) {
                    if (alias.equalsIgnoreCase(name.substring(JsonTokenHandler.SECURITY_JSONTOKEN_KEY.length()))) {
                        final String value = entry.getValue() != null ? entry.getValue().toString().trim() : null;
                        if (value != null && !StringUtil.isEmpty(value)) {
                            password = value.toCharArray();
                        }
                    }
                }
            }
            return password;
        }
        return null;
    }

}
