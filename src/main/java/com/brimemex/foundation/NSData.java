package com.brimemex.foundation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An immutable run of bytes.
 */
public class NSData implements Serializable {

	static final long serialVersionUID = 1L;

	private final byte[] _bytes;

	public NSData(byte[] bytes) {
		// A copy, so later changes to the caller's array do not reach this data; a null array
		// throws NullPointerException.
		_bytes = bytes.clone();
	}

	/**
	 * The remaining bytes of the buffer; the caller's buffer is left untouched.
	 */
	public NSData(ByteBuffer buffer) {
		_bytes = new byte[buffer.remaining()];
		// The duplicate shares the content but has its own position, so reading it leaves the
		// caller's position where it was.
		buffer.duplicate().get(_bytes);
	}

	/**
	 * A copy of the bytes.
	 */
	public byte[] bytes() {
		return _bytes.clone();
	}

	public int length() {
		return _bytes.length;
	}

	/**
	 * A new stream over the bytes.
	 */
	public InputStream stream() {
		// Not copied; the stream only reads the bytes.
		return new ByteArrayInputStream(_bytes);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSData && Arrays.equals(_bytes, ((NSData) other)._bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_bytes);
	}
}
