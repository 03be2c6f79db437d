package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic EntityUpdate request
 *
 */
public interface UpdateEntityRequest extends BatchableRequest {
}
