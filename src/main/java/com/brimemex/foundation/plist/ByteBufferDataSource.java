/*
 * Feeds a ByteBuffer to the plist reader by wrapping it in the builder's ByteBufferInputStream on
 * each createStream call.
 */
package com.brimemex.foundation.plist;

import java.io.InputStream;
import java.nio.ByteBuffer;

class ByteBufferDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

    private final ByteBuffer buffer;

	ByteBufferDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl, Object source, ByteBuffer buffer) {
		readerImpl.super(source);
		this.buffer = buffer;
	}

	public InputStream createStream() {
		return new NSPList.NSPListBuilder.ByteBufferInputStream(buffer);
	}

}
