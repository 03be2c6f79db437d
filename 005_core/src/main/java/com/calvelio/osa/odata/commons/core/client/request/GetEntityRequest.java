package com.calvelio.osa.odata.commons.core.client.request;

/**
 * The GetRequest interface
 *
 */
public interface GetEntityRequest<T> extends BatchableRequest {
}
