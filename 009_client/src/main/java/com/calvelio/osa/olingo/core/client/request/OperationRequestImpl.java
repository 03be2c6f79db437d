package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.client.request.OperationRequest;

import org.apache.olingo.client.api.communication.request.invoke.ODataInvokeRequest;
import org.apache.olingo.client.api.communication.response.ODataInvokeResponse;
import org.apache.olingo.client.api.domain.ClientInvokeResult;

/**
 * Wraps Olingo's invoke request for a function (GET) or an action (POST). T is the kind of
 * result: an entity, an entity set, a property or no content.
 */
public class OperationRequestImpl<T extends ClientInvokeResult>
		extends AbstractRequestImpl<ODataInvokeRequest<T>, ODataInvokeResponse<T>>
		implements OperationRequest {

	public OperationRequestImpl(ODataInvokeRequest<T> wrappedRequest) {
		super(wrappedRequest);
	}

}
