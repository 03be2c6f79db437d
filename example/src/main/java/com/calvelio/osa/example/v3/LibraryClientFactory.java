/*
 * Builds the V3 client factory that makes LibraryClient instances. The configuration is assembled
 * first: a client-role type mapper from a short-lived Spring context, the schema generator and
 * converter built on that mapper, and the domain and instance settings. A consumer factory is then
 * derived from that same configuration. Its exception factory and message interceptor factory
 * share one converter, so every client made by the factory decodes data and faults the same way.
 */
package com.calvelio.osa.example.v3;

import com.calvelio.osa.common.odata.api.converter.CommonODataTypeMap;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.utils.OSARole;
import com.calvelio.osa.example.library.LibraryTypeMap;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;
import com.calvelio.osa.odata.commons.core.DefaultODataTypeMapper;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;
import com.calvelio.osa.odata4j.client.DefaultConsumerFactoryImpl;
import com.calvelio.osa.odata4j.client.ODataClientFactoryImpl;
import com.calvelio.osa.odata4j.core.config.DefaultODataConfiguration;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;
import com.calvelio.osa.odata4j.core.utils.ODataTypeConverterImpl;
import com.calvelio.osa.odata4j.exception.ODataExceptionFactory;

import java.net.UnknownHostException;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Makes {@link LibraryClient}s, e.g. {@code new LibraryClientFactory().create(url)}: the service's
 * schema from the class path, the type names of the sample domain and the common faults, and the
 * exception and message interceptor factories the sets run.
 */
public class LibraryClientFactory extends ODataClientFactoryImpl<LibraryClient> {

	public static final String SCHEMA = "odata/library.edmx";

	public LibraryClientFactory() throws UnknownHostException {
		// The configuration is built before the private constructor runs, because both the
		// superclass and consumerFactory need it.
		this(configuration());
	}

	private LibraryClientFactory(DefaultODataConfiguration configuration) {
		super(LibraryClient.class, consumerFactory(configuration), configuration);
	}

	/**
	 * The type mapper and the instance configuration (a client's) come from a Spring context, which
	 * calls their init methods.
	 */
	static DefaultODataConfiguration configuration() throws UnknownHostException {
		// The domain is "library" with empty properties, and the instance configuration built from
		// it is shared by the type mapper and the returned configuration.
		DomainConfiguration domainConfiguration = new DomainConfiguration("library", new Properties());
		InstanceConfiguration instanceConfiguration = new InstanceConfiguration(domainConfiguration);
		DefaultODataTypeMapper typeMapper;
		// The context only produces the mapper: its init methods run on refresh, and closing it at
		// the end of the block leaves the mapper object in use.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// OR_CLIENT is registered before refresh so that the beans built in this context see
			// the client role.
			context.registerBean(OSARole.class, () -> OSARole.OR_CLIENT);
			context.registerBean(InstanceConfiguration.class, () -> instanceConfiguration);
			context.register(CommonODataTypeMap.class, LibraryTypeMap.class, DefaultODataTypeMapper.class);
			context.refresh();
			typeMapper = context.getBean(DefaultODataTypeMapper.class);
		}
		// The generator reads the schema from SCHEMA on the class path and uses the same mapper as
		// the converter below.
		OSAEdmGenerator generator = new OSAEdmGenerator(SCHEMA, true, typeMapper);
		DefaultODataConfiguration configuration = new DefaultODataConfiguration();
		configuration.setSchemaFile(SCHEMA);
		configuration.setNamespace("library");
		configuration.setEdmGenerator(generator);
		configuration.setOdataConverter(new ODataTypeConverterImpl<>(typeMapper, generator, null));
		configuration.setDomainConfiguration(domainConfiguration);
		configuration.setInstanceConfiguration(instanceConfiguration);
		return configuration;
	}

	private static DefaultConsumerFactoryImpl consumerFactory(DefaultODataConfiguration configuration) {
		DefaultConsumerFactoryImpl consumerFactory = new DefaultConsumerFactoryImpl(configuration);
		// The same exception factory goes to the consumer factory and the message interceptor
		// factory, so faults from both paths are built alike.
		ODataExceptionFactory exceptionFactory = new ODataExceptionFactory(configuration.getOdataConverter(), null);
		consumerFactory.setODataExceptionFactory(exceptionFactory);
		consumerFactory.setMessageInterceptorFactory(new MessageInterceptorFactory(exceptionFactory));
		return consumerFactory;
	}

	/**
	 * Spring does not build this object through injection, so the superclass hook is left empty.
	 */
	@Override
	public void afterPropertiesSet() {
		// the constructor wires everything; nothing is injected
	}

}
