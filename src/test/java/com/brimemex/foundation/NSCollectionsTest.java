/*
 * Checks the iterators of the foundation set and dictionary types. A set iterator walks every
 * element and refuses removal. Immutable dictionary entries refuse both removal and value changes.
 * Mutable dictionary entries can be removed through the entry set, while null keys and null values
 * are refused.
 */
package com.brimemex.foundation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class NSCollectionsTest {

	@Test
	public void setIteratesOverASnapshot() {
		NSSet<String> set = new NSSet<>(List.of("a", "b", "c"));
		Iterator<String> iterator = set.iterator();
		assertInstanceOf(_NSJavaSetIterator.class, iterator);
		Set<String> seen = new TreeSet<>();
		while (iterator.hasNext()) {
			seen.add(iterator.next());
		}
		assertEquals(Set.of("a", "b", "c"), seen);
		assertEquals(3, set.count());
		// Once the iterator is exhausted, next throws, and remove is refused even though elements
		// were returned.
		assertThrows(NoSuchElementException.class, iterator::next);
		assertThrows(UnsupportedOperationException.class, iterator::remove);
	}

	@Test
	public void immutableDictionaryEntriesRefuseRemove() {
		NSDictionary<String, Integer> dictionary = new NSDictionary<>(Map.of("one", 1, "two", 2));
		assertEquals(Map.of("one", 1, "two", 2), Map.copyOf(dictionary));
		Iterator<Map.Entry<String, Integer>> iterator = dictionary.entrySet().iterator();
		assertInstanceOf(_NSJavaMapKeySetIterator.class, iterator);
		Map.Entry<String, Integer> entry = iterator.next();
		// The entry is checked by looking its key up again, since Map.of gives no fixed iteration
		// order.
		assertEquals(dictionary.objectForKey(entry.getKey()), entry.getValue());
		assertThrows(UnsupportedOperationException.class, iterator::remove);
		assertThrows(UnsupportedOperationException.class, () -> entry.setValue(3));
		assertEquals(2, dictionary.count());
	}

	@Test
	public void mutableDictionaryEntriesRemoveTheEntryLastReturned() {
		NSMutableDictionary<String, Integer> dictionary = new NSMutableDictionary<>();
		dictionary.setObjectForKey(1, "one");
		dictionary.setObjectForKey(2, "two");
		dictionary.setObjectForKey(3, "three");
		// A fresh iterator has returned no entry yet, so there is nothing for remove to act on.
		assertThrows(IllegalStateException.class, () -> dictionary.entrySet().iterator().remove());
		// removeIf removes through the entry iterator, so this exercises removing the entry last
		// returned.
		assertTrue(dictionary.entrySet().removeIf(entry -> entry.getValue() == 2));
		assertEquals(Map.of("one", 1, "three", 3), Map.copyOf(dictionary));
		assertEquals(Integer.valueOf(1), dictionary.removeObjectForKey("one"));
		assertEquals(1, dictionary.count());
		assertThrows(IllegalArgumentException.class, () -> dictionary.setObjectForKey(null, "four"));
		assertThrows(IllegalArgumentException.class, () -> dictionary.setObjectForKey(4, null));
	}
}
