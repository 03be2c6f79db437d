/*
 * Holds permissions as a map from names to lists of values, and uses its handler to convert
 * between that map and the inherited string content. Content is decoded into the map once at
 * construction. getContent serializes the map again on every call, so edits made through
 * getPermissionsMap are reflected there.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.Permissions;
import com.calvelio.osa.commons.security.PermissionsHandler;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Permissions backed by a map that a handler serializes into the content.
 * 
 */
public class PermissionsWrapper extends Permissions {
	private final PermissionsHandler permissionsHandler;
	/**
	 * Starts empty for new wrappers. The content constructor replaces it with whatever the handler
	 * deserializes.
	 */
	private Map<String, List<String>> permissionsMap = new LinkedHashMap<String, List<String>>();

	PermissionsWrapper(PermissionsHandler handler) {
		this.permissionsHandler = handler;
	}

	PermissionsWrapper(PermissionsHandler handler, String encodedContent) throws UnsupportedEncodingException {
		this.permissionsHandler = handler;
		this.setContent(encodedContent);
		this.permissionsMap = handler.deserialize(encodedContent);
	}

	public Map<String, List<String>> getPermissionsMap() {
		return permissionsMap;
	}

	public PermissionsHandler getHandler() {
		return permissionsHandler;
	}

	@Override
	public String getContent() {
		// must serialize latest version
		this.setContent(permissionsHandler.serialize(permissionsMap));
		return super.getContent();
	}

}
