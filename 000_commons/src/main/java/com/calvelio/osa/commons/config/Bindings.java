package com.calvelio.osa.commons.config;

/**
 * Kinds of service binding a provider endpoint is configured for. The name is the key segment in
 * the configuration properties (see DomainConfiguration).
 */
public enum Bindings {
	odata
}
