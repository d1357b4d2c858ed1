/*
 * Exercises the library in turn from main. It sets properties from arguments and at run time and
 * reads them back with defaults. It writes a dictionary as a binary property list and parses it
 * again, records two statistic events and lists them, and reads values by key and key path. Each
 * step prints what its calls answered.
 */
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSProperties;
import com.brimemex.foundation.plist.NSPList;
import com.brimemex.foundation.plist.impl.NSPListBinaryImpl;
import com.brimemex.foundation.stats.NSStats;
import com.brimemex.foundation.stats.event.NSStatsEvent;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;

/**
 * Uses the library as a caller would: properties, a binary property list, a statistic and key-value coding.
 */
public class Example {

	/**
	 * Book does not implement NSKeyValueCoding, so reads on it go through the shared bytecode key
	 * bindings.
	 */
	public static class Book {
		private final String _title;

		public Book(String title) {
			_title = title;
		}

		public String title() {
			return _title;
		}
	}

	public static void main(String[] args) throws Exception {
		// Properties: command-line arguments, values set at run time, typed reads with defaults.
		NSProperties.setPropertiesFromArgv(new String[] { "-example.greeting", "hello" });
		NSProperties.setStringForKey("42", "example.answer");
		System.out.println("example.greeting = " + NSProperties.stringForKeyWithDefault("example.greeting", "none"));
		// The stored text "42" is converted by the cached property; 0 is printed only if no value
		// comes back.
		System.out.println("example.answer = " + NSProperties.intForKeyWithDefault("example.answer", 0));
		// No source sets this key here, so the default is answered.
		System.out.println("example.missing = " + NSProperties.stringForKeyWithDefault("example.missing", "the default"));
		System.out.println("System.getProperty(\"example.answer\") = " + System.getProperty("example.answer"));

		// A property list written in binary form and read back.
		NSMutableDictionary<String, Object> plist = new NSMutableDictionary<>();
		// A null key or value would throw IllegalArgumentException, since setObjectForKey refuses
		// both.
		plist.setObjectForKey("Example", "name");
		// Holds a Long, a Double and a String.
		plist.setObjectForKey(new NSArray<>(new Object[] { 1L, 2.5, "three" }), "values");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new NSPListBinaryImpl().writePropertyListToStream(plist, bytes);
		Object readBack = NSPList.builder().reader().from(bytes.toByteArray()).read();
		// The equality test is AbstractMap's entry-by-entry comparison, which NSDictionary
		// inherits.
		System.out.println("binary property list of " + bytes.size() + " bytes read back: " + readBack + ", equal: " + plist.equals(readBack));

		// A statistic recorded and listed.
		NSStats stats = NSStats.sharedStats();
		long start = System.currentTimeMillis();
		Thread.sleep(5);
		stats.recordEvent("example.work", start);
		stats.recordEvent("example.work", System.currentTimeMillis());
		for (NSStatsEvent event : stats.otherEvents(Comparator.comparing(NSStatsEvent::name), "example.*")) {
			System.out.println("statistic " + event.name() + ": " + event.totalCount() + " events, max " + event.maxSeconds() + " s");
		}

		// Values read by key and key path.
		Book book = new Book("Proofs");
		// The key binding is looked up in the fixed lookup order and then read on the book.
		System.out.println("book title by key = " + NSKeyValueCoding.Utility.valueForKey(book, "title"));
		NSDictionary<String, Object> shelf = new NSDictionary<>(java.util.Map.of("book", book));
		// The dictionary splits "book.title" at the first dot, reads "book" with objectForKey, and
		// then reads "title" on the Book through NSKeyValueCoding.Utility.
		System.out.println("shelf book.title by key path = " + NSKeyValueCodingAdditions.Utility.valueForKeyPath(shelf, "book.title"));
	}
}
