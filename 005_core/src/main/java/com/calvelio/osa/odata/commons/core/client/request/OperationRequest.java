package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic Operation request
 *
 */
public interface OperationRequest extends BatchableRequest {
}
