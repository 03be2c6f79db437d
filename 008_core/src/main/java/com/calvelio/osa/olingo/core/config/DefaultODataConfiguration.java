/*
 * Holds the settings for one OData model as a mutable bean: the EDM provider, the domain and
 * instance configurations, the namespace, the schema file name and the primitive-type converter.
 * Each value is written only through its setter and returned unchanged by its getter. No setter
 * validates its input, and every field stays null until its setter runs.
 */
package com.calvelio.osa.olingo.core.config;

import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;
import com.calvelio.osa.olingo.core.utils.ODataConverter;

/**
 * Default implementation of an {@link ODataOlingoConfiguration}
 */
public class DefaultODataConfiguration implements ODataOlingoConfiguration {

	/**
	 * Only this field and odataConverter serve the ODataOlingoConfiguration getters. The other
	 * fields are plain bean properties.
	 */
	private EdmProvider edmProvider;

	private DomainConfiguration domainConfiguration;

	private InstanceConfiguration instanceConfiguration;

	private String namespace;

	private String schemaFile;

	/*
	 * An odata PrimitiveTypes converter configuration object
	 */
	private ODataConverter odataConverter;

	/**
	 * Returns whatever was last set, or null if setEdmProvider was never called.
	 */
	@Override
	public EdmProvider getEdmProvider() {
		return edmProvider;
	}

	public void setEdmProvider(EdmProvider edmProvider) {
		this.edmProvider = edmProvider;
	}

	public DomainConfiguration getDomainConfiguration() {
		return domainConfiguration;
	}

	public void setDomainConfiguration(DomainConfiguration domainConfiguration) {
		this.domainConfiguration = domainConfiguration;
	}

	public InstanceConfiguration getInstanceConfiguration() {
		return instanceConfiguration;
	}

	public void setInstanceConfiguration(InstanceConfiguration instanceConfiguration) {
		this.instanceConfiguration = instanceConfiguration;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getSchemaFile() {
		return schemaFile;
	}

	public void setSchemaFile(String schemaFile) {
		this.schemaFile = schemaFile;
	}

	@Override
	public ODataConverter getOdataConverter() {
		return odataConverter;
	}

	public void setOdataConverter(ODataConverter odataConverter) {
		this.odataConverter = odataConverter;
	}
}
