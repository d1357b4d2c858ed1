package com.brimemex.foundation.plist.impl;

/**
 * Argument checks for the property list readers; the message is formatted only when a check fails.
 */
final class Preconditions {

	private Preconditions() {
	}

	/**
	 * Throws an IllegalArgumentException with the formatted message unless the condition holds.
	 */
	static void checkCondition(boolean condition, String format, Object... args) {
		if (!condition) {
			// A malformed format throws IllegalFormatException instead, which is also an
			// IllegalArgumentException.
			throw new IllegalArgumentException(String.format(format, args));
		}
	}

}
