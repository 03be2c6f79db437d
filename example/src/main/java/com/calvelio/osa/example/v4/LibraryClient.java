/*
 * V4 client of the library service. The constructor builds one configuration, made of a type
 * mapper, an EDM provider over library.xml and a client converter, plus a consumer factory fixed
 * to the given URL and to minimal-metadata V4 JSON. Every set and operations object handed out
 * afterwards shares that consumer factory and configuration, so they all call the same URL in the
 * same format.
 */
package com.calvelio.osa.example.v4;

import com.calvelio.osa.common.odata.api.converter.CommonODataTypeMap;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.example.library.Cover;
import com.calvelio.osa.example.library.LibraryTypeMap;
import com.calvelio.osa.odata.commons.core.DefaultODataTypeMapper;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.olingo.core.client.ConsumerFactory;
import com.calvelio.osa.olingo.core.client.DefaultConsumerFactoryImpl;
import com.calvelio.osa.olingo.core.client.utils.ODataTypeClientConverterImpl;
import com.calvelio.osa.olingo.core.config.DefaultODataConfiguration;
import com.calvelio.osa.olingo.core.config.EdmProvider;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A V4 client of the library service at a URL: the service's schema (library.xml, from the class
 * path), the type names of the sample domain and the common faults, and the sets and operations
 * that call it.
 */
public class LibraryClient {

	public static final String SCHEMA = "library.xml";

	private final ConsumerFactory consumerFactory;

	/**
	 * This is one configuration per client, completed in the constructor and passed to every set
	 * created afterwards.
	 */
	private final DefaultODataConfiguration configuration = new DefaultODataConfiguration();

	/**
	 * @param url service root, e.g. "http://127.0.0.1:8080/odata/"
	 */
	public LibraryClient(String url) {
		DefaultODataTypeMapper typeMapper;
		// Creating the context with these three classes refreshes it at once. It is closed once
		// the mapper is fetched, and the mapper object stays usable.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				CommonODataTypeMap.class, LibraryTypeMap.class, DefaultODataTypeMapper.class)) {
			typeMapper = context.getBean(DefaultODataTypeMapper.class);
		}
		// The provider loads SCHEMA from the class path, and the converter below uses the same
		// instance.
		EdmProvider edmProvider = new EdmProvider(SCHEMA);
		configuration.setDomainConfiguration(new DomainConfiguration("library", new Properties()));
		configuration.setEdmProvider(edmProvider);
		configuration.setOdataConverter(new ODataTypeClientConverterImpl(typeMapper, edmProvider, null, true, false, false));
		// The URL and the V4 JSON minimal format are fixed here, and each set made by this client
		// uses them.
		consumerFactory = new DefaultConsumerFactoryImpl(configuration, url, ODataFormat.V4_JSON_MINIMAL);
	}

	public AuthorSet authors() {
		// Each call makes a new set object over the shared consumer factory and configuration.
		return new AuthorSet(consumerFactory, configuration);
	}

	public BookSet books() {
		return new BookSet(consumerFactory, configuration);
	}

	public LibrarySet<Cover> covers() {
		return new LibrarySet<>(consumerFactory, configuration, Cover.class);
	}

	public LibraryOperations operations() {
		return new LibraryOperations(consumerFactory, configuration);
	}

}
