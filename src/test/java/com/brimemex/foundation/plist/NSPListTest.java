/*
 * Checks the reader that decides whether input is a binary or a text property list and parses it
 * from each kind of source. The sources are a byte array, a buffer, a file, a stream, NSData, a
 * channel, a URL and a string. A child JVM with another default charset checks that reading
 * non-ASCII text does not depend on that charset. Input in neither format, and a missing file, are
 * refused.
 */
package com.brimemex.foundation.plist;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.plist.NSPList.NSPListBuilder.NSPListReaderImpl;
import com.brimemex.foundation.plist.impl.NSPListBinaryImpl;
import com.brimemex.foundation.plist.impl.NSPListTextImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NSPListTest {

	@TempDir
	Path dir;

	@Test
	void readsBinaryAndTextFromEverySource() throws Exception {
		// The string contains a space and the tree holds NSData, so the text form needs quoting
		// and hex data.
		NSDictionary<String, Object> plist = new NSDictionary<>(Collections.singletonMap("a",
				new NSArray<Object>(new Object[] { "x y", new NSData(new byte[] { 1, 2 }) })));
		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		new NSPListBinaryImpl().writePropertyListToStream(plist, binary);
		String text = new NSPListTextImpl().stringFromPropertyList(plist, false);
		NSPListReaderImpl reader = NSPList.builder().reader();
		for (byte[] bytes : new byte[][] { binary.toByteArray(), text.getBytes(StandardCharsets.UTF_8) }) {
			// Naming the files by byte length keeps the binary and text files apart, provided
			// their lengths differ.
			Path file = Files.write(dir.resolve("p" + bytes.length), bytes);
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			List<NSPListReaderImpl.AbstractDataSource> sources = List.of(reader.from(bytes), reader.from(buffer), reader.from(file.toFile()),
					reader.from(new ByteArrayInputStream(bytes)), reader.from(new NSData(bytes)),
					reader.from(Channels.newChannel(new ByteArrayInputStream(bytes))), reader.from(file.toUri().toURL()));
			for (NSPListReaderImpl.AbstractDataSource source : sources) {
				assertEquals(plist, source.read(), source.getClass().getSimpleName());
			}
			// A second source over the same buffer still reads the plist and the position stays 0,
			// so reading must not consume the caller's buffer.
			assertEquals(plist, reader.from(buffer).read(), "a buffer source reads again");
			assertEquals(0, buffer.position());
		}
		assertEquals(plist, reader.from(text).read());
		// Three bytes are too short for a binary header, so the input is parsed as text, where a
		// bare word is a string.
		assertEquals("abc", reader.from("abc").read(), "shorter than a binary header");
	}

	/**
	 * Run in a child JVM by readsNonAsciiTextUnderAnotherDefaultCharset.
	 */
	public static void main(String[] args) {
		// Prints true when the non-ASCII value reads back equal; the parent test looks for this
		// output.
		System.out.print(NSPList.builder().reader().from("{ city = Z\u00fcrich; }").read().equals(Collections.singletonMap("city", "Z\u00fcrich")));
	}

	@Test
	void readsNonAsciiTextUnderAnotherDefaultCharset() throws Exception {
		// Starts this class's main in a new JVM, using the running java executable and class path
		// with file.encoding set to ISO-8859-1. Standard error is merged in, so any failure text
		// appears in the assertion message.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
				"-cp", System.getProperty("java.class.path"), NSPListTest.class.getName()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// endsWith tolerates anything the JVM prints before the result.
		assertTrue(output.endsWith("true"), output);
	}

	@Test
	void refusesWhatIsNeitherFormat() {
		NSPListReaderImpl reader = NSPList.builder().reader();
		// Bytes that form neither format, XML-style text and an empty string each give
		// IllegalArgumentException, whereas a missing file gives NSForwardException.
		assertThrows(IllegalArgumentException.class, () -> reader.from(new byte[] { 0, (byte) 0xff, 3 }).read());
		assertThrows(IllegalArgumentException.class, () -> reader.from("<?xml version=\"1.0\"?><plist/>").read());
		assertThrows(IllegalArgumentException.class, () -> reader.from("").read());
		assertThrows(NSForwardException.class, () -> reader.from(new File(dir.toFile(), "missing")).read());
	}

}
