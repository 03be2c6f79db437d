package com.calvelio.osa.commons.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Claims a token must satisfy: a single claim, all claims of "and", and at least one claim of "or"
 * (an empty "or" passes).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tokenRequirements", propOrder = { "claim", "and", "or" })
@XmlSeeAlso(TokenValidation.class)
public class TokenRequirements {

	protected Claim claim;
	@XmlElement(name = "and")
	protected ClaimGroup and;
	@XmlElement(name = "or")
	protected ClaimGroup or;

	public Claim getClaim() {
		return claim;
	}

	public ClaimGroup getAnd() {
		return and;
	}

	public ClaimGroup getOr() {
		return or;
	}
}
