package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic EntityDelete request
 *
 */
public interface DeleteEntityRequest extends BatchableRequest {
}
