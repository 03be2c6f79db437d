package com.calvelio.osa.example.v4;

import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.api.exception.ODataExceptions;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.olingo.core.client.AbstractEntitySetImpl;
import com.calvelio.osa.olingo.core.client.ConsumerFactory;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An entity set of the library service, as generated client code has it: the set's name and
 * entity class, the status code picking the exception type, and the thread's timer for the
 * measurements. It adds no headers and no entity handling of its own.
 */
public class LibrarySet<T extends AbstractEntity> extends AbstractEntitySetImpl<T> {

	private static final Logger LOG = LoggerFactory.getLogger(LibrarySet.class);

	private final String name;

	private final Class<T> entityClass;

	public LibrarySet(ConsumerFactory consumerFactory, ODataOlingoConfiguration configuration, Class<T> entityClass) {
		super(consumerFactory, configuration);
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
	protected String getEntityFQN() {
		return Utils.getODataTypeName(entityClass);
	}

	@Override
	protected AbstractException createException(String errorCode, String errorMessage, Object arg, String elapsedTime) {
		return ODataExceptions.createException(errorCode, errorMessage, arg, null);
	}

	@Override
	protected Logger getLog() {
		return LOG;
	}

	@Override
	protected void setCustomHeaders(QueryBuilder queryBuilder) {
		// no headers of its own
	}

	@Override
	protected Map<String, String> getExtraHeaders() {
		return new HashMap<>();
	}

	@Override
	protected void afterServiceCall() {
		// nothing to clean up
	}

	@Override
	protected void handleInboundEntity(List<? extends ODataType> oDataEntityList) {
		// entities are taken as they come
	}

	@Override
	protected void handleOutboundEntity(List<? extends ODataType> oDataEntityList, ODataHttpMethod method) {
		// entities are sent as they are
	}

	@Override
	protected void fillFromHeaders(Map<String, String> headers) {
		// no response header is read
	}

	@Override
	protected void startMainWatch(String mainTask) {
		OsaTimer.getThreadTimer().startMainTask(mainTask);
	}

	@Override
	protected void startWatch(String currentTask) {
		OsaTimer.getThreadTimer().startTask(currentTask);
	}

	@Override
	protected void stopWatch() {
		OsaTimer.getThreadTimer().stopCurrentTask();
	}

	@Override
	protected void initWatch(OsaTimer watch) {
		OsaTimer.setThreadTimer(watch);
	}

	@Override
	protected void printWatchResults() {
		OsaTimer.getThreadTimer().printResults();
	}

	@Override
	protected void copyTasks() {
		// the thread's timer is the only one
	}

}
