/*
 * Feeds a file to the plist reader, opening a new FileInputStream on each createStream call.
 */
package com.brimemex.foundation.plist;

import com.brimemex.foundation.NSForwardException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class FileDataSource extends NSPList.NSPListBuilder.NSPListReaderImpl.AbstractDataSource {

    private final File file;

	FileDataSource(NSPList.NSPListBuilder.NSPListReaderImpl readerImpl,Object source, File file) {
		readerImpl.super(source);
		this.file = file;
	}

	public InputStream createStream() {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			// A missing or unreadable file is logged with its path and cause, then rethrown as an
			// unchecked exception.
			NSPList.log.error("Error opening file {}",file,e);
			throw NSForwardException._runtimeExceptionForThrowable(e);
		}
	}

}
