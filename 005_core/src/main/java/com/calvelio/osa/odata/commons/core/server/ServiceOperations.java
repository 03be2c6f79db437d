/*
 * Declares no methods, so it serves only as a marker type.
 */
package com.calvelio.osa.odata.commons.core.server;

public interface ServiceOperations {
}
