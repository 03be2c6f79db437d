package com.calvelio.osa.odata.commons.core.client.request;

/**
 * Generic EntityRef request
 *
 */
public interface AddReferenceRequest extends BatchableRequest {
}
