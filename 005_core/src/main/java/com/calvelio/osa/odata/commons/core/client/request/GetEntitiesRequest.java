package com.calvelio.osa.odata.commons.core.client.request;

/**
 * The GetAllRequest interface
 *
 */
public interface GetEntitiesRequest<T> extends BatchableRequest {
}
