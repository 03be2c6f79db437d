package com.calvelio.osa.commons.security;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Element;

/**
 * Basic XML security utility methods.
 */
public interface XmlSecurityProvider {
    /**
     * Initializes the provider.
     */
    void initialize();

    /**
     * Container method for the 'special treat' of signing XML content using
     * the custom keystore and other characteristics.
     *
     * @param rootElement   to sign
     * @param beforeSibling to signature node
     * @param signingId     if null, leave out the &lt;Signature&gt; ID attribute
     * @param signingMethod algorithm to use
     * @throws XMLSignatureException    if the signature failed
     * @throws MarshalException         failed to insert the signature in the document
     */
    void sign(Element rootElement, Element beforeSibling, Element signingId, String signingMethod) throws MarshalException, XMLSignatureException;

    /**
     * Container method for the 'special treat' of validating XML signing content using
     * the custom keystore and other characteristics.
     * Note. It does not check if the data is within validity time span.
     *
     * @param rootElement to verify signature on
     * @throws InvalidSignatureException failed to validate the signature
     * @throws UnknownSignatureException failed to validate the signature
     */
    void validate(Element rootElement) throws InvalidSignatureException, UnknownSignatureException;
}
