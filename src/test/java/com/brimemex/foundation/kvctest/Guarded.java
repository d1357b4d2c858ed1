package com.brimemex.foundation.kvctest;

/**
 * Non-public members, bound only once a value accessor is registered for this package.
 */
public class Guarded {
	String code = "c";
	/**
	 * Private, unlike code and level, so the strictest access is covered too.
	 */
	private String hidden = "h";

	int level() {
		return 2;
	}
}
