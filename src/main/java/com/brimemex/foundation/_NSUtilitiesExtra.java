package com.brimemex.foundation;

/**
 * Helpers for class literals.
 */
public class _NSUtilitiesExtra {

	/**
	 * Answers the class literal it is given.
	 */
	public static <T> Class<T> _classWithClassLiteralPrime(Class<T> clazz) {
		return clazz;
	}
}
