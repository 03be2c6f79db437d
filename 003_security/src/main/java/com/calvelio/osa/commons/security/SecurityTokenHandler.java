package com.calvelio.osa.commons.security;

import com.calvelio.osa.common.soap.api.types.DelegatedUser;
import com.calvelio.osa.common.soap.api.types.SecurityDomainId;
import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.SessionTicket;
import com.calvelio.osa.common.soap.api.types.SubjectId;
import com.calvelio.osa.common.soap.api.types.User;
import com.calvelio.osa.common.soap.api.types.message.AuthenticationType;

import java.util.List;

/**
 * Contract for one token format. The factory picks an implementation by canHandle or by type, and
 * registering through the factory also requires extending AbstractTokenHandler. The constants name
 * entries and attributes shared across implementations.
 */
public interface SecurityTokenHandler {

    /*
     * Other attribute elements
     * Known ones
     */
    String SESSIONTICKET_TOKENNAME = "sessionTicket";

    /**
     * Ticket entry names used alongside sessionTicket. Implementations that read and write the
     * same ticket must use the same string.
     */
    String CALLERTICKET_TOKENNAME = "callerTicket";

    String REQUESTTICKET_TOKENNAME = "requestTicket";

    String EXPIRATION_TOKENNAME = "tokenExpiration";

    /**
     * User attribute names. These strings have to match across implementations, since one handler
     * may read what another wrote; note the hyphen in "email-address".
     */
    String SUBJECTID_ATTRIBUTE = "subjectId";

    String LOGINID_ATTRIBUTE = "loginId";

    String USERKEY_ATTRIBUTE = "userKey";

    String DELEGATE_ATTRIBUTE = "delegate";

    String USERCATEGORY_ATTRIBUTE = "userCategory";

    String EMAIL_ATTRIBUTE = "email-address";

    String AUTHMETHOD_ATTRIBUTE = "authMethod";

    String NAME_ATTRIBUTE = "name";

    String ACCOUNT_ATTRIBUTE = "account";

    /**
     * Utility constants.
     */
    String XMLDSIG_URI = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Is the token signed.
     *
     * @param securityToken
     * @return boolean
     */
    boolean isTokenSigned(SecurityToken securityToken);

    /**
     * Retrieve the session ticket contained in the supplied SecurityToken.
     * Requires that a sessionTicket Token contain an attribute "ticket"
     *
     * @param securityToken
     * @return String representing the session ticket
     * @throws IllegalArgumentException If securityToken is null
     * @throws IllegalStateException    If securityToken is not from this system or if no sessionTicket Token exists
     */
    String getSessionTicket(SecurityToken securityToken);

    /**
     * Retrieve the session ticket (as a SessionTicket object) from the supplied SecurityToken.
     * Requires that a sessionTicket Token exist.
     *
     * @param securityToken
     * @return SessionTicket object representing the session ticket
     * @throws IllegalArgumentException If securityToken is null
     * @throws IllegalStateException    If securityToken is not from this system or if no sessionTicket Token exists
     */
    SessionTicket getSessionTicketObject(SecurityToken securityToken);

    /**
     * Retrieve the User from the supplied SecurityToken.
     * The userElement principal object is returned including any child elements in the
     * Token users (roles, authorities)
     *
     * @param token to extract from
     * @return User
     */
    User getUser(SecurityToken token);

    /**
     * Add as delegate user.
     *
     * @param securityToken
     * @param delegateUser
     */
    void addDelegateUser(SecurityToken securityToken, DelegatedUser delegateUser);

    /**
     * Returns a serialized string representation of the given token that is
     * used for passing in SOAP headers etc.
     *
     * @param token to serialize from
     * @param useId choses to use the tokens ID (if exists) instead of passing the real content
     * @return serialized token String, never null
     */
    String getSerializedToken(SecurityToken token, boolean... useId);

    /**
     * Extracts an attribute property value from the given user attribute.
     *
     * @param token to search from
     * @param name  of attribute property
     * @return value of property or null
     */
    String getAttributeProperty(SecurityToken token, String name);

    /**
     * Extracts an attribute property value from the given domains user attribute.
     *
     * @param token to search from
     * @param name  of attribute property
     * @return value of property or null
     */
    String getAttributeProperty(SecurityToken token, SecurityDomainId domain, String name);

