package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic CreateStream request
 *
 */
public interface CreateStreamRequest <T> extends BatchableRequest {
}
