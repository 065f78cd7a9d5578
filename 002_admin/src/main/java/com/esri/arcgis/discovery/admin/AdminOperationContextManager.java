package com.esri.arcgis.discovery.admin;

/** Holds the admin operation that the current thread works for. */
public class AdminOperationContextManager {
	private static final ThreadLocal<AdminOperationContext> context = new ThreadLocal<AdminOperationContext>();

	public static void registerContext(AdminOperationContext operation) {
		context.set(operation);
	}

	public static void attachCurrentThreadToContext(AdminOperationContext operation) {
		context.set(operation);
	}

	public static boolean contextExists() {
		return context.get() != null;
	}

	/** @return the current thread's operation, or null */
	public static AdminOperationContext getContext() {
		return context.get();
	}

	public static void unregisterContext() {
		context.remove();
	}
}
