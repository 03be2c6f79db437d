/*
 * Mutable holder for the parts of an OData4j configuration, filled through its setters; no field
 * has a default, so each getter returns null until the matching setter runs.
 */
package com.calvelio.osa.odata4j.core.config;

import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

public class DefaultODataConfiguration implements OData4jConfiguration {

    /**
     * EntityMappingInterceptor asks this generator for metadata inside its constructor, so it must
     * be set before that interceptor is built.
     */
    private OSAEdmGenerator edmGenerator;
    /**
     * EntityMappingInterceptor also reads a configuration property from this object in its
     * constructor, so set it first as well.
     */
    private DomainConfiguration domainConfiguration;
    private InstanceConfiguration instanceConfiguration;
    private String namespace;
    private String schemaFile;

    /**
     * Returned as is by getOdataConverter; this class never creates or checks it.
     */
    private ODataConverter<ODataType> odataConverter;

    @Override
    public OSAEdmGenerator getEdmGenerator() {
        return edmGenerator;
    }

    public void setEdmGenerator(OSAEdmGenerator edmGenerator) {
        this.edmGenerator = edmGenerator;
    }

    @Override
    public ODataConverter<ODataType> getOdataConverter() {
        return odataConverter;
    }

    public void setOdataConverter(ODataConverter<ODataType> odataConverter) {
        this.odataConverter = odataConverter;
    }

    @Override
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
}
