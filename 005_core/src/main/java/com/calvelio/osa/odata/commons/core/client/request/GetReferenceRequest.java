package com.calvelio.osa.odata.commons.core.client.request;

/**
 * The GetRef interface
 *
 */
public interface GetReferenceRequest<T> extends GetEntityRequest<T> {
}
