package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * A numbered log code. Log-code enums implement it; their text is the one {@link LogCodeImpl} gives
 * for the code's name and parameters when no message bundle holds one.
 */
public interface LogCode {
	int value();

	String name();

	default String message() {
		return new LogCodeImpl(value(), name()).message(null);
	}

	/** @return this code with the given parameters in its message */
	default LogCode params(Object... params) {
		LogCode code = this;
		LogCodeImpl impl = new LogCodeImpl(value(), name());
		impl.params(params);
		String text = impl.message(null);
		return new LogCode() {
			public int value() {
				return code.value();
			}

			public String name() {
				return code.name();
			}

			public String message() {
				return text;
			}

			public String toString() {
				return code.toString();
			}
		};
	}
}
