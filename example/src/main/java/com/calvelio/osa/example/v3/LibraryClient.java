package com.calvelio.osa.example.v3;

import com.calvelio.osa.example.library.Cover;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata4j.client.AbstractODataClientImpl;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

/**
 * A V3 client of the library service, as generated client code has it: the sets and operations
 * of the service. {@link LibraryClientFactory} makes it.
 */
public class LibraryClient extends AbstractODataClientImpl {

	private final OData4jConfiguration configuration;

	public LibraryClient(ConsumerFactory consumerFactory, OData4jConfiguration configuration, ODataFormat format) {
		super(consumerFactory, configuration, format);
		this.configuration = configuration;
	}

	public AuthorSet authors() {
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
