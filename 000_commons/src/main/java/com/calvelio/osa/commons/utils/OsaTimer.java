package com.calvelio.osa.commons.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.util.StopWatch;

/**
 * Named stopwatch for measuring a main task and its sub tasks. One timer can be bound to the
 * current thread, so that the layers of a request share it.
 */
public class OsaTimer {

	private static final ThreadLocal<OsaTimer> THREAD_TIMER = new ThreadLocal<>();

	private final Logger log;
	private final StopWatch stopwatch;
	/** Tasks taken over from other timers. */
	private final List<CopiedTask> copiedTasks = new ArrayList<>();

	private String mainTaskName;
	private long mainTaskStart = -1;

	public OsaTimer(String name, Logger log) {
		this.log = log;
		this.stopwatch = new StopWatch(name);
	}

	/**
	 * The timer bound to the current thread; a thread without one gets a new timer named after it.
	 */
	public static OsaTimer getThreadTimer() {
		OsaTimer timer = THREAD_TIMER.get();
		if (timer == null) {
			timer = new OsaTimer(Thread.currentThread().getName(),
					org.slf4j.LoggerFactory.getLogger(OsaTimer.class));
			THREAD_TIMER.set(timer);
		}
		return timer;
	}

	public static void setThreadTimer(OsaTimer timer) {
		THREAD_TIMER.set(timer);
	}

	public static void clearThreadTimer() {
		THREAD_TIMER.remove();
	}

	/**
	 * Starts the main task, which runs until the results are printed, and times it as a task too.
	 */
	public void startMainTask(String taskName) {
		mainTaskName = taskName;
		mainTaskStart = System.nanoTime();
		startTask(taskName);
	}

	/**
	 * Starts a task, stopping the running one first.
	 */
	public void startTask(String taskName) {
		stopCurrentTask();
		stopwatch.start(taskName);
	}

	public void stopCurrentTask() {
		if (stopwatch.isRunning()) {
			stopwatch.stop();
		}
	}

	/**
	 * Milliseconds since the main task started; without a main task, the total of the stopped tasks.
	 */
	public long getMainTaskTimeMillis() {
		if (mainTaskStart < 0) {
			return stopwatch.getTotalTimeMillis();
		}
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mainTaskStart);
	}

	public StopWatch getStopwatch() {
		return stopwatch;
	}

	/**
	 * Takes over the finished tasks of another timer, except those with one of the given names.
	 * Copying from the timer itself does nothing.
	 */
	public void copyTasksFrom(OsaTimer other, String... excludedTaskNames) {
		if (other == null || other == this) {
			return;
		}
		List<String> excluded = excludedTaskNames == null ? List.of() : Arrays.asList(excludedTaskNames);
		for (StopWatch.TaskInfo task : other.stopwatch.getTaskInfo()) {
			if (!excluded.contains(task.getTaskName())) {
				copiedTasks.add(new CopiedTask(task.getTaskName(), task.getTimeNanos()));
			}
		}
		for (CopiedTask task : other.copiedTasks) {
			if (!excluded.contains(task.name())) {
				copiedTasks.add(task);
			}
		}
	}

	/**
	 * Stops the running task and logs every task with its time.
	 */
	public void printResults() {
		stopCurrentTask();
		if (log == null || !log.isInfoEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(stopwatch.getId()).append(": ");
		if (mainTaskName != null) {
			sb.append("main task '").append(mainTaskName).append("' ").append(getMainTaskTimeMillis()).append(" ms, ");
		}
		sb.append("total ").append(stopwatch.getTotalTimeMillis()).append(" ms");
		for (StopWatch.TaskInfo task : stopwatch.getTaskInfo()) {
			sb.append("\n  ").append(task.getTaskName()).append(": ").append(task.getTimeMillis()).append(" ms");
		}
		for (CopiedTask task : copiedTasks) {
			sb.append("\n  ").append(task.name()).append(": ")
					.append(TimeUnit.NANOSECONDS.toMillis(task.nanos())).append(" ms (copied)");
		}
		log.info(sb.toString());
	}

	private record CopiedTask(String name, long nanos) {
	}
}
