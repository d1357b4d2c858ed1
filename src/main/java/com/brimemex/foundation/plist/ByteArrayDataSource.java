/*
 * Feeds a byte array to the plist reader; each createStream call starts a fresh stream at the
 * first byte, so the array can be read again.
 */
package com.brimemex.foundation.plist;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class ByteArrayDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

    private final byte[] bytes;

	ByteArrayDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl, Object source, byte[] bs) {
		readerImpl.super(source);
		this.bytes = bs;
	}

	public InputStream createStream() {
		return new ByteArrayInputStream(bytes);
	}

}
