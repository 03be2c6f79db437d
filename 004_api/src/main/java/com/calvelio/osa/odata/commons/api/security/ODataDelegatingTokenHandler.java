/*
 * Adapts a soap-side AbstractTokenHandler to the OData token interface. Each method converts its
 * OData arguments with Converter, forwards them to the delegate, and converts any result back.
 * Methods that change a token (adding delegated users, attributes, subject ids, tickets,
 * authorities and roles, setting the authentication method, signing) then call sync, which
 * re-encodes the OData token unless manualEncoding is set. Tokens created by the delegate come
 * back wrapped in SecurityTokenHolder. An XML delegate is initialized in the two-argument
 * constructor, and in afterPropertiesSet when the container builds the bean with signing or
 * validation enabled.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.AuthenticationType;
import com.calvelio.osa.common.odata.api.DelegatedUser;
import com.calvelio.osa.common.odata.api.SecurityDomainId;
import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.SessionTicket;
import com.calvelio.osa.common.odata.api.SubjectId;
import com.calvelio.osa.common.odata.api.User;
import com.calvelio.osa.commons.security.AbstractTokenHandler;
import com.calvelio.osa.commons.security.SecurityTokenExpiredException;
import com.calvelio.osa.commons.security.SecurityTokenSignatureException;
import com.calvelio.osa.commons.security.SecurityTokenValidationException;
import com.calvelio.osa.commons.security.SecurityTokenXmlHandler;
import com.calvelio.osa.commons.security.UnknownSignatureException;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * This ODATA security token handler delegates all the actions to the
 * delegate, and re-encodes the token after modifications unless manual
 * encoding is enabled.
 */
