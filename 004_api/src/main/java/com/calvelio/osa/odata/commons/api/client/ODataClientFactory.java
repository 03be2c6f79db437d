package com.calvelio.osa.odata.commons.api.client;

import com.calvelio.osa.odata.commons.core.ODataFormat;

import java.util.Set;

/**
 * Builds ODataClient instances per named provider, taking the format from the properties file
 * unless one is passed. The docs say create builds a client while getODataClient retrieves one, so
 * callers should not assume either returns a fresh instance. Valid names are those in
 * getProviderNames.
 */
public interface ODataClientFactory<T extends ODataClient> {

	/**
	 * Create a ODataClient using the default provider and ODATA format from the properties file.
	 * 
	 * @return ODataClient
	 */
	public T create();
	
	/**
	 * Create a ODataClient using the provider specified and ODATA format from the properties file.
	 * 
	 * @param providerName
	 * @return ODataClient
	 */
	public T create(String providerName);
	
	/**
	 * Create a ODataClient using the default provider name and ODATA format specified.
	 *  
	 * @param format
	 * @return ODataClient
	 */
	public T create(ODataFormat format);
	
	/**
	 * Create a ODataClient using the provider name and ODATA format specified.
	 *  
	 * @param providerName
	 * @param format
	 * @return ODataClient
	 */
	public T create(String providerName, ODataFormat format);
	
	/**
	 * Retrieve a ODataClient using the provider specified and ODATA format from the properties file.
	 * 
	 * @param providerName
	 * @return ODataClient
	 */
	public T getODataClient(String providerName);
	
	/**
	 * Retrieve a ODataClient using the provider name and ODATA format specified.
	 *  
	 * @param providerName
	 * @param format
	 * @return ODataClient
	 */
	public T getODataClient(String providerName, ODataFormat format);
	
	/**
	 * Retrieve the list of OData provider keys (names) for which this factory will create OData 
	 * provider clients.
	 * 
	 * @return Set<String>
	 */
	public Set<String> getProviderNames();
	
	/**
	 * Retrieve the service end point URL that the ODataClient is pointing to.
	 * 
	 * @param providerName
	 * @return String
	 */
	public String getProviderUrl(String providerName);
}
