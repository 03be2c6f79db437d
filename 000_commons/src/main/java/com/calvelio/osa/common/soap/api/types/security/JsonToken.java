package com.calvelio.osa.common.soap.api.types.security;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Token content carrying a JSON Web Token (compact serialization) as its blob.
 */
@XmlRootElement(name = "jsonToken")
@XmlType(name = "JsonToken")
public class JsonToken extends EncodedToken {
}
