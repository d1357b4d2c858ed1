package com.brimemex.foundation;

import java.util.Date;

/**
 * A point in time, in milliseconds since 1970.
 */
public class NSTimestamp extends Date {

	static final long serialVersionUID = 1L;

	/**
	 * The same count as java.util.Date; a negative value lies before 1970.
	 */
	public NSTimestamp(long milliseconds) {
		super(milliseconds);
	}
}
