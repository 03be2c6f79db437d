package com.calvelio.osa.common.soap.api.types.security;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Token content carrying a signed SAML 2.0 Assertion (its XML text) as its blob.
 */
@XmlRootElement(name = "samlToken")
@XmlType(name = "SamlToken")
public class SamlToken extends EncodedToken {
}
