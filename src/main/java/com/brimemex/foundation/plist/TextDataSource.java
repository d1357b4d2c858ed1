package com.brimemex.foundation.plist;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The text is encoded as UTF-8, the charset the parser reads it in.
 */
class TextDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

	TextDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl,CharSequence source) {
		readerImpl.super(source);
	}

	public InputStream createStream() {
		// asString() is String.valueOf of the text, so the CharSequence's toString gives the
		// content.
		return new ByteArrayInputStream(asString().getBytes(StandardCharsets.UTF_8));
	}

}
