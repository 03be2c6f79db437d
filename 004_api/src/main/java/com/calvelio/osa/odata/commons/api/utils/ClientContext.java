package com.calvelio.osa.odata.commons.api.utils;

import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.commons.security.EncodedTokenHandler;
import com.calvelio.osa.commons.security.SecurityTokenHandler;
import com.calvelio.osa.odata.commons.api.security.ODataDelegatingTokenHandler;
import com.calvelio.osa.odata.commons.api.security.ODataSecurityTokenFactory;
import com.calvelio.osa.odata.commons.api.security.SecurityTokenHolder;

/**
 * The client context.
 */
public class ClientContext extends Context {

	/**
	 * Clears the request info and the extra headers of the current client
	 * context.
	 */
	public static void clearRequestInfo() {
		// Acts on the current thread's client context, creating one if none exists, not on this
		// instance. Request info is replaced rather than cleared, so earlier holders of the old
		// RequestInfo keep its values.
		Context.getClientContext().setRequestInfo(new RequestInfo());
		Context.getClientContext().getExtraHeaders().clear();
	}

	/**
	 * Sets Authorization header.
	 * 
	 * @param authSchema
	 *            the authorization schema: Bearer, WSSE, etc.
	 * @param blob
	 *            the credentials; the header is removed when null
	 */
	public void setAuthorization(String authSchema, String blob) {
		if (blob == null) {
			getExtraHeaders().remove("Authorization");
		} else {
			// The header value is schema, one space, then credentials, e.g. "Bearer abc"; a null
			// schema gives "null abc".
			getExtraHeaders().put("Authorization", (authSchema + " " + blob));
		}
	}

	/**
	 * Sets Bearer Authorization header.
	 * 
	 * @param securityToken
	 *            the token to send; the header is removed when null
	 */
	public void setAuthorization(SecurityToken securityToken) {
		if (securityToken == null) {
			getExtraHeaders().remove("Authorization");
		} else {
			String blob = securityTokenToBlob(securityToken);
			getExtraHeaders().put("Authorization", ("Bearer " + blob));
		}
	}

	public static String securityTokenToBlob(final SecurityToken token) {
		// A token that is already a holder is reused as is, not wrapped again.
		SecurityTokenHolder sTokenHolder = token instanceof SecurityTokenHolder ? (SecurityTokenHolder) token
				: new SecurityTokenHolder(token);

		// The handler from the factory must be an ODataDelegatingTokenHandler, or the cast throws
		// ClassCastException.
		SecurityTokenHandler handler = ((ODataDelegatingTokenHandler) ODataSecurityTokenFactory.getHandler(token)).delegate;

		String data = null;
		// Encoded handlers serialize the SOAP form of the token; any other handler sends the
		// holder's raw content.
		if (handler instanceof EncodedTokenHandler) {
			final EncodedTokenHandler encodedTokenHandler = (EncodedTokenHandler) handler;
			data = encodedTokenHandler.getSerializedToken(
					sTokenHolder.getSoapSecurityToken(), new boolean[] { false });
		} else {
			data = sTokenHolder.getContent();
		}

		return data;
	}
}
