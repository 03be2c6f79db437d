/*
 * Lists the well-known token claims that a claim condition can name through its standardKey
 * attribute.
 */
package com.calvelio.osa.commons.config;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Well-known token claims; {@link #value()} is the claim's key in the token.
 */
@XmlType(name = "standardKey")
@XmlEnum
public enum StandardKey {
	/**
	 * Each XmlEnumValue equals the value() string, so the XML text is also the claim key;
	 * standardKey="exp" tests the exp claim.
	 */
	@XmlEnumValue("iss") ISS("iss"),
	@XmlEnumValue("sub") SUB("sub"),
	@XmlEnumValue("aud") AUD("aud"),
	@XmlEnumValue("exp") EXP("exp"),
	@XmlEnumValue("nbf") NBF("nbf"),
	@XmlEnumValue("iat") IAT("iat"),
	@XmlEnumValue("jti") JTI("jti"),
	@XmlEnumValue("authorities") AUTHORITIES("authorities");

	private final String value;

	StandardKey(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
