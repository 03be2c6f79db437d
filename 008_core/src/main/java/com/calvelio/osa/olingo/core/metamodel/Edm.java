/*
 * Lists the primitive type names a schema may use, each bound by JAXB to its "Edm."-prefixed text.
 * fromValue lets code turn such text back into a constant.
 */
package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "Edm", namespace = "Edm")
@XmlEnum
public enum Edm {

	/**
	 * Some constants share names with java.lang types, such as Boolean and String. Each constant's
	 * value equals its XmlEnumValue text.
	 */
	@XmlEnumValue("Edm.Binary") Binary("Edm.Binary"), @XmlEnumValue("Edm.Boolean") Boolean("Edm.Boolean"),
	@XmlEnumValue("Edm.Byte") Byte("Edm.Byte"), @XmlEnumValue("Edm.DateTime") DateTime("Edm.DateTime"),
	@XmlEnumValue("Edm.DateTimeOffset") DateTimeOffset("Edm.DateTimeOffset"), @XmlEnumValue("Edm.Time") Time("Edm.Time"),
	@XmlEnumValue("Edm.Decimal") Decimal("Edm.Decimal"), @XmlEnumValue("Edm.Double") Double("Edm.Double"),
	@XmlEnumValue("Edm.Single") Single("Edm.Single"), @XmlEnumValue("Edm.Guid") Guid("Edm.Guid"),
	@XmlEnumValue("Edm.Int16") Int16("Edm.Int16"), @XmlEnumValue("Edm.Int32") Int32("Edm.Int32"),
	@XmlEnumValue("Edm.Int64") Int64("Edm.Int64"), @XmlEnumValue("Edm.String") String("Edm.String"),
	@XmlEnumValue("Edm.SByte") SByte("Edm.SByte");

	private final String value;

	Edm(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Does a linear, case-sensitive exact match. For example, "Edm.Int32" returns Int32, while
	 * "edm.int32", "Int32" and null all throw IllegalArgumentException with the input as the
	 * message.
	 */
	public static Edm fromValue(String v) {
		for (Edm c : Edm.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
