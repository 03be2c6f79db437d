/*
 * Authentication methods with fixed integer codes 0 to 6 and a lookup from code back to constant.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.HashMap;
import java.util.Map;

@MappedNamespace(name="common")
public enum AuthenticationType {
		IdAndPassword(0),
		IP(1),
		Referrer(2),
		TrustedSecurityToken(3),
		Anonymous(4),
		IdOnly(5),
		Unknown(6);

    private int value;

    private static Map<Integer, AuthenticationType> map = new HashMap<Integer, AuthenticationType>();
    
    static {
        for (AuthenticationType _enum : AuthenticationType.values()) {
            map.put(_enum.value, _enum);
        }
    }

    private AuthenticationType(int value) {
        this.value = value;
    }

    public static AuthenticationType valueOf(int _enum) {
        // Overloads the built-in valueOf(String) and returns null for any code outside 0 to 6. For
        // example, valueOf(3) gives TrustedSecurityToken and valueOf(9) gives null.
        return map.get(_enum);
    }
    
    public int getValue() {
        return value;
    }
}
