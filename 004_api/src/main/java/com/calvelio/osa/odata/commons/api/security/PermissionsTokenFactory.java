/*
 * Turns permission content into PermissionsWrapper objects by choosing a PermissionsHandler from
 * an injected list. Existing content goes to the first handler, in list order, whose canHandle
 * accepts it. New empty wrappers use either the default handler or the handler whose class exactly
 * equals the requested type.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.Permissions;
import com.calvelio.osa.commons.exceptions.ConfigurationException;
import com.calvelio.osa.commons.security.PermissionsHandler;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 
 * Factory with instance methods
 * 
 * @see PermissionsWrapper @see PermissionsHandler
 */
public class PermissionsTokenFactory {
	private List<PermissionsHandler> handlers;
	private PermissionsHandler defaultHandler;

	public PermissionsTokenFactory(List<PermissionsHandler> handlers, PermissionsHandler defaultHandler) {
		this.handlers = handlers;
		this.defaultHandler = defaultHandler;
	}

	/**
	 * Throws ConfigurationException naming the content when no handler accepts it. An empty list
	 * always ends here.
	 */
	private PermissionsHandler getHandler(String content) {
		for (PermissionsHandler handler : handlers) {
			if (handler.canHandle(content)) {
				return handler;
			}
		}
		throw new ConfigurationException("There is no handler for this content: " + content);
	}

	public PermissionsWrapper wrap(Permissions permissions) {
		// An existing wrapper is returned as it is, keeping its handler and map, instead of being
		// parsed again.
		if (permissions instanceof PermissionsWrapper) {
			return (PermissionsWrapper) permissions;
		}
		return wrap(permissions.getContent());
	}

	public PermissionsWrapper wrap(String content) {
		PermissionsHandler handler = getHandler(content);
		try {
			return new PermissionsWrapper(handler, content);
		} catch (UnsupportedEncodingException ex) {
			// The checked encoding exception from deserialization is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	public PermissionsWrapper create() {
		return new PermissionsWrapper(defaultHandler);
	}

	public PermissionsWrapper create(Class<? extends PermissionsHandler> permissionHandlerType) {
		for (PermissionsHandler handler : handlers) {
			// Uses exact class equality, so a subclass of the requested type does not match.
			if (handler.getClass().equals(permissionHandlerType)) {
				return new PermissionsWrapper(handler);
			}
		}
		throw new ConfigurationException("There is no handler for this type : " + permissionHandlerType);
	}

}
