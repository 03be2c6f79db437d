package com.calvelio.osa.olingo.core.metamodel;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Base of the schema elements that are addressed by name within their schema namespace.
 */
@XmlTransient
public abstract class QualifiedElement {

	public abstract String getName();

}
