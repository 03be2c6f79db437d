package com.calvelio.osa.commons.config;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * How a claim's token value is compared with the test value: EX exists, EQ equals, EQN equals
 * ignoring case, SB starts with, SBN starts with ignoring case, LT less than, GT greater than, REG
 * matches the regular expression.
 */
@XmlType(name = "claimCompare")
@XmlEnum
public enum ClaimCompare {
	EX, EQ, EQN, SB, SBN, LT, GT, REG
}
