/*
 * Generic V3 entity set client that supplies the two things the base set needs, the set name and
 * the entity class. Cover uses it directly, and AuthorSet and BookSet extend it with their link
 * calls.
 */
package com.calvelio.osa.example.v3;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.client.DefaultEntitySetImpl;
import com.calvelio.osa.odata4j.core.client.ConsumerFactory;
import com.calvelio.osa.odata4j.core.config.OData4jConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An entity set of the library service, as generated V3 client code has it: the set's name and
 * entity class.
 */
public class LibrarySet<T extends AbstractEntity> extends DefaultEntitySetImpl<T> {

	/**
	 * The logger is keyed to LibrarySet, so AuthorSet and BookSet log under the same name.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(LibrarySet.class);

	private final String name;

	private final Class<T> entityClass;

	public LibrarySet(ConsumerFactory consumerFactory, OData4jConfiguration configuration, Class<T> entityClass) {
		super(consumerFactory, configuration);
		// The set name is derived from the entity class once here and returned by getName for the
		// life of the instance.
		this.name = Utils.getLinkedEntitySetName(entityClass);
		this.entityClass = entityClass;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<T> getEntityClass() {
		return entityClass;
	}

	@Override
	protected Logger getLog() {
		return LOG;
	}

}
