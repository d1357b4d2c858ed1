/*
 * Reads and writes binary property lists. For reading, each kind of input becomes a seekable
 * channel or buffer. Reader checks the header, jumps to the trailer for the object count, top
 * object and reference size, then reads objects in order into a table. It then converts parser
 * collections and raw values into NS* types, children first, and returns the top object. For
 * writing, Writer flattens the object graph into a table and writes the header, each object while
 * recording its offset, the offset table and the trailer; each Writer writes at most once.
 */
package com.brimemex.foundation.plist.impl;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.NSSet;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.plist._PListBinaryParser;
import com.brimemex.foundation.plist._PListParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a binary property list and creates objects out of the parsed
 * information.
 */
public class NSPListBinaryImpl extends _PListParser implements _PListBinaryParser {

	private static final Logger log = LoggerFactory.getLogger(NSPListBinaryImpl.class);

	/**
	 * Thread-safe method to determine if a ByteBuffer contains a valid
	 * binary property list (bplist).
	 * @param data ByteBuffer
	 * @return boolean True if the start of data is a bplist header.
	 */
	public static boolean isBinaryPList(ByteBuffer data) {
		// The read-only view has its own position, so reading the header long below leaves the
		// caller's buffer position untouched.
		data = data.asReadOnlyBuffer();
		// Too few bytes would make getLong throw, so a short buffer is reported as not a bplist
		// instead.
		if (data.remaining() < BinaryPListUtils.HEADER_SIZE) {
			return false;
		}
		return BinaryPListUtils.Header.isValid(data.getLong());
	}

	/**
	 * Wrap an InputStream in a SeekableByteChannel, creating a new byte[]
	 * if necessary.
	 * @param in InputStream to wrap
	 * @return SeekableByteChannel
	 * @throws IOException if an error occurs during buffering.
	 */
	public static SeekableByteChannel toDataChannel(InputStream in) throws IOException {
		// A stream that is already seekable is used directly, with no copy.
		if (in instanceof SeekableByteChannel) {
			return (SeekableByteChannel) in;
		}
		// available() is only an estimate, used here as the starting capacity with a floor of 32
		// bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, in.available()));
		int r;
		byte[] buf = new byte[4096];
		// The whole stream is read to its end and held in memory, because parsing must jump to the
		// trailer at the end.
		while ((r = in.read(buf)) != -1) {
			out.write(buf, 0, r);
		}
		return new BinaryPListUtils.SeekableDataChannel(out.toByteArray());
	}

	/**
	 * Parses binary plist data to create an object.  Data is read in from a
	 * SeekableByteChannel.
	 */
	@Override
	public Object propertyListWithChannel(SeekableByteChannel bytes) {
		// The outer catch turns the IOException from the Reader constructor into an unchecked
		// exception.
		try {
			try (Reader r = new Reader(bytes)) {
				return r.readObject();
			}
		} catch (IOException wrapped) {
			throw NSForwardException._runtimeExceptionForThrowable(wrapped);
		}
	}

	@Override
	public Object propertyListWithData(byte[] bytes) {
		// The byte[] and ByteBuffer constructors already wrap IOException, so these overloads need
		// no catch; closing afterwards is fine because readObject has loaded every object.
		try (Reader r = new Reader(bytes)) {
			return r.readObject();
		}
	}

	@Override
	public Object propertyListWithData(ByteBuffer bytes) {
		try (Reader r = new Reader(bytes)) {
			return r.readObject();
		}
	}

	@Override
	public Object propertyListWithData(NSData data) {
		try (Reader r = new Reader(data.bytes())) {
			return r.readObject();
		}
	}

	@Override
	public Object propertyListWithStream(InputStream is, Normalizer.Form normalizerForm) {
		// The stream is fully buffered by toDataChannel before any parsing starts.
		try (Reader r = new Reader(toDataChannel(is))) {
			return r.readObject();
		} catch (IOException wrapped) {
			throw NSForwardException._runtimeExceptionForThrowable(wrapped);
		}
	}

