/*
 * Binds a media request for an operation result to AbstractRequestImpl with an InputStream
 * response, while the interface is typed by MediaStreamWrapper; this class adds nothing beyond
 * passing the request to the base.
 */
package com.calvelio.osa.olingo.core.client.request;

import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.client.request.OperationMediaRequest;

import java.io.InputStream;

import org.apache.olingo.client.api.communication.request.retrieve.ODataMediaRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;

/**
 * Wraps Olingo's media request that reads the $value of a function result.
 */
public class OperationMediaRequestImpl
		extends AbstractRequestImpl<ODataMediaRequest, ODataRetrieveResponse<InputStream>>
		implements OperationMediaRequest<MediaStreamWrapper> {

	public OperationMediaRequestImpl(ODataMediaRequest wrappedRequest) {
		super(wrappedRequest);
	}

}
