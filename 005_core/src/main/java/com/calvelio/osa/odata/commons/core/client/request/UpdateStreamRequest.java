package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic UpdateStream request
 *
 */
public interface UpdateStreamRequest <T> extends BatchableRequest {
}
