/*
 * Plain mutable holder, with no JAXB annotations, for a name and a java.lang.reflect.Type; both
 * start null until their setters are called.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import java.lang.reflect.Type;

/**
 * Class representing PrimitiveTypeCollection
 */
public class PrimitiveTypeCollection {
	private String name;
	private Type underlyingType;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Type getUnderlyingType() {
		return underlyingType;
	}
	public void setUnderlyingType(Type underlyingType) {
		this.underlyingType = underlyingType;
	}
}
