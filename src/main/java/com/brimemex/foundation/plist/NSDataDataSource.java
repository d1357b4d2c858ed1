/*
 * Feeds an NSData to the plist reader through the stream that NSData.stream() returns.
 */
package com.brimemex.foundation.plist;

import com.brimemex.foundation.NSData;

import java.io.InputStream;

class NSDataDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

    private final NSData data;

	NSDataDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl, Object source, NSData data) {
		// AbstractDataSource is an inner class of the reader, hence the qualified super call
		// binding it to readerImpl.
		readerImpl.super(source);
		this.data = data;
	}

	public InputStream createStream() {
		return data.stream();
	}
	
}
