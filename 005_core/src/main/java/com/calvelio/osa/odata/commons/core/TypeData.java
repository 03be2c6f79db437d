package com.calvelio.osa.odata.commons.core;

/**
 * One entry of the primitive type maps in {@link Constants}: the Java type that backs an EDM type
 * and a short name for it.
 */
public class TypeData {

	private final String javaType;
	private final String name;

	public TypeData(String javaType, String name) {
		this.javaType = javaType;
		this.name = name;
	}

	/**
	 * The Java type name, e.g. "java.lang.Integer" or "byte[]".
	 */
	public String getJavaType() {
		return javaType;
	}

	public String getName() {
		return name;
	}
}
