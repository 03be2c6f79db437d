/*
 * Uses the flat JSON permissions format unchanged, including its prefix.
 */
package com.calvelio.osa.commons.security;

public class JsonTokenPermissionsHandler extends FlatJsonMapPermissionsHandler {

}
