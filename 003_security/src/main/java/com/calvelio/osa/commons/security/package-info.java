/**
 * Sets the default JAXB namespace for this package's types and makes their XML elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://services.calvelio.com/types/common", elementFormDefault = XmlNsForm.QUALIFIED)
package com.calvelio.osa.commons.security;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
