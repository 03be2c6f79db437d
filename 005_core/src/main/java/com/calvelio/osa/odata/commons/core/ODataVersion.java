package com.calvelio.osa.odata.commons.core;

/**
 * OData versions.
 */
public enum ODataVersion {
	/**
	 * Supported OData protocol versions.
	 */
	V3, V4
}