	@Override
	public void writePropertyListToStream(Object obj, OutputStream out) throws IOException {
		// Closing the Writer closes the DataOutputStream and with it the caller's stream.
		try (Writer writer = new Writer(new DataOutputStream(out))) {
			writer.write(obj);
		}
	}

	/**
	 * Reads a single value from a binary plist file.
	 */
	static class Reader implements Closeable {

		private final BinaryPListUtils.Trailer trailer;
		/**
		 * Set to null by close(); readRef then serves only objects already in the table.
		 */
		private DataInput dataInput;

		/**
		 * Indexed reference table for references in the value stream.
		 */
		protected final List<Object> objectTable;

		/**
		 * Order matters: check size, read header, seek to the trailer, read it, then seek back so
		 * objects are read sequentially from just after the header.
		 */
		protected Reader(SeekableByteChannel channel) throws IOException {
			Preconditions.checkCondition(channel.size() > BinaryPListUtils.HEADER_SIZE, BinaryPListUtils.NOT_A_BPLIST);
			this.dataInput = new DataInputStream(Channels.newInputStream(channel));
			BinaryPListUtils.checkHeader(dataInput.readLong());
			// Repositioning the channel moves the stream too, because the stream reads at the
			// channel's position and DataInputStream reads nothing ahead.
			channel.position(channel.size() - BinaryPListUtils.Trailer.SIZE);
			trailer = BinaryPListUtils.readTrailer(dataInput);
			// The count sizes the table's initial capacity and becomes an int index, so it is
			// bounded by both the channel size and Integer.MAX_VALUE.
			Preconditions.checkCondition(trailer.objectCount >= 0 && trailer.objectCount <= Math.min(channel.size(), Integer.MAX_VALUE), "Invalid object count %s", trailer.objectCount);
			objectTable = newRefTable();
			channel.position(BinaryPListUtils.HEADER_SIZE);
		}

		public Reader(byte[] bytes) {
			this(ByteBuffer.wrap(bytes));
		}

		public Reader(ByteBuffer data) {
			// Slicing makes every position relative to the caller's current position; the slice's
			// capacity is the bytes remaining.
			final ByteBuffer buf = data.slice();
			try {
				Preconditions.checkCondition(buf.capacity() > BinaryPListUtils.HEADER_SIZE, BinaryPListUtils.NOT_A_BPLIST);
				dataInput = new BinaryPListUtils.SeekableDataChannel(buf);
				BinaryPListUtils.checkHeader(buf.getLong());

				// Go to the trailer
				buf.position(buf.capacity() - BinaryPListUtils.Trailer.SIZE);

				// The trailer is read through dataInput right after moving buf, so this path
				// depends on both sharing one read position.
				trailer = BinaryPListUtils.readTrailer(dataInput);
				// A count larger than the byte count is rejected before it can size the list.
				Preconditions.checkCondition(trailer.objectCount >= 0 && trailer.objectCount <= buf.capacity(), "Invalid object count %s", trailer.objectCount);
				objectTable = newRefTable();

				buf.position(BinaryPListUtils.HEADER_SIZE);
			} catch (IOException cause) {
				// Wraps the checked exception so the byte[] and ByteBuffer constructors need not
				// declare it.
				throw new IllegalStateException(cause);
			}
		}

		/**
		 * Maps parser types to NS types: reference collections become NSDictionary, NSArray or
		 * NSSet, ByteBuffers NSData, and Dates NSTimestamp via epoch milliseconds; any other value
		 * is returned unchanged.
		 */
		static Object adapt(Object value) {
			if (value instanceof BinaryPListUtils.ReferenceDictionary) {
				value = new NSDictionary<>((BinaryPListUtils.ReferenceDictionary) value);
			} else if (value instanceof BinaryPListUtils.ReferenceArray) {
				value = new NSArray<>((BinaryPListUtils.ReferenceArray) value);
			} else if (value instanceof BinaryPListUtils.ReferenceSet) {
				value = new NSSet<>((BinaryPListUtils.ReferenceSet) value);
			} else if (value instanceof ByteBuffer) {
				ByteBuffer buffer = ((ByteBuffer) value).slice(); //do not change client's buffer
				value = new NSData(buffer);
			} else if (value instanceof Date) {
				value = new NSTimestamp(((Date) value).getTime());
			}
			return value;
		}

