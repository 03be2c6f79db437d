/*
 * Runs a subclass's getResponse() on a shared pool as soon as an instance is built, and exposes
 * the outcome through the Future contract. The constructor submits the task, and get() waits on it
 * and then rethrows any captured failure. Results and errors therefore travel through the response
 * and error fields, not through the task's own value.
 */
package com.calvelio.osa.odata.commons.core.client.async;

import com.calvelio.osa.odata.commons.core.ODataType;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents an OData feed which supports async data calls mimesis .NET concept
 * of async operations
 * 
 * Usage: final AsyncResponse<EntityCollection<VehicleEntity>> vehicles =
 * this.vehicles.getEntities(); // Asynchronous operations here EntityCollection<VehicleEntity>
 * entities = vehicles.getResponse();
 * 
 * 
 * @param <T>
 *            TResult generic parameter, represents an OData response.
 */
public abstract class AsyncResponse<T> implements Future<T> {

	/**
	 * Shared by every instance, so at most four responses compute at once and later ones queue;
	 * daemon threads keep pending work from holding the JVM open.
	 */
	protected static final ExecutorService exec = Executors
			.newFixedThreadPool(4, new ThreadFactory() {

				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					t.setDaemon(true);
					return t;
				}
			});

	protected Future<T> task;

	protected T response = null;

	protected Throwable error = null;

	protected ODataType requestInfo;
	
	protected ODataType responseInfo;

	public AsyncResponse() {
		// Exceptions from getResponse() are stored in error rather than thrown, so the task
		// completes normally and response stays null.
		task = exec.submit(new Callable<T>() {

			public T call() {
				try {
					AsyncResponse.this.response = getResponse();
				} catch (Exception e) {
					AsyncResponse.this.error = e;
				}
				return AsyncResponse.this.response;
			}
		});
	}

	public AsyncResponse(ODataType requestInfo) {
		this.requestInfo = requestInfo;
		task = exec.submit(new Callable<T>() {

			public T call() {
				try {
					AsyncResponse.this.response = getResponse();
				} catch (Exception e) {
					AsyncResponse.this.error = e;
				}
				return AsyncResponse.this.response;
			}
		});
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return (task != null) ? task.cancel(mayInterruptIfRunning) : false;
	}

	/**
	 * Implementation of this method represents the main OData logic.
	 * 
	 * 
	 */
	public abstract T getResponse() throws Exception;

	public T get() throws InterruptedException, ExecutionException {

		if (task == null) {
			throw new IllegalStateException("Task was never submitted");
		}

		// Only waits for completion; the task's value is ignored because call() already copied it
		// into response.
		task.get();

		if (this.error != null) {
			if (this.error instanceof InterruptedException) {

				// An interrupt captured from getResponse() is rethrown as is; any other stored
				// failure is wrapped in ExecutionException.
				throw (InterruptedException) this.error;
			} else {
				throw new ExecutionException(this.error);
			}
		}

		return this.response;
	}

	public T get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		if (task == null) {
			throw new IllegalStateException("Task was never submitted");
		}

		// Same as get(), but a TimeoutException escapes if the task has not finished in time.
		task.get(timeout, unit);

		if (this.error != null) {
			if (this.error instanceof InterruptedException) {

				throw (InterruptedException) this.error;
			} else {
				throw new ExecutionException(this.error);
			}
		}

		return this.response;
	}

	public boolean isCancelled() {
		return (task != null) ? task.isCancelled() : false;
	}

	public boolean isDone() {
		return (task != null) ? task.isDone() : false;
	}

	public ODataType getResponseInfo() {
		return responseInfo;
	}
}
