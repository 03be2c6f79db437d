/**
 * Token content types. They share the common types namespace, so the blob of an EncodedToken
 * subclass is found in the namespace of the subclass's own element.
 */
@XmlSchema(namespace = "http://services.calvelio.com/types/common", elementFormDefault = XmlNsForm.QUALIFIED)
package com.calvelio.osa.common.soap.api.types.security;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
