/*
 * Tests NSStats recording: timed, count, dimensional and size events, pattern-filtered listing,
 * cumulative resets, fault tolerance, cache monitors and recent exceptions. Most tests use a fresh
 * NSStats. The cache monitor test installs its own instance as shared stats and restores the old
 * one in finally, so other tests keep theirs.
 */
package com.brimemex.foundation.stats;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.stats.NSStats.NSCacheMonitor;
import com.brimemex.foundation.stats.event.NSSizeEvent;
import com.brimemex.foundation.stats.event.NSStatsAbstractLiveEvent;
import com.brimemex.foundation.stats.event.NSStatsEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class NSStatsTest {

	/**
	 * Maps events to their names so results compare as plain object arrays.
	 */
	private static Object[] names(NSStatsEvent[] events) {
		return Arrays.stream(events).map(NSStatsEvent::name).toArray();
	}

	@Test
	public void recordEventTimesFromTheCheckpointIntoLiveAndTimeEvents() {
		NSStats stats = new NSStats();
		long start = System.currentTimeMillis() - 1500;
		// recordEvent takes the start time and returns the stop time it used, so the expected
		// average is (stop - start) / 1000 seconds, about 1.5.
		long stop = stats.recordEvent("login", start);
		NSStatsEvent event = stats.getEvent("login");
		assertEquals(1, event.totalCount());
		assertEquals((stop - start) / 1000.0, event.averageSeconds(), 1e-9);
		assertEquals("login", stats.otherTimeEvents()[0].name());
		// buckets end at 0.5, 1, 2, 4 ... seconds: 1.5 s is in the third
		assertArrayEquals(new int[] { 0, 0, 1, 0, 0, 0, 0, 0 }, stats.otherTimeEvents()[0].buckets());
		assertNull(stats.getEvent("logout"));
	}

	@Test
	public void countAndDimensionalEvents() {
		NSStats stats = new NSStats();
		// A count of 3 is recorded like a 3-second duration: average 3.0 and one hit in bucket
		// index 3, the 2 to 4 second bucket.
		stats.recordCountEvent("rows", 3);
		assertEquals(1, stats.getEvent("rows").totalCount());
		assertEquals(3.0, stats.getEvent("rows").averageSeconds(), 0.05);
		assertEquals(1, stats.otherTimeEvents()[0].buckets()[3]);
		long now = System.currentTimeMillis();
		// With a time given, the third argument is the count, so totalCount is 4.
		stats.recordCountEvent("bytes", now, 4);
		assertEquals(4, stats.getEvent("bytes").totalCount());
		// The dimensional event is stored under its three parts joined between || markers.
		stats.recordDimensionalEvent("region", "eu", "login", now);
		assertEquals(1, stats.getEvent("||region||eu||login||").totalCount());
	}

	@Test
	public void otherEventsAreFilteredByPatternAndSorted() {
		NSStats stats = new NSStats();
		long now = System.currentTimeMillis();
		for (String name : new String[] { "db.write", "db.read", "db.read", "web", "DB.read.slow" }) {
			stats.recordEvent(name, now);
		}
		// Patterns match case-insensitively with * as wildcard, so db.* keeps DB.read.slow;
		// db.read, recorded twice, sorts first by total count.
		assertArrayEquals(new Object[] { "db.read", "db.write", "DB.read.slow" }, names(stats.otherEvents(NSStatsAbstractLiveEvent.TotalCountComparator, "db.*")));
		// *READ needs the name to end in read, so DB.read.slow is left out; a null comparator is
		// accepted.
		assertArrayEquals(new Object[] { "db.read" }, names(stats.otherEvents(null, "*READ")));
		// Name order puts upper case first, so DB.read.slow precedes db.read.
		assertArrayEquals(new Object[] { "DB.read.slow", "db.read", "db.write", "web" }, names(stats.otherEvents(NSStatsAbstractLiveEvent.NameComparator)));
		// An empty pattern filters nothing: four distinct names, the two db.read records merged.
		assertEquals(4, stats.otherEvents(null, "").length);
	}

	@Test
	public void sizeEventsCollectIntoBuckets() {
		NSStats stats = new NSStats();
		for (int size : new int[] { 0, 3, 100 }) {
			stats.recordSizeEvent("payload", size);
		}
		NSSizeEvent event = stats.getSizeEvent("payload");
		assertSame(event, stats.sizeEvents()[0]);
		// Sizes 0, 3 and 100 land in buckets 0, 1 and 6; the event is the same instance sizeEvents
		// lists.
		assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 0, 1, 0 }, event.buckets());
		assertEquals(100, event.mostRecentSize());
		assertNull(stats.getSizeEvent("other"));
	}

	@Test
	public void resetCumulativesClearsLiveAndTimeEventsButNotSizeEvents() {
		NSStats stats = new NSStats();
		stats.recordEvent("job", System.currentTimeMillis() - 100);
		stats.recordSizeEvent("job", 5);
		// Reset zeroes cumulative figures and time buckets but keeps totalCount and leaves size
		// events alone.
		stats.resetCumulatives();
		NSStatsEvent job = stats.getEvent("job");
		assertEquals(0, job.cumulativeNumberOfEvents());
		assertEquals(0.0, job.cumulativeMaxSeconds());
		assertEquals(1, job.totalCount());
		assertArrayEquals(new int[8], stats.otherTimeEvents()[0].buckets());
		assertEquals(5, stats.getSizeEvent("job").mostRecentSize());
	}

	@Test
	public void recordingFaultsAreLoggedNotThrown() {
		NSStats stats = new NSStats();
		// an end before the start is logged and recorded as it is
		stats.recordEvent("skew", System.currentTimeMillis() + 10_000);
		assertTrue(stats.getEvent("skew").minSeconds() < -9);
		// a zero checkpoint records a zero duration
		assertEquals(0, stats.recordEvent("zero", 0));
		assertEquals(0.0, stats.getEvent("zero").maxSeconds());
		// Cache calls for a name never monitored are ignored and do not start monitoring it.
		stats.recordCacheLookup("unknown");
		stats.recordCacheMiss("unknown");
		assertFalse(stats.isMonitoringCache("unknown"));
		// A null name or a null collection is rejected at registration.
		assertThrows(IllegalArgumentException.class, () -> stats.monitorCache(null, new NSArray<>()));
		assertThrows(IllegalArgumentException.class, () -> stats.monitorCache("map", (Map<?, ?>) null));
	}

	@Test
	public void cacheMonitorsCountLookupsAndSortBySize() {
		NSStats shared = NSStats.sharedStats();
		NSStats stats = new NSStats();
		NSStats.setSharedStats(stats);
		try {
			NSMutableDictionary<String, String> dictionary = new NSMutableDictionary<>();
			dictionary.setObjectForKey("v", "k");
			List<String> list = new ArrayList<>(List.of("w", "x", "y"));
			stats.monitorCache("dictionary", dictionary);
			stats.monitorCache("array", new NSArray<>(new String[] { "a", "b", "c", "d" }));
			stats.monitorCache("map", new HashMap<>(Map.of(1, 1, 2, 2)));
			stats.monitorCache("list", list);
			// The list grows to five after registration, and the order follows current size,
			// largest first: list 5, array 4, map 2, dictionary 1.
			list.add("z");
			list.add("v");
			assertArrayEquals(new String[] { "list", "array", "map", "dictionary" },
					Arrays.stream(stats.cacheMonitors()).map(NSCacheMonitor::name).toArray());
			// Index 2 is map, by that order.
			NSCacheMonitor map = stats.cacheMonitors()[2];
			for (int i = 0; i < 4; i++) {
				stats.recordCacheLookup("map");
			}
			stats.recordCacheMiss("map");
			// With no requests yet the access percentage is 0.
			assertEquals(0f, map.currentCacheAccessPercentage());
			for (int i = 0; i < 8; i++) {
				stats.incrementRequestCount();
			}
			// Four lookups and one miss: 3 hits of 4 is 75%; 4 lookups over 8 requests is 50%, and
			// over a given 200 it is 2%.
			assertEquals(75f, map.currentCacheHitPercentage());
			assertEquals(50f, map.currentCacheAccessPercentage());
			assertEquals(2f, map.currentCacheAccessPercentage(200f));
			// list has had no lookups, so its hit rate is 0.
			assertEquals(0f, stats.cacheMonitors()[0].currentCacheHitPercentage());
			stats.unmonitorCache("map");
			assertFalse(stats.isMonitoringCache("map"));
			assertTrue(stats.isMonitoringCache("list"));
			assertEquals(3, stats.cacheMonitors().length);
		} finally {
			NSStats.setSharedStats(shared);
		}
	}

	@Test
	public void recentThrowablesKeepTheLastTenUnwrapped() {
		NSStats stats = new NSStats();
		for (int i = 0; i < 11; i++) {
			stats.recordException(new IllegalStateException("e" + i));
		}
		// Twelve exceptions: the last ten are e2 to e10 plus this one, stored as its target, while
		// the total still counts all twelve.
		stats.recordException(new InvocationTargetException(new ArithmeticException("target")));
		List<NSStats.NSThrowableEvent> recent = stats.recentThrowables();
		assertEquals(10, recent.size());
		assertEquals("e2", recent.get(0).throwable().getMessage());
		assertEquals("target", recent.get(9).throwable().getMessage());
		assertEquals(12, stats.totalExceptionCount());
	}
}
