/*
 * Binds an EntityContainer element: its Name and IsDefaultEntityContainer attributes, a nested
 * Schema, and repeated EntitySet, AssociationSet and FunctionImport elements, exposed through
 * getters.
 */
package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Class representing EntityContainer
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityContainer")
public class EntityContainer {

    @XmlElement(name = "Schema") private Schema schema;
    /**
     * These three lists have no lazy initializer, so each getter returns null when the input has
     * no matching elements. Callers must check for null before iterating.
     */
    @XmlElement(name = "EntitySet") private List<EntitySet> entitySets;
    @XmlElement(name = "AssociationSet") private List<AssociationSet> associationSets;
    @XmlElement(name = "FunctionImport") private List<FunctionImport> functionImports;
    @XmlAttribute(name = "Name") private String name;
    /**
     * Boxed Boolean; null when the attribute is absent.
     */
    @XmlAttribute(name = "IsDefaultEntityContainer") private Boolean isDefaultEntityContainer;
    
	public String getName() {
		return name;
	}
	public Schema getSchema() {
		return schema;
	}
	public List<EntitySet> getEntitySets() {
		return entitySets;
	}
	public List<AssociationSet> getAssociationSets() {
		return associationSets;
	}
	public Boolean getIsDefaultEntityContainer() {
		return isDefaultEntityContainer;
	}
	public List<FunctionImport> getFunctionImports() {
		return functionImports;
	}
}