public class ODataDelegatingTokenHandler extends ODataAbstractTokenHandler implements ODataSecurityTokenHandler,
		InitializingBean {

	/**
	 * Handler that every call is forwarded to. It must be set through the constructor or
	 * setDelegate before any token method runs, because none of them check it for null.
	 */
	public AbstractTokenHandler delegate;

	/**
	 * When false (the default), each mutating method encodes the token right after the delegate
	 * changes it. When true, the token is left as the delegate changed it and encoding is up to
	 * the caller.
	 */
	boolean manualEncoding = false;

	/**
	 * Read only in afterPropertiesSet. Either this flag or enableTokenSigning causes a
	 * SecurityTokenXmlHandler delegate to be initialized.
	 */
	protected boolean enableTokenValidation = false;

	/**
	 * With signing enabled, the XML delegate is initialized whatever enableTokenValidation says.
	 */
	private boolean enableTokenSigning = false;

	/**
	 * Used by the factory for handlers registered at runtime. The XML delegate is initialized at
	 * once because an instance made with new outside the container does not get afterPropertiesSet
	 * called.
	 */
	public ODataDelegatingTokenHandler(AbstractTokenHandler delegate, boolean manual) {
		this.delegate = delegate;
		this.manualEncoding = manual;
		if (delegate instanceof SecurityTokenXmlHandler) {
			((SecurityTokenXmlHandler) delegate).initialize();
		}
	}

	/**
	 * No-argument form for container wiring. The delegate and the flags come from the setters, and
	 * initialization happens in afterPropertiesSet.
	 */
	public ODataDelegatingTokenHandler() {

	}

	public boolean isManualEncoding() {
		return manualEncoding;
	}

	public void setManualEncoding(boolean manualEncoding) {
		this.manualEncoding = manualEncoding;
	}

	public void setDelegate(AbstractTokenHandler delegate) {
		this.delegate = delegate;
	}

	public void setEnableTokenValidation(boolean enableTokenValidation) {
		this.enableTokenValidation = enableTokenValidation;
	}

	public void setEnableTokenSigning(boolean enableTokenSigning) {
		this.enableTokenSigning = enableTokenSigning;
	}

	/**
	 * Runs after each delegate call that mutates a token. Converter.cast exposes the token's
	 * wrapper so that its encode method runs after the change. Without it, the OData form is not
	 * encoded for that change unless manual encoding is in use.
	 */
	private void sync(SecurityToken securityToken) {
		if (!manualEncoding) {
			Converter.cast(securityToken).encode();
		}
	}

	@Override
	public boolean isTokenSigned(final SecurityToken securityToken) {
		return delegate.isTokenSigned(Converter.convert(securityToken));
	}

	@Override
	public String getSessionTicket(SecurityToken securityToken) {
		return delegate.getSessionTicket(Converter.convert(securityToken));
	}

	/**
	 * Converts both ways: the OData token into the delegate's type, and the delegate's session
	 * ticket back into the OData SessionTicket.
	 */
	@Override
	public com.calvelio.osa.common.odata.api.SessionTicket getSessionTicketObject(
			com.calvelio.osa.common.odata.api.SecurityToken securityToken) {
		return Converter.convert(delegate.getSessionTicketObject(Converter.convert(securityToken)));
	}

	/**
	 * The delegate must return the soap User type, because the result is cast to it before being
	 * converted to the OData User.
	 */
	@Override
	public User getUser(com.calvelio.osa.common.odata.api.SecurityToken securityToken) {
		return Converter.convert((com.calvelio.osa.common.soap.api.types.User) delegate.getUser(Converter
				.convert(securityToken)));
	}

	/**
	 * Mutator pattern used throughout this class: the delegate changes the converted token first,
	 * and sync runs afterwards.
	 */
	@Override
	public void addDelegateUser(com.calvelio.osa.common.odata.api.SecurityToken token,
			com.calvelio.osa.common.odata.api.DelegatedUser user) {

		delegate.addDelegateUser(Converter.convert(token), Converter.convert(user));
		sync(token);
	}

	/**
	 * Domain-scoped form. The overload below passes no domain and leaves the choice to the
	 * delegate.
	 */
	@Override
	public String getAttributeProperty(com.calvelio.osa.common.odata.api.SecurityToken token,
			com.calvelio.osa.common.odata.api.SecurityDomainId securityDomainId, String key) {

		return delegate.getAttributeProperty(Converter.convert(token), Converter.convert(securityDomainId), key);
	}

	@Override
	public String getAttributeProperty(com.calvelio.osa.common.odata.api.SecurityToken token, String key) {

		return delegate.getAttributeProperty(Converter.convert(token), key);
	}

	@Override
	public void addAttributeProperty(com.calvelio.osa.common.odata.api.SecurityToken token,
			com.calvelio.osa.common.odata.api.SecurityDomainId securityDomainId, String key, String attributeValue) {
		delegate.addAttributeProperty(Converter.convert(token), Converter.convert(securityDomainId), key,
				attributeValue);
		sync(token);
	}

	@Override
	public com.calvelio.osa.common.odata.api.SubjectId getSubjectIdForDomain(
			com.calvelio.osa.common.odata.api.SecurityToken token,
			com.calvelio.osa.common.odata.api.SecurityDomainId securityDomainId) {

		return Converter.convert(delegate.getSubjectIdForDomain(Converter.convert(token),
				Converter.convert(securityDomainId)));
	}

	@Override
	public void addSubjectIdForDomain(com.calvelio.osa.common.odata.api.SecurityToken token,
			com.calvelio.osa.common.odata.api.SecurityDomainId securityDomainId,
			com.calvelio.osa.common.odata.api.SubjectId subjectId) {
		delegate.addSubjectIdForDomain(Converter.convert(token), Converter.convert(securityDomainId),
				Converter.convert(subjectId));
		sync(token);
	}

	@Override
	public com.calvelio.osa.common.odata.api.SecurityDomainId getMySecurityDomainId() {
		return Converter.convert(delegate.getMySecurityDomainId());
	}

	@Override
	public com.calvelio.osa.common.odata.api.SecurityDomainId getIssuerSecurityDomainId(
			com.calvelio.osa.common.odata.api.SecurityToken securityToken) {

		return Converter.convert(delegate.getIssuerSecurityDomainId(Converter.convert(securityToken)));
	}

	@Override
	public void addTicket(com.calvelio.osa.common.odata.api.SecurityToken securityToken, String ticketName,
			String ticketValue) {

		delegate.addTicket(Converter.convert(securityToken), ticketName, ticketValue);
		sync(securityToken);
	}

	@Override
	public String getTicket(com.calvelio.osa.common.odata.api.SecurityToken securityToken, String ticketName) {

		return delegate.getTicket(Converter.cast(securityToken).getSoapSecurityToken(), ticketName);
	}

	@Override
	public com.calvelio.osa.common.odata.api.AuthenticationType getAuthenticationMethod(
			com.calvelio.osa.common.odata.api.SecurityToken securityToken) {

		return Converter.convert(delegate.getAuthenticationMethod(Converter.convert(securityToken)));
	}

	@Override
	public void setAuthenticationMethod(SecurityToken securityToken,
			com.calvelio.osa.common.odata.api.AuthenticationType method) {

		delegate.setAuthenticationMethod(Converter.convert(securityToken), Converter.convert(method));
		sync(securityToken);
	}

	/**
	 * Creation does not call sync. The new soap token from the delegate is wrapped in a fresh
	 * SecurityTokenHolder, and the authentication type is converted to the delegate's type.
	 */
	@Override
	public SecurityToken createSecurityToken(String subjectId, String sessionTicket,
			com.calvelio.osa.common.odata.api.AuthenticationType authMethod) {

		return new SecurityTokenHolder(delegate.createSecurityToken(subjectId, sessionTicket,
				Converter.convert(authMethod)));
	}

	@Override
	public SecurityToken createSecurityToken(com.calvelio.osa.common.odata.api.User user,
			com.calvelio.osa.common.odata.api.SessionTicket sessionId,
			com.calvelio.osa.common.odata.api.AuthenticationType authMethod) {

		return new SecurityTokenHolder(delegate.createSecurityToken(Converter.convert(user),
				Converter.convert(sessionId), Converter.convert(authMethod)));
	}

	/**
	 * Signing changes the token, so sync follows, as it does for the other mutators. A
	 * SecurityTokenSignatureException from the delegate skips the sync.
	 */
	@Override
	public void sign(com.calvelio.osa.common.odata.api.SecurityToken securityToken)
			throws SecurityTokenSignatureException {

		delegate.sign(Converter.convert(securityToken));
		sync(securityToken);
	}

	/**
	 * Read-only check with no sync. The three checked exceptions from the delegate reach the
	 * caller unchanged.
	 */
	@Override
	public void validate(com.calvelio.osa.common.odata.api.SecurityToken securityToken)
			throws UnknownSignatureException, SecurityTokenValidationException, SecurityTokenExpiredException {

		delegate.validate(Converter.convert(securityToken));
	}

	@Override
	public boolean isTokenFromDomain(com.calvelio.osa.common.odata.api.SecurityToken securityToken,
			com.calvelio.osa.common.odata.api.SecurityDomainId securityDomainId) {

		return delegate.isTokenFromDomain(Converter.convert(securityToken), Converter.convert(securityDomainId));
	}

	@Override
	public List<String> getAuthorities(com.calvelio.osa.common.odata.api.SecurityToken securityToken) {

		return delegate.getAuthorities(Converter.convert(securityToken));
	}

	@Override
	public void addAuthority(com.calvelio.osa.common.odata.api.SecurityToken securityToken, String authority) {

		delegate.addAuthority(Converter.convert(securityToken), authority);
		sync(securityToken);
	}

	@Override
	public List<String> getRoles(com.calvelio.osa.common.odata.api.SecurityToken securityToken) {

		return delegate.getRoles(Converter.convert(securityToken));
	}

	@Override
	public void addRole(com.calvelio.osa.common.odata.api.SecurityToken securityToken, String role) {

		delegate.addRole(Converter.convert(securityToken), role);
		sync(securityToken);
	}

	@Override
	public boolean canHandle(com.calvelio.osa.common.odata.api.SecurityToken securityToken) {
		return delegate.canHandle(Converter.convert(securityToken));
	}

	/**
	 * Returns the delegate's runtime class, not this wrapper's. The factory keys Spring-injected
	 * handlers by this class's simple name and matches requested handler types against it.
	 */
	@Override
	public Class<? extends AbstractTokenHandler> getHandlerClass() {
		return delegate.getClass();
	}

	/**
	 * Initializes a SecurityTokenXmlHandler delegate when signing is enabled, or when validation
	 * is enabled. With both flags false, or with a delegate of another type, nothing happens.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (enableTokenSigning) {
			if (delegate instanceof SecurityTokenXmlHandler) {
				((SecurityTokenXmlHandler) delegate).initialize();
			}
		} else if (enableTokenValidation && delegate instanceof SecurityTokenXmlHandler) {
			((SecurityTokenXmlHandler) delegate).initialize();
		}

	}

}
