package com.brimemex.foundation;

import java.io.Serializable;

/**
 * An immutable range of non-negative integers: a location and a length.
 *
 * @see NSMutableRange
 */
public class NSRange implements Serializable, Cloneable {

	static final long serialVersionUID = 1L;

	protected int _location;
	protected int _length;

	/**
	 * Answers the empty range at location 0.
	 */
	public NSRange() {
	}

	/**
	 * Refuses a negative location or length, and a range whose last index passes Integer.MAX_VALUE.
	 */
	public NSRange(int location, int length) {
		if (location < 0) {
			throw new IllegalArgumentException("Cannot create a range with negative location (" + location + ")");
		}
		if (length < 0) {
			throw new IllegalArgumentException("Cannot create a range with negative length (" + length + ")");
		}
		// Written as a subtraction so neither side can overflow; the last index, location + length
		// - 1, must not pass Integer.MAX_VALUE. Location 0 always passes, while location 2 with
		// length Integer.MAX_VALUE fails because 1 > 0.
		if (location - 1 > Integer.MAX_VALUE - length) {
			throw new IllegalArgumentException("Range endpoint greater than Integer.MAX_VALUE");
		}
		_location = location;
		_length = length;
	}

	public NSRange(NSRange range) {
		this(range.location(), range.length());
	}

	public int location() {
		return _location;
	}

	public int length() {
		return _length;
	}

	/**
	 * The first index after the range: location + length.
	 */
	public int maxRange() {
		return _location + _length;
	}

	@Override
	public boolean equals(Object other) {
		// Any subclass instance with the same location and length is equal.
		if (!(other instanceof NSRange)) {
			return false;
		}
		NSRange range = (NSRange) other;
		return _location == range._location && _length == range._length;
	}

	@Override
	public int hashCode() {
		return 31 * _location + _length;
	}

	/**
	 * An immutable range is its own copy.
	 */
	@Override
	public Object clone() {
		return this;
	}

	@Override
	public String toString() {
		return "{location = " + _location + "; length = " + _length + "}";
	}
}
