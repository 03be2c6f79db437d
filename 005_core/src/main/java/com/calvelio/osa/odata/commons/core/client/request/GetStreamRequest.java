package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic GetStream request
 *
 */
public interface GetStreamRequest<T> extends BatchableRequest {
	
}
