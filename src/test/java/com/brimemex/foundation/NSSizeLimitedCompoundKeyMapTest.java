/*
 * Exercises a map keyed by an ordered sequence of keys that holds at most a given number of
 * entries, and a size-limited linked-hash map. The constructor takes the limit, whether keys
 * compare by identity, and a delegate called with each evicted entry. Lookups need the same keys
 * in the same order and count. Setting a value returns the value it replaced, and the oldest entry
 * leaves once the limit is passed.
 */
package com.brimemex.foundation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class NSSizeLimitedCompoundKeyMapTest {

	@Test
	public void storesFindsAndRemovesUnderSeveralKeys() {
		NSSizeLimitedCompoundKeyMap<String> map = new NSSizeLimitedCompoundKeyMap<>(10, false, null);
		assertNull(map.setObjectForKey("value", "a", 1));
		assertEquals("value", map.objectForKeys("a", 1));
		// Key order matters: the same two keys swapped form a different compound key, and a prefix
		// of the keys matches nothing.
		assertNull(map.objectForKeys(1, "a"));
		assertNull(map.objectForKeys("a"));
		assertEquals("value", map.setObjectForKey("other", "a", 1));
		assertEquals("other", map.removeObjectForKeys("a", 1));
		assertTrue(map.isEmpty());
	}

	@Test
	public void eldestEntryLeavesPastTheLimitToTheDelegate() {
		List<Object> disposed = new ArrayList<>();
		NSSizeLimitedCompoundKeyMap<String> map = new NSSizeLimitedCompoundKeyMap<>(2, false, (key, value) -> disposed.add(value));
		map.setObjectForKey("first", "k", 1);
		map.setObjectForKey("second", "k", 2);
		// With a limit of 2, this third insert pushes out "first", the oldest by insertion, and
		// the delegate records its value.
		map.setObjectForKey("third", "k", 3);
		assertEquals(List.of("first"), disposed);
		assertNull(map.objectForKeys("k", 1));
		assertEquals("third", map.objectForKeys("k", 3));
		assertEquals(2, map.size());
	}

	@Test
	public void identityMapComparesKeysBySameness() {
		// Only identity comparison is exercised here; with a single entry the limit plays no part.
		NSSizeLimitedLinkedHashMap<String, String> map = new NSSizeLimitedLinkedHashMap<>(-1, true, null);
		String key = new String("key");
		map.put(key, "value");
		assertEquals("value", map.get(key));
		assertNull(map.get(new String("key")));
		NSSizeLimitedCompoundKeyMap<String> compound = new NSSizeLimitedCompoundKeyMap<>(2, true, null);
		compound.setObjectForKey("value", key, 1);
		// The boxed 1 is the cached Integer instance both times, so under identity comparison this
		// call replaces the entry rather than adding one; a distinct but equal String then finds
		// nothing.
		compound.setObjectForKey("other", key, 1);
		assertEquals("other", compound.objectForKeys(key, 1));
		assertEquals(1, compound.size());
		assertNull(compound.objectForKeys(new String("key"), 1));
	}
}
