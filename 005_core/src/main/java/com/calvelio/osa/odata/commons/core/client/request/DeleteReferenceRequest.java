package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic EntityRef delete request
 *
 */
public interface DeleteReferenceRequest extends BatchableRequest {
}
