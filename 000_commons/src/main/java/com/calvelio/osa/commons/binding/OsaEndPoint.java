/*
 * Immutable pairing of a provider and a binding with the endpoint URL built for them.
 */
package com.calvelio.osa.commons.binding;

import com.calvelio.osa.commons.config.Bindings;

/**
 * A provider's endpoint for one binding.
 */
public class OsaEndPoint {

	private final Bindings binding;
	private final String providerName;
	private final String url;

	public OsaEndPoint(Bindings binding, String providerName, String url) {
		this.binding = binding;
		this.providerName = providerName;
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	@Override
	public String toString() {
		// Reads as provider/binding: url, for example "p1/odata: " followed by the URL.
		return providerName + "/" + binding + ": " + url;
	}
}
