package com.calvelio.osa.commons.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One condition on a token claim: the claim (key, or a standard key), the comparison, and the test
 * value (value, or a named datetime; none for EX). negate inverts the outcome.
 *
 * <pre>
 * &lt;claim standardKey="exp" comparison="GT" datetime="NOW"/&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "claim")
public class Claim {

	@XmlAttribute
	protected String key;
	@XmlAttribute
	protected StandardKey standardKey;
	@XmlAttribute
	protected String value;
	@XmlAttribute
	protected SpecificDatetime datetime;
	@XmlAttribute(required = true)
	protected ClaimCompare comparison;
	@XmlAttribute
	protected Boolean negate;

	public String getKey() {
		return key;
	}

	public StandardKey getStandardKey() {
		return standardKey;
	}

	public String getValue() {
		return value;
	}

	public SpecificDatetime getDatetime() {
		return datetime;
	}

	public ClaimCompare getComparison() {
		return comparison;
	}

	public Boolean isNegate() {
		return negate;
	}
}
