/*
 * Declares the token operations the OData side uses, all on the OData SecurityToken type. They
 * cover reading and adding tickets, attribute properties, per-domain subject ids, authorities and
 * roles, getting and setting the authentication method, and signing and validating.
 * ODataDelegatingTokenHandler implements it by forwarding to a soap-side handler, and
 * ODataSecurityTokenFactory hands out implementations through getHandler.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.AuthenticationType;
import com.calvelio.osa.common.odata.api.DelegatedUser;
import com.calvelio.osa.common.odata.api.SecurityDomainId;
import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.SessionTicket;
import com.calvelio.osa.common.odata.api.SubjectId;
import com.calvelio.osa.common.odata.api.User;
import com.calvelio.osa.commons.security.SecurityTokenExpiredException;
import com.calvelio.osa.commons.security.SecurityTokenSignatureException;
import com.calvelio.osa.commons.security.SecurityTokenValidationException;
import com.calvelio.osa.commons.security.UnknownSignatureException;

import java.util.List;

/**
 * ODATA context SecurityToken methods.
 * 
 */
public interface ODataSecurityTokenHandler {

	/**
	 * Constants ending in TOKENNAME are ticket names and those ending in ATTRIBUTE are attribute
	 * keys. They are plain strings that callers can pass to getTicket and getAttributeProperty.
	 */
	String SESSIONTICKET_TOKENNAME = "sessionTicket";
	String CALLERTICKET_TOKENNAME = "callerTicket";
	String REQUESTTICKET_TOKENNAME = "requestTicket";
	String EXPIRATION_TOKENNAME = "tokenExpiration";
	String SUBJECTID_ATTRIBUTE = "subjectId";
	String LOGINID_ATTRIBUTE = "loginId";
	String USERKEY_ATTRIBUTE = "userKey";
	String USERCATEGORY_ATTRIBUTE = "userCategory";
	String EMAIL_ATTRIBUTE = "email-address";
	String AUTHMETHOD_ATTRIBUTE = "authMethod";
	String NAME_ATTRIBUTE = "name";
	String ACCOUNT_ATTRIBUTE = "account";
	/**
	 * Namespace of the W3C XML Signature standard.
	 */
	String XMLDSIG_URI = "http://www.w3.org/2000/09/xmldsig#";

	public boolean isTokenSigned(SecurityToken securityToken);

	public String getSessionTicket(SecurityToken securityToken);

	public SessionTicket getSessionTicketObject(SecurityToken securityToken);

	/**
	 * Returns the user
	 * 
	 * @return the user set
	 */
	public User getUser(SecurityToken securityToken);

	/**
	 * Mutators such as this one change the token in place. The delegating implementation encodes
	 * it afterwards unless manual encoding is on.
	 */
	public void addDelegateUser(SecurityToken token, DelegatedUser user);

	/**
	 * Reads a property scoped to one security domain. The overload below takes no domain.
	 */
	public String getAttributeProperty(SecurityToken token, SecurityDomainId securityDomainId, String key);

	public String getAttributeProperty(SecurityToken token, String key);

	public void addAttributeProperty(SecurityToken token, SecurityDomainId securityDomainId, String key,
			String attributeValue);

	public SubjectId getSubjectIdForDomain(SecurityToken token, SecurityDomainId securityDomainId);

	public void addSubjectIdForDomain(SecurityToken token, SecurityDomainId securityDomainId, SubjectId subjectId);

	public SecurityDomainId getMySecurityDomainId();

	public SecurityDomainId getIssuerSecurityDomainId(SecurityToken securityToken);

	public void addTicket(SecurityToken securityToken, String ticketName, String ticketValue);

	public String getTicket(SecurityToken securityToken, String ticketName);

	public AuthenticationType getAuthenticationMethod(SecurityToken securityToken);

	public void setAuthenticationMethod(SecurityToken securityToken, AuthenticationType method);

	/**
	 * May throw SecurityTokenSignatureException when signing fails.
	 */
	public void sign(SecurityToken securityToken) throws SecurityTokenSignatureException;

	/**
	 * Reports an unknown signature, a failed check and an expired token as three separate checked
	 * exceptions, so callers can react to each case.
	 */
	public void validate(SecurityToken securityToken) throws UnknownSignatureException,
			SecurityTokenValidationException, SecurityTokenExpiredException;

	public boolean isTokenFromDomain(SecurityToken securityToken, SecurityDomainId securityDomainId);

	public List<String> getAuthorities(SecurityToken securityToken);

	public void addAuthority(SecurityToken securityToken, String authority);

	public List<String> getRoles(SecurityToken securityToken);

	public void addRole(SecurityToken securityToken, String role);

}
