/*
 * Adds a token type attribute to the claim, and and or requirements inherited from
 * TokenRequirements.
 */
package com.calvelio.osa.commons.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Requirements for tokens of one type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tokenValidation")
public class TokenValidation extends TokenRequirements {

	/**
	 * Optional, so it is null when the attribute is absent.
	 */
	@XmlAttribute
	protected TokenType tokenType;

	public TokenType getTokenType() {
		return tokenType;
	}
}
