package com.esri.arcgis.discovery.admin.util;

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
}