		/**
		 * Try to slurp in the whole object table.
		 */
		private void flush() {
			// Read everything
			readRef((int) trailer.objectCount - 1);
		}

		private Object getValue() {
			// readRef rejects a top index outside 0..objectCount-1. After readObject's pass, adapt
			// here returns the already converted entry unchanged.
			int ref = (int) trailer.topObject;
			readRef(ref);

			return adapt(objectTable.get(ref));
		}

		/**
		 * Validates the reference and reads objects from the input until the
		 * object table contains the given index.
		 */
		protected void readRef(int ref) {
			// The second check allows lookups of objects already read after close() has cleared
			// dataInput.
			Preconditions.checkCondition(ref >= 0 && ref < trailer.objectCount, "Invalid reference %s", ref);
			// After close() only entries already loaded can be returned.
			Preconditions.checkCondition(dataInput != null || ref < objectTable.size(), "Attempt to read unfaulted reference after closing input stream; Call flush() before closing.");

			try {
				// The loop ends only once the table has grown past ref, so each readNextObject
				// call must append one entry.
				while (objectTable.size() <= ref) {
					BinaryPListUtils.Type type = BinaryPListUtils.readNextObject(dataInput, objectTable, trailer.objectRefSize);
					if (log.isTraceEnabled()) {
						log.trace("readRef: read reference: {} = {}", type, objectTable.get(objectTable.size() - 1));
					}
				}
			} catch (IOException wrapped) {
				throw NSForwardException._runtimeExceptionForThrowable(wrapped);
			}
		}

		/**
		 * The table is presized to objectCount. Its willRead hook calls readRef, so looking up an
		 * index not yet loaded first reads forward to it.
		 */
		BinaryPListUtils.ReferenceTable newRefTable() {
			return new BinaryPListUtils.ReferenceTable(new ArrayList<>((int)trailer.objectCount)){
				@Override
				protected void willRead(int index) { // We need a lightweight method to say we are about to call readRef
					Reader.this.readRef(index);
				}
			};
		}

		@Override
		public void close() {
			// dataInput is only cleared when it is Closeable and closes without error; otherwise
			// it stays set.
			if (dataInput instanceof Closeable) {
				try {
					((Closeable) dataInput).close();
					dataInput = null;
				} catch (IOException wrapped) {
					throw NSForwardException._runtimeExceptionForThrowable(wrapped);
				}
			}

		}

		public void dumpObjectTable() {
			// Reads and converts the whole table first, so the trace shows NS types.
			readObject();
			log.trace(objectTable.toString());
		}

		public Object readObject() {

			// Reads every object through index objectCount-1; with a count of zero the reference
			// -1 fails readRef's check.
			flush();

			// convert parser types into NS* collections, each entry after the entries it refers to

			boolean[] adapted = new boolean[objectTable.size()];
			for (int i = 0; i < adapted.length; i++) {
				adaptRef(i, adapted);
			}
			
			return getValue();
		}

		/**
		 * Depth-first: an entry is marked before its children are visited and converted after
		 * them. For an array at 0 referring to 1 (a string) and 2 (a ByteBuffer), 1 stays as is, 2
		 * becomes NSData, then 0 becomes an NSArray. Recursion depth grows with nesting depth.
		 */
		private void adaptRef(int ref, boolean[] adapted) {
			Object value = objectTable.get(ref);
			if (adapted[ref]) {
				return;
			}
			adapted[ref] = true;
			if (value instanceof BinaryPListUtils.ReferenceCollection) {
				BinaryPListUtils.ReferenceCollection<?> collection = (BinaryPListUtils.ReferenceCollection<?>) value;
				for (int i = 0; i < collection.size(); i++) {
					adaptRef((int) collection.getValueRef(i), adapted);
				}
			}
			Object adaptedValue = adapt(value);
			// The table is only written when adapt produced a new object.
			if (value != adaptedValue) {
				objectTable.set(ref, adaptedValue);
			}
		}

	}
	
