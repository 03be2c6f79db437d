package com.calvelio.osa.commons.config;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A point in time given by name instead of a value in a claim.
 */
@XmlType(name = "specificDatetime")
@XmlEnum
public enum SpecificDatetime {
	NOW
}
