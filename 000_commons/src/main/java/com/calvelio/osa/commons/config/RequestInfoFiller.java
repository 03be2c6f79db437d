package com.calvelio.osa.commons.config;

/**
 * Fills the request info of a call from configuration and headers; the context types come with the
 * extending interfaces.
 */
public interface RequestInfoFiller {

	/**
	 * Chooses which configured domain an implementation uses when filling.
	 */
	void setDomainName(String domainName);
}
