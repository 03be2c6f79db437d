package com.calvelio.osa.odata.commons.core.client.request;

/**
 * The GetRefs interface
 *
 */
public interface GetReferencesRequest<T> extends GetEntitiesRequest<T> {
}
