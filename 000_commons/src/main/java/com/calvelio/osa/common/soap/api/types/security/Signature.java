package com.calvelio.osa.common.soap.api.types.security;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The container element, inside a token's content, that receives the XML-DSig ds:Signature.
 * Handlers build it in DOM and only need its QName.
 */
@XmlRootElement(name = "signature")
@XmlType(name = "Signature")
public class Signature {
}
