/*
 * Binds a FunctionImport element: its parameters, Name, ReturnType, EntitySet details, behaviour
 * flags, m:HttpMethod, osa:Deprecated, Documentation and ValueAnnotation children. A link to the
 * owning EntityContainer is held separately and set through setContainer. The three flag
 * attributes are stored as text and turned into Booleans when read.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing FunctionImport
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionImport")
public class FunctionImport {
	
	@XmlElement(name = "Parameter") private List<Parameter> parameters;
	@XmlAttribute(name = "Name") private String name;
	@XmlAttribute(name = "ReturnType") private String returnType;
	@XmlAttribute(name = "EntitySetPath") private String entitySetPath;
	@XmlAttribute(name = "EntitySet") private String entitySet;
	/**
	 * These three flags are stored as strings and converted in their getters, unlike
	 * osaDeprecated, which JAXB binds directly as a Boolean.
	 */
	@XmlAttribute(name = "IsSideEffecting") private String isSideEffecting;
	@XmlAttribute(name = "IsBindable") private String isBindable;
	@XmlAttribute(name = "IsComposable") private String isComposable;
	/**
	 * Carries no named JAXB mapping and is the only field with a setter.
	 */
	private EntityContainer container;
	@XmlAttribute(name = "m:HttpMethod") private String httpMethod;
	@XmlAttribute(name = "osa:Deprecated") private Boolean osaDeprecated;
	@XmlElement(name = "Documentation") private Documentation documentation;
	@XmlElement(name = "ValueAnnotation") private List<ValueAnnotation> valueAnnotations;
	

	public String getName() {
		return name;
	}

	public List<Parameter> getParameters() {
		if (parameters == null) {
			parameters = new ArrayList<Parameter>();
		}
		return parameters;
	}
	
	public EntityContainer getContainer() {
		return container;
	}

	public void setContainer(EntityContainer container) {
		this.container = container;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public String getReturnType() {
		return returnType;
	}

	public String getEntitySetPath() {
		return entitySetPath;
	}

	public String getEntitySet() {
		return entitySet;
	}

	/**
	 * Boolean.valueOf(String) gives true only for "true" in any letter case, so "TRUE" reads as
	 * true while "1", "yes" or a missing attribute read as false. These getters therefore never
	 * return null, unlike getOsaDeprecated.
	 */
	public Boolean getIsSideEffecting() {
		return Boolean.valueOf(isSideEffecting);
	}

	public Boolean getIsBindable() {
		return Boolean.valueOf(isBindable);
	}

	public Boolean getIsComposable() {
		return Boolean.valueOf(isComposable);
	}

	public Documentation getDocumentation() {
		return documentation;
	}
	
	public Boolean getOsaDeprecated() {
		return osaDeprecated;
	}
	
	public List<ValueAnnotation> getValueAnnotations() {
		if (valueAnnotations == null) {
			valueAnnotations = new ArrayList<>();
		}
		return valueAnnotations;
	}
}
