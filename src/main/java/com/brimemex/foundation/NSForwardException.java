package com.brimemex.foundation;

import java.lang.reflect.InvocationTargetException;

/**
 * A runtime exception that carries a checked one.
 */
public class NSForwardException extends RuntimeException {

	static final long serialVersionUID = 1L;

	public NSForwardException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * A runtime exception as it is, the target of an InvocationTargetException forwarded the same
	 * way, anything else wrapped.
	 */
	public static RuntimeException _runtimeExceptionForThrowable(Throwable throwable) {
		// Reflective calls wrap what the target threw; unwrapping repeats, so nested wrappers
		// yield the innermost cause. One without a cause is wrapped as it is.
		if (throwable instanceof InvocationTargetException && throwable.getCause() != null) {
			return _runtimeExceptionForThrowable(throwable.getCause());
		}
		if (throwable instanceof RuntimeException) {
			return (RuntimeException) throwable;
		}
		// Errors and checked exceptions end up wrapped here.
		return new NSForwardException(throwable);
	}
}
