package com.brimemex.foundation.plist;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.plist.impl.NSPListBinaryImpl;
import com.brimemex.foundation.plist.impl.NSPListTextImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads property lists, binary or text, from any holder of bytes or text: {@code NSPList.builder().reader().from(file).read()}.
 */
public class NSPList {

	static final Logger log = LoggerFactory.getLogger(NSPList.class);

	/**
	 * Starts the reading of a property list.
	 */
	public static NSPListBuilder builder() {
		return new NSPListBuilder();
	}

	/**
	 * Answers the reader of a property list.
	 */
	public static class NSPListBuilder {

		public NSPListReaderImpl reader() {
			return new NSPListReaderImpl();
		}

		/**
		 * An InputStream over the remaining bytes of a buffer; the caller's buffer keeps its position.
		 */
		static class ByteBufferInputStream extends InputStream {

			private final ByteBuffer _buffer;

			ByteBufferInputStream(ByteBuffer buffer) {
				_buffer = buffer.duplicate();
			}

			@Override
			public int read() {
				// The mask gives 0 to 255, so a byte 0xff is not mistaken for -1, the end of
				// stream.
				return _buffer.hasRemaining() ? _buffer.get() & 0xff : -1;
			}

			@Override
			public int read(byte[] bytes, int offset, int length) {
				// InputStream requires 0 for a zero length, even at the end of the buffer.
				if (length == 0) {
					return 0;
				}
				if (!_buffer.hasRemaining()) {
					return -1;
				}
				// Never more than remains: 10 bytes left and a length of 64 give 10.
				int count = Math.min(length, _buffer.remaining());
				_buffer.get(bytes, offset, count);
				return count;
			}

			@Override
			public int available() {
				return _buffer.remaining();
			}

		}

		/**
		 * Answers a data source for each kind of holder.
		 */
		public static class NSPListReaderImpl {

			public AbstractDataSource from(byte[] bytes) {
				// The array is also the source, so asString() shows the array's identity, not its
				// bytes.
				return new ByteArrayDataSource(this, bytes, bytes);
			}

			public AbstractDataSource from(ByteBuffer buffer) {
				return new ByteBufferDataSource(this, buffer, buffer);
			}

			public AbstractDataSource from(CharSequence text) {
				return new TextDataSource(this, text);
			}

			public AbstractDataSource from(File file) {
				return new FileDataSource(this, file, file);
			}

			public AbstractDataSource from(InputStream stream) {
				return new StreamDataSource(this, stream, stream);
			}

			public AbstractDataSource from(NSData data) {
				return new NSDataDataSource(this, data, data);
			}

			public AbstractDataSource from(ReadableByteChannel channel) {
				return new ChannelDataSource(this, channel, channel);
			}

			public AbstractDataSource from(URL url) {
				return new URLDataSource(this, url, url);
			}

			/**
			 * One holder of a property list; subclasses open its bytes.
			 */
			public abstract class AbstractDataSource {

				private final Object _source;

				public AbstractDataSource(Object source) {
					_source = source;
				}

				public Object source() {
					return _source;
				}

				/**
				 * The source as text.
				 */
				public String asString() {
					return String.valueOf(_source);
				}

				public abstract InputStream createStream();

				/**
				 * Reads the property list: binary when the bytes start with the bplist header, else the text format.
				 */
				public Object read() {
					// The buffering supplies mark and reset, which the raw stream may lack.
					try (InputStream stream = new BufferedInputStream(createStream())) {
						// The limit of 8 covers the header read next; reading past it before reset
						// would lose the mark.
						stream.mark(8);
						// Input shorter than 8 bytes gives a shorter header, and the check sees
						// only those bytes.
						byte[] header = stream.readNBytes(8);
						stream.reset();
						_PListParser parser = NSPListBinaryImpl.isBinaryPList(ByteBuffer.wrap(header)) ? new NSPListBinaryImpl() : new NSPListTextImpl();
						log.debug("Reading {} with {}", _source, parser.getClass().getSimpleName());
						// Leaving the try closes the stream, and with it the stream createStream
						// answered.
						return parser.propertyListWithStream(stream, null);
					} catch (IOException e) {
						// Read failures come out unchecked, like the open failures of the sources.
						throw NSForwardException._runtimeExceptionForThrowable(e);
					}
				}

			}

		}

	}

}
