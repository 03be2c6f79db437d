/*
 * Consumer factory that sends requests to a fixed base URL instead of the configured endpoint,
 * reusing the security, interceptor, exception and auth settings of another factory.
 */
package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

public class DirectURLConsumerFactory extends DefaultConsumerFactoryImpl {
	/**
	 * Returned by getUrl, so the consumer is built against it on first use.
	 */
	private final String baseUrl;
	
	public DirectURLConsumerFactory(FactoryProvider defaultFactoryProvider, OData4jConfiguration configuration, String baseUrl) {
		super(configuration);
		this.baseUrl = baseUrl;
		// Copies the token, interceptor and exception factories. A null provider leaves them null.
		// The auth provider is copied from a DefaultConsumerFactoryImpl.
		if (defaultFactoryProvider != null) {
			setPermissionsTokenFactory(defaultFactoryProvider.getPermissionsTokenFactory());
			setSecurityTokenFactory(defaultFactoryProvider.getSecurityTokenFactory());
			setMessageInterceptorFactory(defaultFactoryProvider.getMessageInterceptorFactory());
			setODataExceptionFactory(defaultFactoryProvider.getODataExceptionFactory());
		}
		if (defaultFactoryProvider instanceof DefaultConsumerFactoryImpl) {
			setAuthProvider(((DefaultConsumerFactoryImpl) defaultFactoryProvider).getAuthProvider());
		}
	}
	

	@Override
    public String getUrl() {
        // Returned unchanged, with no endpoint lookup.
        return baseUrl;
    }

}
