package com.calvelio.osa.commons.security;

import org.w3c.dom.Element;

/**
 * De facto for XML specific handlers.
 */
public interface SecurityTokenXmlHandler {

    /**
     * Checks if the given element can be handled by the implementation.
     *
     * @param element to inspect
     * @return true if the element can be handled
     */
    boolean canHandle(Element element);

    /**
     * Signs the given SecurityToken.
     *
     * @param element to sign
     * @throws NullPointerException     if xmlToken is null
     * @throws SecurityTokenSignatureException If xmlToken is already signed
     */
    void sign(Element element) throws SecurityTokenSignatureException;

    /**
     * Sign and encrypt the SecurityToken if not already signed (does nothing)
     *
     * @param element to include an encrypted node to
     */
    void encrypt(Element element);

    /**
     * Decrypt the SecurityToken (does nothing)
     *
     * @param element to extract encrypted node from
     */
    void decrypt(Element element);

    /**
     * Verifies that the SecurityToken is valid and that the Signature includes
     * a NotBefore and NotAfter time span during which the Token is valid. Note
     * that the CallerTicket is not included in the signature but will be treated as
     * a security token in its own right and should be validated separately
     * if required.
     *
     * @param element to validate
     * <p>
     * throws NullPointerException If xmlToken is null
     * throws UnknownSignatureException If Signature Element is not found
     * throws SecurityTokenValidationException if signature reference not exist or failure
     * throws SecurityTokenExpiredException if security token is expired
     */
    void validate(Element element) throws SecurityTokenValidationException, SecurityTokenExpiredException, UnknownSignatureException;

    /**
     * Initialize the implementation (parse certs etc).
     */
    void initialize();

}