    /**
     * Append an attribute property value from the given domain user attribute.
     * Note! Also removes previous value.
     *
     * @param token to search from
     * @param name  of attribute property
     */
    void addAttributeProperty(SecurityToken token, SecurityDomainId domain, String name, String value);

    /**
     * Retrieve the subjectId for a security domain.
     * If no SubjectId exists for the security domain then null is returned.
     * @param token  representing the SecurityToken
     * @param domain Is the SecurityDomainId object whose string representation of the defaultSubjectId
     *               resides in the SecurityToken's subjectIDs element
     */
    SubjectId getSubjectIdForDomain(SecurityToken token, SecurityDomainId domain);

    /**
     * Counterpart of getSubjectIdForDomain, which returns null for a domain with nothing stored.
     */
    void addSubjectIdForDomain(SecurityToken token, SecurityDomainId domain, SubjectId subject);

    /**
     * Retrieve the securityDomain identifier for this system.
     * securityDomain representing the security domain identifier for this system
     */
    SecurityDomainId getMySecurityDomainId();

    /**
     * Retrieve the SecurityDomainId associated with the supplied Security Token.
     *
     * @param securityToken
     * @return SecurityDomainId that generated this Security Token
     */
    SecurityDomainId getIssuerSecurityDomainId(SecurityToken securityToken);

    /**
     * Adds a simple attribute ticket.
     *
     * @param token
     * @param name
     * @param value
     */
    void addTicket(SecurityToken token, String name, String value);

    /**
     * Get a ticket value of transient ticket type.
     *
     * @param token to read from
     * @param name of ticket
     * @return value of ticket or null if not found
     */
    String getTicket(SecurityToken token, String name);

    /**
     * Retrieve the authentication method in which a security token was created.
     *
     * @param securityToken
     */
    AuthenticationType getAuthenticationMethod(SecurityToken securityToken);

    /**
     * Set the authentication method in which a security token was created.
     *
     * @param securityToken
     */
    void setAuthenticationMethod(SecurityToken securityToken, AuthenticationType authenticationType);


    /**
     * Creates signature which binds the Token User and any contained session ticket.
     * Only valid SecurityTokens should be passed into this method (Existence of a Signature element
     * is assumed to mean the securityToken may or may not be tampered with.
     * The assumptions is that this securityToken is untrusted from the beginning so every entry is
     * to be verified.) If you want to update a valid Token (add entries) you should use the cloned
     * one from the SecurityToken Jaxb class.
     * <p>
     */
    void sign(SecurityToken token) throws SecurityTokenSignatureException;


    /**
     * Validate a signature which binds a Token User and any contained session ticket.
     * Only valid Tokens should be passed into this method (Existence of a Signature element
     * is assumed to mean the securityToken may or may not be tampered with.)
     * <p>
     * The SecurityToken must not be expired (otherwise SecurityTokenExpiredException is thrown)
     *
     * @param token The token representing the encoded Id, SecurityTokenSignature
     * @throws NullPointerException            If parameter is null
     * @throws UnknownSignatureException       When the signature is not found
     * @throws SecurityTokenValidationException When token is not yet valid
     * @throws SecurityTokenExpiredException    When token is expired
     */
    void validate(SecurityToken token) throws UnknownSignatureException, SecurityTokenValidationException, SecurityTokenExpiredException;
    
    /**
	 * Check whenever Token is derived from the specified Domain.
	 *
	 * @param token
	 * @param securityDomainId
	 */
    boolean isTokenFromDomain(SecurityToken token, SecurityDomainId securityDomainId);

    /**
     * Retrieve the authorizations contained in the supplied SecurityToken
     * representing the users security token
     *
     * @param token to inspect
     */
    List<String> getAuthorities(SecurityToken token);

    /**
     * Counterpart of getAuthorities. Adds a single value to the token.
     */
    void addAuthority(SecurityToken token, String value);

    /**
     * Other SecurityTokenHandler specific handlers
     * need to return empty list
     *
     * @param token to inspect
     */
    List<String> getRoles(SecurityToken token);

    /**
     * Counterpart of getRoles. Handlers without roles return an empty list from getRoles rather
     * than null.
     */
    void addRole(SecurityToken token, String role);
}
