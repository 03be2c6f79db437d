/**
 * Common SOAP types. QUALIFIED puts every local element into the common types namespace.
 */
@XmlSchema(namespace = "http://services.calvelio.com/types/common", elementFormDefault = XmlNsForm.QUALIFIED)
package com.calvelio.osa.common.soap.api.types;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
