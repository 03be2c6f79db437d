/**
 * Binds the message types to their own namespace and qualifies their local elements.
 */
@XmlSchema(namespace = "http://services.calvelio.com/types/common/message", elementFormDefault = XmlNsForm.QUALIFIED)
package com.calvelio.osa.common.soap.api.types.message;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
