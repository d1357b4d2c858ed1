/*
 * Hands the plist reader the given stream itself, so every createStream call returns the same
 * stream and it can be consumed only once.
 */
package com.brimemex.foundation.plist;

import java.io.InputStream;

class StreamDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

    private final InputStream stream;

	StreamDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl, Object source, InputStream stream) {
		readerImpl.super(source);
		this.stream = stream;
	}

	public InputStream createStream() {
		return stream;
	}

}
