package com.esri.arcgis.discovery.admin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Runs tasks side by side, each on its own thread. */
public class CallableUtil {
	/** @return the tasks' futures once all are done or the time is up (those unfinished are cancelled) */
	public static <T> List<Future<T>> execute(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, tasks.size()));
		try {
			return executor.invokeAll(tasks, timeout, unit);
		} finally {
			executor.shutdownNow();
		}
	}

	/** Runs the tasks on a thread of their own, without waiting for them. */
	public static <T> List<Future<T>> execute(List<? extends Callable<T>> tasks) throws InterruptedException {
		return execute(tasks, -1L, null, false, 1);
	}

	/**
	 * Runs the tasks on at most the given number of threads.
	 * @return the tasks' futures: when wait is set, once all are done or the time is up (a timeout below 0: no limit)
	 */
	public static <T> List<Future<T>> execute(List<? extends Callable<T>> tasks, long timeout, TimeUnit unit,
			boolean wait, int threads) throws InterruptedException {
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, tasks.size())));
		try {
			if (wait) {
				return timeout < 0 ? executor.invokeAll(tasks) : executor.invokeAll(tasks, timeout, unit);
			}
			List<Future<T>> futures = new ArrayList<Future<T>>();
			for (Callable<T> task : tasks) {
				futures.add(executor.submit(task));
			}
			return futures;
		} finally {
			executor.shutdown();
		}
	}
}
