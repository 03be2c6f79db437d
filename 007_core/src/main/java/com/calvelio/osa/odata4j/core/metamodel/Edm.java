/*
 * Lists the Edm primitive type names that JAXB reads and writes as enum constants. Each constant
 * carries its full name, such as Edm.Int32: XmlEnumValue uses it in XML, value() returns it to
 * code, and fromValue maps the text back to the constant.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing Edm
 */
@XmlType(name = "Edm", namespace = "Edm")
@XmlEnum
public enum Edm {

    @XmlEnumValue("Edm.Binary") Binary("Edm.Binary"),
    @XmlEnumValue("Edm.Boolean") Boolean("Edm.Boolean"),
    @XmlEnumValue("Edm.Byte") Byte("Edm.Byte"),
    @XmlEnumValue("Edm.DateTime") DateTime("Edm.DateTime"),
    @XmlEnumValue("Edm.DateTimeOffset") DateTimeOffset("Edm.DateTimeOffset"),
    @XmlEnumValue("Edm.Time") Time("Edm.Time"),
    @XmlEnumValue("Edm.Decimal") Decimal("Edm.Decimal"),
    @XmlEnumValue("Edm.Double") Double("Edm.Double"),
    @XmlEnumValue("Edm.Single") Single("Edm.Single"),
    @XmlEnumValue("Edm.Guid") Guid("Edm.Guid"),
    @XmlEnumValue("Edm.Int16") Int16("Edm.Int16"),
    @XmlEnumValue("Edm.Int32") Int32("Edm.Int32"),
    @XmlEnumValue("Edm.Int64") Int64("Edm.Int64"),
    @XmlEnumValue("Edm.String") String("Edm.String"),
    @XmlEnumValue("Edm.SByte") SByte("Edm.SByte");
    private final String value;

    Edm (String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Checks every constant in declaration order with an exact, case-sensitive match.
     * fromValue("Edm.Int32") returns Int32, while "Int32", "edm.int32" or null match no constant
     * and throw IllegalArgumentException carrying the input.
     */
    public static Edm fromValue(String v) {
        for (Edm c: Edm.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
