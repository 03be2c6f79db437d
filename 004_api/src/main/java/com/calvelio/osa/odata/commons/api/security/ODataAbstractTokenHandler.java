package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.AuthenticationType;
import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.SessionTicket;
import com.calvelio.osa.common.odata.api.User;
import com.calvelio.osa.commons.security.AbstractTokenHandler;
import com.calvelio.osa.commons.security.SecurityTokenExpiredException;
import com.calvelio.osa.commons.security.SecurityTokenSignatureException;
import com.calvelio.osa.commons.security.SecurityTokenValidationException;
import com.calvelio.osa.commons.security.UnknownSignatureException;

/**
 * Abstract token handler.
 */
public abstract class ODataAbstractTokenHandler {

    /**
     * Create security token.
     *
     * @param id           Login id
     * @param password     Login password
     * @param authnType    AuthenticationType
     * @return SecurityToken
     */
    public abstract SecurityToken createSecurityToken(String id, String password, AuthenticationType authnType);

    /**
     * Create security token.
     *
     * @param user         User
     * @param sessionToken session token
     * @param authnType    AuthenticationType
     * @return SecurityToken
     */
    public abstract SecurityToken createSecurityToken(User user, SessionTicket sessionToken, AuthenticationType authnType);

    /**
     * Sign token.
     *
     * @param token Security token
     * @throws SecurityTokenSignatureException Security token signature exception
     */
    public abstract void sign(SecurityToken token) throws SecurityTokenSignatureException;

    /**
     * Validate token.
     *
     * @param token Security token
     * @throws UnknownSignatureException       UnknownSignatureException
     * @throws SecurityTokenValidationException Security token validation exception
     * @throws SecurityTokenExpiredException    Security token expired exception
     */
    public abstract void validate(SecurityToken token) throws UnknownSignatureException,
            SecurityTokenValidationException,
            SecurityTokenExpiredException;

    /**
     * Can token be handled.
     *
     * @param token Security token
     * @return true if token can be handled
     */
    public abstract boolean canHandle(SecurityToken token);

    /**
     * @return Token handler class
     */
    public abstract Class<? extends AbstractTokenHandler> getHandlerClass();

}
