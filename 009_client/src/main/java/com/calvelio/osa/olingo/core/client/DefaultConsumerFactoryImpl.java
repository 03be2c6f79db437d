package com.calvelio.osa.olingo.core.client;

import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

import java.util.Map;

/**
 * Hands out the consumer of the service at a given URL. The consumer, and with it its client and
 * HTTP connection pool, is built on first use and shared afterwards; each getConsumer call
 * replaces its custom headers.
 */
public class DefaultConsumerFactoryImpl implements ConsumerFactory {

	private final ODataOlingoConfiguration configuration;

	private final String url;

	private final ODataFormat format;

	private DefaultConsumer consumer;

	/**
	 * @param configuration configuration holding the EDM, the converter and the domain settings
	 * @param url           service root, e.g. "http://127.0.0.1:8080/odata/"
	 * @param format        format the requests ask for, e.g. ODataFormat.V4_JSON_MINIMAL
	 */
	public DefaultConsumerFactoryImpl(ODataOlingoConfiguration configuration, String url, ODataFormat format) {
		this.configuration = configuration;
		this.url = url;
		this.format = format;
	}

	@Override
	public Consumer getConsumer() {
		return getConsumer(null);
	}

	@Override
	public synchronized Consumer getConsumer(Map<String, String> headers) {
		if (consumer == null) {
			consumer = new DefaultConsumer(url, configuration, new Client(format, configuration));
		}
		consumer.setHeaders(headers);
		return consumer;
	}

	/**
	 * Clears the calling thread's timer and the per-thread state of the client (message id and
	 * expected response type).
	 */
	@Override
	public void clearThreadLocals() {
		OsaTimer.clearThreadTimer();
		if (consumer != null) {
			consumer.getClient().clean();
		}
	}

}
