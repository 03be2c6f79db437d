package com.calvelio.osa.odata4j.core.client.request;

import java.util.Map;

/**
 * Basic interface for all supported Batch requests
 *
 */
public interface BatchSupport {
	/**
	 * Headers this request adds to its own part when it is written inside a change set.
	 */
	public Map<String, String> getHeaders();

}
