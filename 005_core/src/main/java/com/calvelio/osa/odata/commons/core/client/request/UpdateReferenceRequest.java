package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic EntityRef update request
 *
 */
public interface UpdateReferenceRequest extends BatchableRequest {
}
