/*
 * Feeds a readable channel to the plist reader; every stream created wraps the same channel, so
 * bytes one stream has read are gone for the next.
 */
package com.brimemex.foundation.plist;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

class ChannelDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

    private final ReadableByteChannel channel;

	ChannelDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl, Object source, ReadableByteChannel channel) {
		readerImpl.super(source);
		this.channel = channel;
	}

	public InputStream createStream() {
		return Channels.newInputStream(channel);
	}

}
