/*
 * Feeds a URL's content to the plist reader; each createStream call opens a new connection through
 * URL.openStream.
 */
package com.brimemex.foundation.plist;

import com.brimemex.foundation.NSForwardException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class URLDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

    private final URL url;

	URLDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl, Object source, URL url) {
		readerImpl.super(source);
		this.url = url;
	}

	public InputStream createStream() {
		try {
			return url.openStream();
		} catch (IOException e) {
			// Open failures are logged with the URL and cause, then rethrown as an unchecked
			// exception.
			NSPList.log.error("Error opening URL {}",url,e);
			throw NSForwardException._runtimeExceptionForThrowable(e);
		}
	}

}
