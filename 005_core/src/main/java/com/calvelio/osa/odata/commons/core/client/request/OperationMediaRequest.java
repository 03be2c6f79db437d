package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic Media Operation request
 *
 */
public interface OperationMediaRequest<MediaStreamWrapper> extends BatchableRequest {
}
