/*
 * Consumer factory contract that also exposes the OData configuration and the security and
 * interceptor factories. AbstractODataClientImpl casts its factory to this type to read the domain
 * name.
 */
package com.calvelio.osa.odata4j.client;

import com.calvelio.osa.odata.commons.api.client.ODataClient;
import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;
import com.calvelio.osa.odata.commons.core.config.ODataConfiguration;
import com.calvelio.osa.odata4j.core.client.Consumer;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;

import java.util.Map;

/**
 * {@link ConsumerFactory} that also provides the OData configuration and the security and interceptor factories.
 */
public interface DefaultConsumerFactory extends ConsumerFactory, ODataConfiguration, FactoryProvider {

    void setSchemaFile(String schemaFile);
    void setNamespace(String namespace);
    void setInstanceConfiguration(InstanceConfiguration instanceConfiguration);
    void setConsumer(Consumer consumer);
    /**
     * Overloads take explicit client and service contexts plus custom headers, in addition to the
     * ConsumerFactory getters.
     */
    Consumer getConsumer(Context context, Context serviceContext, Map<String, String> customHeaders);
    Consumer getConsumer(Context context, Map<String, String> customHeaders);
    String getUrl();
    void setODataClient(ODataClient oDataClient);

}
