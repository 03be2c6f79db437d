package com.calvelio.osa.odata4j.core.client;

import java.util.Map;

/**
 * A factory for creating Consumer objects.
 */
public interface ConsumerFactory {

	/**
	 * Creates a new Consumer object.
	 *
	 * @return the consumer
	 */
	public Consumer getConsumer();
	
	/**
	 * Clears thread locals.
	 */
	public void clearThreadLocals();

	/**
	 * Creates a new Consumer object.
	 *
	 * @param httpHeaders the http headers
	 * @return the consumer
	 */
	public Consumer getConsumer(Map<String, String> httpHeaders);
}
