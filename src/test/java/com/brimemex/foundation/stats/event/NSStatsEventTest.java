/*
 * Tests the event classes: live events with a sliding window and cumulatives, bucketed time and
 * size events, NSHistogram percentiles, dictionary forms of archived and published events, and
 * NSStatEventContainer equality. The first test installs its own shared NSStats holding four
 * requests, because the live event's eventCountPercentage is measured against that count. It
 * restores the old instance in finally.
 */
package com.brimemex.foundation.stats.event;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.stats.NSStats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class NSStatsEventTest {

	@Test
	public void liveEventAsDictionaryAndRawData() {
		NSStats shared = NSStats.sharedStats();
		NSStats stats = new NSStats();
		NSStats.setSharedStats(stats);
		try {
			for (int i = 0; i < 4; i++) {
				stats.incrementRequestCount();
			}
			// A window of five slots; the third argument is false in every use here.
			NSStatsLiveOtherEvent event = new NSStatsLiveOtherEvent(" login: ", 5, false);
			// add takes a start and an end, so these durations are 100 and 300 ms.
			event.add(0, 100);
			event.add(0, 300);
			NSDictionary<String, ?> dictionary = event.asDictionary();
			assertEquals(new HashSet<>(NSStatsEvent.Keys), dictionary.keySet());
			assertEquals(" login: ", dictionary.get("name"));
			assertEquals(2L, dictionary.get("totalCount"));
			// 2 events over 4 requests is 50%; the mean of 0.1 and 0.3 s is 0.2.
			assertEquals(50.0, dictionary.get("eventCountPercentage"));
			assertEquals(0.2, dictionary.get("averageSeconds"));
			String rawData = event.getRawData();
			assertTrue(rawData.endsWith("\n"));
			// Tab-separated fields, the name stripped of its spaces and colon: count, percentage,
			// min, average and max seconds, the comma-joined window values, then further figures
			// ending in a count.
			assertArrayEquals(new String[] { "login", "2", "50.0", "0.1", "0.2", "0.3", "0.0,0.0,0.0,0.3,0.1", "0.4", "0.1", "0.2", "0.3", "2" },
					rawData.trim().split("\t"));
		} finally {
			NSStats.setSharedStats(shared);
		}
	}

	@Test
	public void liveEventWindowAndCumulatives() {
		NSStatsLiveOtherEvent event = new NSStatsLiveOtherEvent("e", 5, false);
		for (long time : new long[] { 10, 20, 30, 40, 50, 60 }) {
			event.add(0, time);
		}
		// the window holds the last five, the cumulatives all six
		assertEquals(20, event.minMillis());
		assertEquals(60, event.maxMillis());
		// Window 20 to 60: average 40 ms; cumulatives over all six: min 10 ms, average 210 / 6 =
		// 35 ms.
		assertEquals(40.0, event.averageMillis());
		assertEquals(0.01, event.cumulativeMinSeconds());
		assertEquals(0.035, event.cumulativeAverageSeconds(), 1e-12);
		// one slot, four counts
		event.add(0, 100, 4);
		assertEquals(10, event.totalCount());
		assertEquals(30, event.minMillis());
		// The count rises by four but 100 ms enters the sum once, (210 + 100) / 10 = 31 ms; the
		// window drops 20, leaving 30 as min.
		assertEquals(0.031, event.cumulativeAverageSeconds(), 1e-12);
		// Reset clears the cumulatives and the percentile histogram, which then reads 0, but keeps
		// totalCount.
		event.resetcumulatives();
		assertEquals(0, event.cumulativeNumberOfEvents());
		assertEquals(0.0, event.cumulativeMinSeconds());
		assertEquals(10, event.totalCount());
		assertEquals(0, event.percentileHistogram().getPercentile(.5));
		// after a reset as after construction, the first duration is both min and max
		event.add(10, 5);
		// Start 10 and end 5 give -5 ms.
		assertEquals(-0.005, event.cumulativeMaxSeconds());
		assertEquals(-0.005, event.cumulativeMinSeconds());
	}

	@Test
	public void timeEventBucketsDoubleAndOverflowIntoTheLast() {
		// Four buckets doubling from 0.5: bounds 0.5, 1, 2 and 4.
		NSTimeEvent event = new NSTimeEvent("t", 4, 0.5f);
		for (float time : new float[] { 0.5f, 0.6f, 4f, 100f }) {
			event.add(time);
		}
		// A value equal to a bound counts in that bound's bucket: 0.5 goes first, 0.6 second, and
		// 4 and 100 both go to the last, which also takes anything beyond it.
		assertArrayEquals(new int[] { 1, 1, 0, 2 }, event.buckets());
		assertArrayEquals(new String[] { "< 0.5", "< 1.0", "< 2.0", "< 4.0" }, event.bucketNames());
		event.resetcumulatives();
		assertArrayEquals(new int[4], event.buckets());
	}

	@Test
	public void sizeEventBucketsAndRecentSizes() {
		// Base 100 doubling: up to 100 is index 0, 200 is 1, 400 is 2, and a huge size is capped
		// at count - 1 = 7.
		assertArrayEquals(new int[] { 0, 0, 1, 2, 7 }, new int[] { NSSizeEvent.computeBucketIndex(50, 100, 8), NSSizeEvent.computeBucketIndex(100, 100, 8),
				NSSizeEvent.computeBucketIndex(200, 100, 8), NSSizeEvent.computeBucketIndex(400, 100, 8), NSSizeEvent.computeBucketIndex(1 << 20, 100, 8) });
		NSSizeEvent event = new NSSizeEvent("s", 100);
		for (int i = 1; i <= 10; i++) {
			event.add(i * 100);
		}
		// Eight recent sizes are kept, newest first, so 100 and 200 are gone.
		assertArrayEquals(new Integer[] { 1000, 900, 800, 700, 600, 500, 400, 300 }, event.recentSizes());
		assertEquals(275, event.movingAverage());
		assertEquals(1000, event.mostRecentSize());
	}

	@Test
	public void histogramPercentilesAddAndSubtract() {
		NSHistogram histogram = new NSHistogram();
		NSHistogram other = new NSHistogram();
		for (int i = 1; i <= 100; i++) {
			histogram.recordSample(i);
			other.recordSample(i);
		}
		Map<String, Double> percentiles = histogram.addPercentilesToMap(new HashMap<>());
		// Percentiles interpolate at rank p * (n - 1): for 1 to 100 the median rank 49.5 falls
		// between 50 and 51, giving 50.5; the 90th, rank 89.1, gives 90.1.
		assertEquals(50.5, percentiles.get("50th"));
		assertEquals(90.1, percentiles.get("90th"));
		assertEquals(99.01, percentiles.get("99th"));
		histogram.addHistogram(other);
		// Adding doubles every count; key "5" holds one value, key "90" holds 90 to 99, ten per
		// histogram, so 20.
		assertEquals(2L, histogram.getSamples().get("5"));
		assertEquals(20L, histogram.getSamples().get("90"));
		histogram.subtractHistogram(other);
		assertEquals(1L, histogram.getSamples().get("5"));
		// Subtracting restores the counts and the percentiles.
		assertEquals(90.1, histogram.getPercentile(.9));
	}

	@Test
	public void histogramEdges() {
		NSHistogram histogram = new NSHistogram();
		assertEquals(0, histogram.getPercentile(.5));
		histogram.recordSample(5);
		histogram.recordSample(55);
		// the last rank is the max, also when it sits alone in a higher bucket
		assertEquals(30.0, histogram.getPercentile(.5));
		assertEquals(54.95, histogram.getPercentile(.999));
		histogram.recordSample(200_000_000);
		histogram.recordSample(-3);
		// Samples of 100000000 and above share one key; a negative sample counts under 0.
		assertEquals(1L, histogram.getSamples().get(">= 100000000"));
		assertEquals(1L, histogram.getSamples().get("0"));
	}

	@Test
	public void archivedAndPublishedEventsAsDictionaries() {
		NSStatsArchivedEvent archived = new NSStatsArchivedEvent();
		archived.setName("a");
		archived.setTotalCount(7);
		archived.setMaxSeconds(1.5);
		NSDictionary<String, ?> dictionary = archived.asDictionary();
		assertEquals("a", dictionary.get("name"));
		assertEquals(7L, dictionary.get("totalCount"));
		assertEquals(1.5, dictionary.get("maxSeconds"));
		// Only set fields appear, so recentSeconds is absent, while the published event below
		// lists all of NSStatsEvent.Keys even when unset.
		assertFalse(dictionary.containsKey("recentSeconds"));
		NSPublishedStatsEvent published = new NSPublishedCacheStatsEvent();
		published.setName("p");
		published.setRecentSeconds(new Double[] { 0.1 });
		published.setCumulativeNumberOfEvents(3);
		dictionary = published.asDictionary();
		assertEquals(NSStatsEvent.Keys.size(), dictionary.size());
		assertEquals(3L, dictionary.get("cumulativeNumberOfEvents"));
		assertEquals("Instance", published.eventType());
	}

	@Test
	public void containersAreEqualByApplicationInstanceAndBuild() {
		NSStatEventContainer a = new NSStatEventContainer();
		NSStatEventContainer b = new NSStatEventContainer();
		assertEquals("unset", a.applicationName());
		// Two fresh containers are equal.
		assertEquals(a, b);
		a.setApplicationName("app");
		a.setInstance("2");
		a.setBuildName("b1");
		a.setTopic("x");
		// Equality uses application, instance and build; b never gets the topic x, yet the two
		// compare equal once those three match.
		assertNotEquals(a, b);
		b.setApplicationName("app");
		b.setInstance("2");
		b.setBuildName("b1");
		assertEquals(a, b);
		// same hash code, other names or another type
		NSStatEventContainer c = new NSStatEventContainer();
		c.setApplicationName("app2");
		c.setInstance("");
		c.setBuildName("b1");
		// c joins to the same text app2b1 as a but differs field by field, so it is unequal; a
		// String is unequal as well.
		assertNotEquals(a, c);
		assertNotEquals(a, "app2b1");
		// instanceId parses the instance text; a null instance throws NumberFormatException.
		assertEquals(2, a.instanceId());
		b.setInstance(null);
		assertThrows(NumberFormatException.class, b::instanceId);
	}
}
