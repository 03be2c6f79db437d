package com.calvelio.osa.commons.config;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Claims combined by the enclosing and/or element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "claimGroup")
public class ClaimGroup {

	@XmlElement(name = "claim")
	protected List<Claim> claims;

	/**
	 * The live list (never null); add to it to change the group.
	 */
	public List<Claim> getClaims() {
		if (claims == null) {
			claims = new ArrayList<>();
		}
		return claims;
	}
}
