package com.calvelio.osa.commons.utils;

/**
 * Role of an OSA instance. Instances declare their roles as beans; both client and server make a
 * mixed instance.
 */
public enum OSARole {

	OR_SERVER, OR_CLIENT, OR_MIXED;

	public boolean isOneOf(OSARole... roles) {
		if (roles != null) {
			for (OSARole role : roles) {
				if (this == role) {
					return true;
				}
			}
		}
		return false;
	}
}
