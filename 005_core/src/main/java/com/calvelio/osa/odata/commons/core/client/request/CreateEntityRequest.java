package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic EntityCreate request
 *
 */
public interface CreateEntityRequest extends BatchableRequest {
}
