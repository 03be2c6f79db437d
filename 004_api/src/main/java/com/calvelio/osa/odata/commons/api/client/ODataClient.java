/*
 * Defines the client entry point for talking to one OData service. It hands out the client and
 * service contexts, holds a mutable response format, and creates batch, change-set and async
 * requests. It also inherits the factories of FactoryProvider.
 */
package com.calvelio.osa.odata.commons.api.client;

import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.ServiceContext;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.async.AsyncRequestFactory;
import com.calvelio.osa.odata.commons.core.client.request.BatchRequest;
import com.calvelio.osa.odata.commons.core.client.request.ChangeSetRequest;

import java.util.Map;

public interface ODataClient extends FactoryProvider {

	public ClientContext getClientContext();
	
	public ServiceContext getServiceContext();
	
	public void setODataFormat(ODataFormat oDataFormat);
	
	public ODataFormat getODataFormat();
	
	public BatchRequest getBatchRequest();

	/**
	 * The overloads taking a map pass custom headers into the batch or change-set request; the
	 * no-argument forms pass none.
	 */
	public BatchRequest getBatchRequest(Map<String, String> customHeads);
	
	public ChangeSetRequest getChangeSetRequest();

	public ChangeSetRequest getChangeSetRequest(Map<String, String> customHeads);
	
	public AsyncRequestFactory getAsyncRequestFactory();
}
