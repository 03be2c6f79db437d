package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.odata.commons.api.exception.ODataExceptions;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.olingo.core.config.EdmProvider;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.commons.api.http.HttpMethod;

/**
 * Olingo client over the configuration's EDM. Every request goes through the HttpClient that
 * AbstractClient built from the domain configuration (timeouts, proxy, connection pool,
 * credentials); Olingo gets it through its HTTP client factory and never closes it.
 */
public class Client extends AbstractClient {

	private final EdmProvider edmProvider;

	public Client(ODataFormat format, ODataOlingoConfiguration configuration) {
		super(format, configuration, configuration.getEdmProvider().getEdm());
		this.edmProvider = configuration.getEdmProvider();
		getConfiguration().setHttpClientFactory(new HttpClientFactory() {
			@Override
			public HttpClient create(HttpMethod method, URI uri) {
				return getHttpClient();
			}

			@Override
			public void close(HttpClient httpClient) {
				// shared by all requests of this client
			}
		});
	}

	@Override
	public EdmProvider getEdmProvider() {
		return edmProvider;
	}

	/**
	 * The status code picks the exception type (e.g. "404" a not-found exception); details, when
	 * present, is the fault received from the service.
	 */
	@Override
	public AbstractException createException(String code, String message, Object details, String entityName) {
		return ODataExceptions.createException(code, message, details, null);
	}

}
