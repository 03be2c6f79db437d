/*
 * Creates ODataClient instances of one class by reflection, each backed by a consumer factory, and
 * caches clients per provider endpoint URL. The parameterless and format-only create calls reuse
 * the shared default consumer factory. The URL variants build a new DirectURLConsumerFactory that
 * copies the default factory's settings. The format defaults to JSON_VERBOSE.
 */
package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.commons.binding.OsaEndPoint;
import com.calvelio.osa.commons.config.Bindings;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.api.client.ODataClient;
import com.calvelio.osa.odata.commons.api.client.ODataClientFactory;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

public abstract class ODataClientFactoryImpl<T extends ODataClient> implements ODataClientFactory<T>, InitializingBean {
	private final Class<T> odataClientClass;
	private DefaultConsumerFactoryImpl defaultConsumerFactory;
	private final OData4jConfiguration configuration;
	/**
	 * Keyed by endpoint URL and filled by getODataClient; the first format requested for a URL is
	 * the one later calls get back, whatever format they pass.
	 */
	private Map<String, ODataClient> lazyInstanceMap = new HashMap<String, ODataClient>();
	
	protected ODataClientFactoryImpl(Class<T> odataClientClass, DefaultConsumerFactoryImpl defaultConsumerFactory, OData4jConfiguration configuration) {
		this.odataClientClass = odataClientClass;
		this.defaultConsumerFactory = defaultConsumerFactory;
		this.configuration = configuration;
	}
	
	public T create() {
		// Since setODataClient runs on the shared default factory, each such call replaces that
		// factory's client and format.
		return create(defaultConsumerFactory, ODataFormat.JSON_VERBOSE);
	}

	public T create(String url) {
		// Each call builds a separate factory, so its consumer and format are not shared with
		// other clients.
		DefaultConsumerFactory uriConsumerFactory = new DirectURLConsumerFactory(defaultConsumerFactory, configuration, url);
		return create(uriConsumerFactory, ODataFormat.JSON_VERBOSE);
	}

	public T create(ODataFormat format) {
		return create(defaultConsumerFactory, format);
	}

	
	public T create(String url, ODataFormat format) {
		DefaultConsumerFactory uriConsumerFactory = new DirectURLConsumerFactory(defaultConsumerFactory, configuration, url);
		return create(uriConsumerFactory, format);
	}

	protected T create(DefaultConsumerFactory consumerFactory, ODataFormat format) {
		try {
			// The client class must declare a public constructor taking exactly ConsumerFactory,
			// OData4jConfiguration and ODataFormat; otherwise the reflection exception is wrapped
			// in OsaRuntimeException.
			T oDataClient = odataClientClass.getConstructor(ConsumerFactory.class, OData4jConfiguration.class, ODataFormat.class).newInstance(consumerFactory, configuration, format);
			consumerFactory.setODataClient(oDataClient);
			// Registers the default factory on the client context, not the factory passed in.
			Context.getClientContext().initFactoryProvider(defaultConsumerFactory);
			return oDataClient;
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new OsaRuntimeException(e);
		}
	}
	
	public T getODataClient(String providerName) {
		return getODataClient(providerName, ODataFormat.JSON_VERBOSE);
	}
	
	public T getODataClient(String providerName, ODataFormat format) {
		OsaEndPoint endPoint = configuration.getDomainConfiguration().getOsaEndpoint(Bindings.odata, null, providerName);
		// Example: two provider names whose endpoints have the same URL get back the same client.
		if(lazyInstanceMap.containsKey(endPoint.getURL())) {
			return (T) lazyInstanceMap.get(endPoint.getURL());
		}
		T client = create(endPoint.getURL(), format);
		if(client != null) {
			lazyInstanceMap.put(endPoint.getURL(), client);
		}
		return client;
	}


	public Set<String> getProviderNames() {
		return configuration.getDomainConfiguration().getProviderNames();
	}
	
	public String getProviderUrl(String providerName) {
		// Looked up fresh on every call, apart from the client cache.
		return configuration.getDomainConfiguration().getOsaEndpoint(Bindings.odata, null, providerName).getURL();
	}

}
