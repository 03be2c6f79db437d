/*
 * Contract for turning a permissions map into a string and back, with canHandle checking the
 * format.
 */
package com.calvelio.osa.commons.security;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public interface PermissionsHandler {

    String serialize(Map<String, List<String>> permissionsMap);

    Map<String, List<String>> deserialize(String serializedString) throws UnsupportedEncodingException;

    boolean canHandle(String content);

}
