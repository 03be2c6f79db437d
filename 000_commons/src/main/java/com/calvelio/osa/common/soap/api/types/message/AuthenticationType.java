package com.calvelio.osa.common.soap.api.types.message;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * How the subject of a token was authenticated. value() is the string stored in tokens.
 */
@XmlType(name = "AuthenticationType")
@XmlEnum
public enum AuthenticationType {

    @XmlEnumValue("Anonymous")
    ANONYMOUS("Anonymous"),
    @XmlEnumValue("IdAndPassword")
    ID_AND_PASSWORD("IdAndPassword"),
    @XmlEnumValue("IdOnly")
    ID_ONLY("IdOnly"),
    @XmlEnumValue("IP")
    IP("IP"),
    @XmlEnumValue("Referrer")
    REFERRER("Referrer"),
    @XmlEnumValue("TrustedSecurityToken")
    TRUSTED_SECURITY_TOKEN("TrustedSecurityToken"),
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    private final String value;

    AuthenticationType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a string that is no constant's value
     */
    public static AuthenticationType fromValue(String v) {
        for (AuthenticationType c : AuthenticationType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
