package com.calvelio.osa.odata4j.core.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Class representing ValueAnnotation. The elements are collected so that the annotated parts
 * know they carry annotations; nothing reads their content, so no attribute is bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValueAnnotation")
public class ValueAnnotation {
}
