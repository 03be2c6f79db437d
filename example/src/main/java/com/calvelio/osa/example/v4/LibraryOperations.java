package com.calvelio.osa.example.v4;

import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.example.library.Book;
import com.calvelio.osa.example.library.BooksByGenreRequest;
import com.calvelio.osa.example.library.Genre;
import com.calvelio.osa.example.library.RaisePricesRequest;
import com.calvelio.osa.odata.commons.api.exception.ODataExceptions;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.olingo.core.client.AbstractOperationSetImpl;
import com.calvelio.osa.olingo.core.client.ConsumerFactory;
import com.calvelio.osa.olingo.core.config.ODataOlingoConfiguration;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library service's function and action, as generated client code has them; the hooks are
 * those of {@link LibrarySet}.
 */
public class LibraryOperations extends AbstractOperationSetImpl {

	private static final Logger LOG = LoggerFactory.getLogger(LibraryOperations.class);

	public LibraryOperations(ConsumerFactory consumerFactory, ODataOlingoConfiguration configuration) {
		super(consumerFactory, configuration);
	}

	/**
	 * The function BooksByGenre: the books of a genre.
	 */
	public EntityCollection<Book> booksByGenre(Genre genre) {
		BooksByGenreRequest request = new BooksByGenreRequest();
		request.setGenre(genre);
		return executeCollectionOperation(request, null, Book.class, "BooksByGenre", ODataHttpMethod.GET, true);
	}

	/**
	 * The action RaisePrices: raises every book's price by a percentage; returns the number of
	 * books changed.
	 */
	public Integer raisePrices(int percent) {
		RaisePricesRequest request = new RaisePricesRequest();
		request.setPercent(percent);
		return executeOperation(request, null, Integer.class, "RaisePrices", ODataHttpMethod.POST, false);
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
	protected void setExtraHeaders(QueryBuilder.Builder qBuilder, String name) {
		// no headers of its own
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
