/*
 * Writes trees with the binary property list writer, reads them back, and checks how the reader
 * treats damaged input. plist builds small files by hand from the magic bytes, the object bytes
 * and a 32-byte trailer, so tests can place objects, offsets and the root index exactly. The cases
 * cover nested collections, sets, data, dates, UUIDs, nulls, wide integers and references, UTF-8
 * strings, root placement, truncation, and data lengths larger than the input.
 */
package com.brimemex.foundation.plist.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSSet;
import com.brimemex.foundation.NSTimestamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NSPListBinaryImplTest {

	/**
	 * Serialises the plist to a byte array with a new writer.
	 */
	static byte[] write(Object plist) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new NSPListBinaryImpl().writePropertyListToStream(plist, out);
		return out.toByteArray();
	}

	/**
	 * Builds a new but equal tree on every call, so comparing tree() with what was read compares
	 * values, not instances.
	 */
	static NSDictionary<String, Object> tree() {
		Map<String, Object> inner = new HashMap<>();
		inner.put("set", new NSSet<>(Arrays.asList("a", 7L)));
		inner.put("data", new NSData(new byte[] { 0, 1, (byte) 0xfe }));
		inner.put("date", new NSTimestamp(1_600_000_000_000L));
		Map<String, Object> root = new HashMap<>();
		root.put("list", new NSArray<Object>(new Object[] { 1L, -2L, 2.5d, 1.5f, "text", true, false, new NSDictionary<>(inner) }));
		root.put("uuid", UUID.fromString("12345678-9abc-def0-1234-56789abcdef0"));
		return new NSDictionary<>(root);
	}

	@Test
	void writesAndReadsBackANestedTree() throws Exception {
		Object read = new NSPListBinaryImpl().propertyListWithData(write(tree()));
		assertEquals(tree(), read);
		NSArray<?> list = (NSArray<?>) ((NSDictionary<?, ?>) read).objectForKey("list");
		// Index 7 is the inner dictionary, the eighth element of list.
		NSDictionary<?, ?> inner = (NSDictionary<?, ?>) list.get(7);
		assertInstanceOf(NSSet.class, inner.get("set"));
		assertInstanceOf(NSData.class, inner.get("data"));
		assertInstanceOf(NSTimestamp.class, inner.get("date"));
		// Null values in a map and in a list must survive the trip.
		Map<String, Object> nulls = new HashMap<>();
		nulls.put("none", null);
		nulls.put("list", Arrays.asList("x", null));
		assertEquals(nulls, new NSPListBinaryImpl().propertyListWithData(write(nulls)));
	}

	@Test
	void wideValuesKeepTheirWidth() throws Exception {
		List<Object> values = new ArrayList<>();
		for (long i = 0; i < 300; i++) {
			values.add("s" + i); // more than 255 objects: two-byte references, long counts
		}
		// The integers fall on each side of the one- and two-byte boundaries, alongside negatives,
		// a BigInteger wider than 64 bits, a non-ASCII string and an empty string.
		values.addAll(Arrays.asList(127L, 128L, 255L, 256L, 65535L, 65536L, -1L, Long.MIN_VALUE, Long.MAX_VALUE,
				new BigInteger("123456789012345678901234567890"), "h\u00e9llo \u4e16\u754c", ""));
		NSArray<Object> plist = new NSArray<>(values);
		byte[] bytes = write(plist);
		assertEquals(plist, new NSPListBinaryImpl().propertyListWithData(bytes));
		// The stream reader, given null as its second argument, must agree with the byte-array
		// reader.
		assertEquals(plist, new NSPListBinaryImpl().propertyListWithStream(new ByteArrayInputStream(bytes), null));
	}

	@Test
	void recognisesTheHeaderOnly() throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(write("x"));
		assertTrue(NSPListBinaryImpl.isBinaryPList(buffer));
		// Detection only peeks, so the buffer position stays 0.
		assertEquals(0, buffer.position());
		// Text shorter than the full header is not taken as binary.
		assertFalse(NSPListBinaryImpl.isBinaryPList(ByteBuffer.wrap("bplist".getBytes())));
		assertFalse(NSPListBinaryImpl.isBinaryPList(ByteBuffer.wrap("{ a = b; }".getBytes())));
	}

	@Test
	void refusesTruncatedAndForeignBytes() throws Exception {
		byte[] bytes = write(tree());
		NSPListBinaryImpl parser = new NSPListBinaryImpl();
		// The cuts fall at several points, from inside the header to one byte short of the end.
		// Both the array reader and the stream reader must throw rather than return part of a
		// tree.
		for (int cut : new int[] { 4, 9, 20, bytes.length / 2, bytes.length - 1 }) {
			byte[] truncated = Arrays.copyOf(bytes, cut);
			assertThrows(RuntimeException.class, () -> parser.propertyListWithData(truncated), "cut " + cut);
			assertThrows(RuntimeException.class, () -> parser.propertyListWithStream(new ByteArrayInputStream(truncated), null), "cut " + cut);
		}
		byte[] foreign = "<?xml version=\"1.0\"?><plist><string>x</string></plist>".getBytes();
		assertThrows(IllegalArgumentException.class, () -> parser.propertyListWithData(foreign));
		byte[] badRoot = bytes.clone();
		// As plist lays out the trailer, the root index is the second-to-last 8-byte field, so
		// length - 9 is its lowest byte.
		badRoot[bytes.length - 9] = 100; // root object index past the object count
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parser.propertyListWithData(badRoot));
		assertTrue(e.getMessage().startsWith("Invalid root object position"), e.getMessage());
		ByteBuffer shortData = ByteBuffer.allocate(43); // a data object claiming 127 bytes where none follow
		shortData.put("bplist00".getBytes()).put(new byte[] { 0x4f, 0x10, 0x7f, 0, 0, 0, 0, 0, 0, 1, 1 }).putLong(1).putLong(0).putLong(11);
		assertThrows(RuntimeException.class, () -> parser.propertyListWithData(shortData.array()));
		// The timeout makes a stream reader that waits for missing bytes fail instead of hanging
		// the run.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(RuntimeException.class,
				() -> parser.propertyListWithStream(new ByteArrayInputStream(shortData.array()), null)));
		byte[] hugeData = plist(0, 1, 0x4f, 0x12, 0x7f, 0xff, 0xff, 0xff, 8); // a data object claiming 2^31 - 1 bytes
		// Only the stream reader is tried here, and it must throw rather than return.
		assertThrows(RuntimeException.class, () -> parser.propertyListWithStream(new ByteArrayInputStream(hugeData), null));
	}


	/**
	 * A binary plist of the given object bytes, with one-byte references and offsets.
	 */
	static byte[] plist(long top, long count, int... objects) {
		// Leaves room for the 8-byte magic, the objects and 32 trailer bytes. The trailer holds 6
		// unused bytes, the offset size, the reference size, the count, the root index, and a last
		// field of 8 + objects.length.
		ByteBuffer buffer = ByteBuffer.allocate(8 + objects.length + 32).put("bplist00".getBytes());
		for (int b : objects) {
			buffer.put((byte) b);
		}
		return buffer.put(new byte[6]).put((byte) 1).put((byte) 1).putLong(count).putLong(top).putLong(8 + objects.length).array();
	}

	@Test
	void positiveIntegersOfSixtyFourBitsAndMoreKeepTheirSign() throws Exception {
		BigInteger one = BigInteger.ONE;
		// 2^63, 2^64 - 1 and 2^127 do not fit a signed 64-bit long, so reading them back as
		// negatives would fail. Comparing through BigInteger of toString accepts a Long or a
		// BigInteger from the reader.
		List<Object> values = Arrays.asList(one.shiftLeft(63), one.shiftLeft(64).subtract(one), one.shiftLeft(127),
				one.shiftLeft(63).negate(), one.shiftLeft(31), 0xffffffffL);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new NSPListBinaryImpl().writePropertyListToStream(new NSArray<>(values), out);
		NSArray<?> read = (NSArray<?>) new NSPListBinaryImpl().propertyListWithData(out.toByteArray());
		for (int i = 0; i < values.size(); i++) {
			assertEquals(new BigInteger(values.get(i).toString()), new BigInteger(read.get(i).toString()), "value " + i);
		}
	}

	@Test
	void theRootObjectMayFollowItsChildrenButNotTheTable() {
		NSPListBinaryImpl parser = new NSPListBinaryImpl();
		// object 0 is the string "a", object 1 (the root) an array holding object 0; offsets 8 and 10
		byte[] rootLast = plist(1, 2, 0x51, 'a', 0xa1, 0, 8, 10);
		assertEquals(new NSArray<Object>("a"), parser.propertyListWithData(rootLast));
		// a root index equal to the object count is past the table
		byte[] rootPast = plist(2, 2, 0xa1, 1, 0x51, 'a', 8, 10);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parser.propertyListWithData(rootPast));
		assertTrue(e.getMessage().startsWith("Invalid root object position"), e.getMessage());
	}

	@Test
	void readsUtf8StringObjects() {
		// a UTF-8 string of four characters: Z, o, e acute in two bytes, the euro sign in three
		byte[] utf8 = plist(0, 1, 0x74, 'Z', 'o', 0xc3, 0xa9, 0xe2, 0x82, 0xac, 8);
		assertEquals("Zo\u00e9\u20ac", new NSPListBinaryImpl().propertyListWithData(utf8));
	}

	@Test
	void aValueSharedByTwoParentsIsAdaptedForBoth() {
		// object 0 is the data <78>, held by object 1, an array, and by object 2, the root array of both
		Object read = new NSPListBinaryImpl().propertyListWithData(plist(2, 3, 0x41, 0x78, 0xa1, 0, 0xa2, 0, 1, 8, 10, 12));
		// Both references to object 0 must come back as NSData, so the conversion applies wherever
		// a shared object appears, not only the first time.
		NSArray<?> inner = (NSArray<?>) ((NSArray<?>) read).get(1);
		assertInstanceOf(NSData.class, ((NSArray<?>) read).get(0));
		assertInstanceOf(NSData.class, inner.get(0));
	}
}
