package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata4j.core.client.AbstractConsumer;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;

import java.util.Map;

import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.cxf.jaxrs.impl.RuntimeDelegateImpl;

/**
 * Consumer that configures itself from an OData4jConfiguration and loads metadata while it is
 * being constructed.
 */
public class DefaultConsumer extends AbstractConsumer {

    protected DefaultConsumer(String serviceRootUri) {
        super(serviceRootUri);
    }

    /**
     * @param generator            generator of Edm related information from custom OData service information
     * @param type                 OData format used by the client
     * @param serviceRootUri       base OData service uri
     * @param schemaFile           name of the edmx file to be retrieved
     * @param namespace            namespace of Edm model
     * @param odataConfiguration   configuration of OData service
     */
    private DefaultConsumer(OSAEdmGenerator generator, ODataFormat type, String serviceRootUri, String schemaFile, String namespace, OData4jConfiguration odataConfiguration) {
        this(serviceRootUri);
        this.schemaFile = schemaFile;
        this.namespace = namespace;
        this.odataConfiguration = odataConfiguration;
        // RuntimeDelegate is a process-wide JAX-RS singleton. Replacing a non-CXF delegate here
        // affects all JAX-RS use sharing that instance.
        if (!(RuntimeDelegate.getInstance() instanceof RuntimeDelegateImpl)) {
            RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
        }
        client = new Client(generator, type, odataConfiguration);
        // Runs during construction, after the fields and client it may read are set. Each build()
        // therefore triggers a metadata retrieval.
        getMetadata();
    }

    public static class Builder {
        private OData4jConfiguration odataConfiguration;
        private ODataFormat formatType;
        private String serviceRootUri;
        private String schemaFile;
        private String namespace;
        private OSAEdmGenerator osaEdmGenerator;
        private Map<String, String> customHeaders;

        /**
         * odataConfiguration must be non-null. Schema file, namespace and EDM generator are taken
         * from it and cannot be overridden through the builder.
         */
        private Builder(String serviceRootUri, OData4jConfiguration odataConfiguration, ODataFormat format) {
            this.serviceRootUri = serviceRootUri;
            this.schemaFile = odataConfiguration.getSchemaFile();
            this.namespace = odataConfiguration.getNamespace();
            this.osaEdmGenerator = odataConfiguration.getEdmGenerator();
            this.odataConfiguration = odataConfiguration;
            this.formatType = format;
        }

        public Builder setFormatType(ODataFormat formatType) {
            this.formatType = formatType;
            return this;
        }

        public Builder setCustomHeaders(Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        /**
         * Each call constructs a new consumer, and with it a new Client. The custom headers are set
         * on that client for the calling thread.
         */
        public DefaultConsumer build() {
            DefaultConsumer consumer = new DefaultConsumer(osaEdmGenerator, formatType, serviceRootUri, schemaFile, namespace, odataConfiguration);
            consumer.setHeaders(customHeaders);
            return consumer;
        }
    }

    public static Builder newBuilder(String serviceRootUri, OData4jConfiguration odataConfiguration, ODataFormat format) {
        return new Builder(serviceRootUri, odataConfiguration, format);
    }
}