	static class Writer implements Closeable {

		/**
		 * Set by write or close; a second write then throws.
		 */
		private boolean writeCalled = false;
		private final DataOutput output;

		public Writer(DataOutput dataOutput) {
			this.output = dataOutput;
		}

		/**
		 * Called by the visitor for each value: byte[] and NSData become ByteBuffers, and
		 * everything else passes through.
		 */
		protected Object adapt(Object value) {
			//convert raw byte data to ByteBuffers for serialization
			if (value instanceof byte[]) {
				value = ByteBuffer.wrap((byte[])value);
			}
			if (value instanceof NSData) {
				value = ByteBuffer.wrap(((NSData) value).bytes());
			}
			return value;
		}

		@Override
		public void close() { 
			writeCalled = true;
			if (output instanceof Closeable) {
				try {
					((Closeable) output).close();
				} catch (IOException wrapped) {
					throw NSForwardException._runtimeExceptionForThrowable(wrapped);
				}
			}
		}

		public void dumpObjectTable(Object obj) {
			// Builds a table as write does, but logs it at debug level and writes nothing.
			final List<Object> objectTable = new BinaryPListUtils.ReferenceTable(new ArrayList<>());
			BinaryPListUtils.ReferenceObjectVisitor visitor = new BinaryPListUtils.ReferenceObjectVisitor(objectTable) {
				@Override
				protected Object adapt(Object value) {
					return Writer.this.adapt(value);
				}
			};
			visitor.visit(obj);
			log.debug(objectTable.toString());
		}

		public void flush() {
			if (output instanceof Flushable) {
				try {
					((Flushable) output).flush();
				} catch (IOException wrapped) {
					throw NSForwardException._runtimeExceptionForThrowable(wrapped);
				}
			}
		}	


		public void write(Object obj) {
			if (writeCalled) {
				throw new IllegalStateException("Writing has already completed");
			}
			// The visitor flattens the graph so that each table index is the reference number used
			// in the output.
			final List<Object> objectTable = new ArrayList<>();
			BinaryPListUtils.ReferenceObjectVisitor visitor = new BinaryPListUtils.ReferenceObjectVisitor(objectTable) {
				@Override
				protected Object adapt(Object value) {
					return Writer.this.adapt(value);
				}
			};
			visitor.visit(obj);

			try {
				// Set before any output, so a write that fails part way cannot be retried on the
				// same stream.
				writeCalled = true;
				// The value returned by writeHeader is where the first object starts.
				long offset = BinaryPListUtils.writeHeader(output);

				// References are sized from the object count so that every index fits.
				BinaryPListUtils.RefSize objectRefSize = BinaryPListUtils.RefSize.forValue(objectTable.size());
				List<Long> offsetTable = new ArrayList<>(objectTable.size());
				for (int i = 0; i < objectTable.size(); i++) {
					Object value = objectTable.get(i);
					// Each object's start offset is recorded before it is written, so object i+1
					// starts where object i ends.
					offsetTable.add(offset);
					offset += BinaryPListUtils.writeObject(output, value, objectRefSize);
				}

				// offset now marks the start of the offset table and is also the largest value in
				// it, so it decides the width of each entry.
				BinaryPListUtils.RefSize offsetRefSize = BinaryPListUtils.RefSize.forValue(offset);

				for (Long off : offsetTable) {
					offsetRefSize.write(output, off);
				}
				// The trailer stores the object count and where the offset table starts.
				BinaryPListUtils.writeTrailer(output, new BinaryPListUtils.Trailer(objectTable.size(), offset));
				
			} catch (IOException wrapped) {
				throw NSForwardException._runtimeExceptionForThrowable(wrapped);
			}
		}
	}
}
