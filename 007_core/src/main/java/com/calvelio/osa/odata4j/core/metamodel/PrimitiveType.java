/*
 * Pairs a type name with a java.lang.reflect.Type as a StructuralType subclass, set through its
 * constructor and changeable through setters. It overrides the superclass name accessors to use
 * its own name field.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.lang.reflect.Type;

/**
 * Class representing PrimitiveType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrimitiveType")
public class PrimitiveType extends StructuralType {
	private String name;
	/**
	 * A java.lang.reflect.Type, so it can hold a Class or any other Type implementation.
	 */
	private Type underlyingType;
	
	public PrimitiveType(String name, Type underlyingType) {
		this.name = name;
		this.underlyingType = underlyingType;
	}
	
	@Override
	public String getName() {
		return name;
	}
	/**
	 * Writes only this class's name field, which is also the field that getName reads.
	 */
	@Override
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
