package com.brimemex.foundation.plist;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The text is encoded with the platform default charset.
 */
class NSPListNSPListBuilderNSPListReaderImplClosure3 extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

	NSPListNSPListBuilderNSPListReaderImplClosure3(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl,CharSequence source) {
		readerImpl.super(source);
	}

	public InputStream createStream() {
		return new ByteArrayInputStream(asString().getBytes());
	}

}
