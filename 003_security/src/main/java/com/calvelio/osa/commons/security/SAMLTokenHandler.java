/*
 * Joins the security token handler and XML handler contracts.
 */
package com.calvelio.osa.commons.security;

public interface SAMLTokenHandler extends SecurityTokenHandler, SecurityTokenXmlHandler {
}
