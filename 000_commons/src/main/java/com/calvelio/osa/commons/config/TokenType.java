package com.calvelio.osa.commons.config;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of token a {@link TokenValidation} applies to.
 */
@XmlType(name = "tokenType")
@XmlEnum
public enum TokenType {
	SAML, JWT, OPEN, OSA
}
