package com.calvelio.osa.odata.commons.core.client.request;

/**
 * The GetCountRequest
 *
 */
public interface GetCountRequest extends BatchableRequest {
}
