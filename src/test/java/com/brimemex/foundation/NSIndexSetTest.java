/*
 * Exercises the index set types, which keep indexes as sorted, separate runs. It covers building
 * sets from ranges, int arrays and other sets, merging added ranges, and copying. It also covers
 * membership and neighbour queries, bulk reads into a buffer, indexes near Integer.MAX_VALUE, and
 * equality, hashing and printing. The helpers of and ranges build sets from location and length
 * pairs and render their stored runs as text, so most expectations compare run layouts.
 */
package com.brimemex.foundation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class NSIndexSetTest {

	private static final int MAX = Integer.MAX_VALUE;

	/** A mutable set from (location, length) pairs. */
	private static NSMutableIndexSet of(int... pairs) {
		NSMutableIndexSet set = new NSMutableIndexSet();
		// Steps two at a time, so pairs must come whole; a length of 0 adds nothing, as the pair
		// (7, 0) below relies on.
		for (int i = 0; i < pairs.length; i += 2) {
			set.addIndexesInRange(new NSRange(pairs[i], pairs[i + 1]));
		}
		return set;
	}

	/** The stored ranges, as in toString: "0-1 3-5 9". */
	private static String ranges(NSIndexSet set) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < set.rangeCount(); i++) {
			NSRange range = set.rangeAtIndex(i);
			text.append(i > 0 ? " " : "").append(range.location());
			// A run of one index prints alone, and longer runs print as first-last; location 3
			// with length 3 gives 3-5.
			text.append(range.length() > 1 ? "-" + (range.location() + range.length() - 1) : "");
		}
		return text.toString();
	}

	@Test
	void buildsFromRangeIndexListAndOtherSets() {
		NSMutableRange range = new NSMutableRange(2, 3);
		NSIndexSet fromRange = new NSIndexSet(range);
		// Widening the range afterwards must not widen the set, which keeps 2-4.
		range.setLength(9);
		assertEquals("2-4", ranges(fromRange));
		// Unsorted input with a duplicate 4 collapses into three runs holding six distinct
		// indexes.
		NSIndexSet fromList = new NSIndexSet(new int[] { 3, 4, 5, 9, 0, 1, 4 });
		assertEquals("0-1 3-5 9", ranges(fromList));
		assertEquals(6, fromList.count());
		assertEquals("0-1 3-5 9", ranges(new NSIndexSet(fromList)));
		// The anonymous subclass makes the copy start from a set of another class, which must give
		// the same runs.
		assertEquals("0-1 3-5 9", ranges(new NSIndexSet(new NSIndexSet(fromList) {})));
		assertEquals(0, new NSIndexSet(new int[0]).count());
		// Only runs 0 to 2 exist, so asking for run 3 throws.
		assertThrows(IllegalArgumentException.class, () -> fromList.rangeAtIndex(3));
	}

	@Test
	void addJoinsOverlappingAndTouchingRanges() {
		NSMutableIndexSet set = of(10, 5, 0, 2, 20, 1, 7, 0);
		assertEquals("0-1 10-14 20", ranges(set));
		assertEquals(12, set.indexGreaterThanIndex(11));
		// 5-6 is separated from 0-1 and 10-14 by gaps, so it stays its own run until 2-4 fills one
		// gap. 15-19 touches both 14 and 20, joining them into 10-20, which gives 7 + 11 = 18
		// indexes.
		set.addIndexesInRange(new NSRange(5, 2));
		assertEquals(13, set.indexGreaterThanIndex(12));
		set.addIndexesInRange(new NSRange(2, 3));
		set.addIndexesInRange(new NSRange(15, 5));
		assertEquals("0-6 10-20", ranges(set));
		assertEquals(18, set.count());
		// 3-12 bridges 0-6 and 10-20, and 5 is already present, so only 23 stays apart. 21-22 then
		// fills the last gap, leaving one run of 24.
		set.addIndexesInRange(new NSRange(3, 10));
		set.addIndexes(new NSIndexSet(new int[] { 5, 23 }));
		assertEquals("0-20 23", ranges(set));
		set.addIndexesInRange(new NSRange(21, 2));
		assertEquals(new NSIndexSet(new NSRange(0, 24)), set);
		assertEquals(24, set.count());
	}

	@Test
	void copiesKeepTheirIndexesWhenTheOriginalChanges() {
		NSMutableIndexSet set = of(1, 2, 5, 1);
		// Both clones are taken before the add, so they must keep 1-2 and 5 while the original
		// becomes 1-5.
		NSIndexSet frozen = set.immutableClone();
		NSMutableIndexSet clone = set.mutableClone();
		set.addIndexesInRange(new NSRange(3, 2));
		assertEquals("1-5", ranges(set));
		assertEquals("1-2 5", ranges(frozen));
		assertEquals("1-2 5", ranges(clone));
		// Equality holds both ways between the mutable and immutable classes, and cloning an
		// immutable set returns the same object.
		assertEquals(frozen, clone);
		assertEquals(clone, frozen);
		assertSame(frozen, frozen.clone());
	}

	@Test
	void answersMembershipAndCountQueries() {
		// The runs are 0-4, 10-14 and 20-24; the empty set answers -1 for its first and last
		// index.
		NSIndexSet set = of(0, 5, 10, 5, 20, 5).immutableClone();
		NSIndexSet empty = new NSIndexSet();
		assertEquals(0, set.firstIndex());
		assertEquals(24, set.lastIndex());
		assertEquals(-1, empty.firstIndex());
		assertEquals(-1, empty.lastIndex());
		assertTrue(set.containsIndex(24) && set.containsIndex(12));
		assertFalse(set.containsIndex(7) || set.containsIndex(25) || empty.containsIndex(0));
		assertTrue(new NSIndexSet(new NSRange(5, 3)).containsIndex(7));
		assertTrue(set.containsIndexesInRange(new NSRange(10, 5)));
		// A zero-length range does not count as contained.
		assertFalse(set.containsIndexesInRange(new NSRange(10, 6)) || set.containsIndexesInRange(new NSRange(3, 0)));
		// 1-2 and 11-14 lie inside the runs, and a null set counts as contained.
		assertTrue(set.containsIndexes(of(1, 2, 11, 4)) && set.containsIndexes(null));
		assertFalse(set.containsIndexes(of(4, 2)));
		assertFalse(set.containsIndexes(new NSIndexSet(new int[] { 3, 7 }) {}));
		assertTrue(set.intersectsIndexesInRange(new NSRange(6, 5)) && set.intersectsIndexesInRange(new NSRange(3, 1)));
		// 6-8 falls wholly in the gap between 0-4 and 10-14, so there is no intersection.
		assertFalse(set.intersectsIndexesInRange(new NSRange(6, 3)) || set.intersectsIndexesInRange(new NSRange(25, 5)));
		// 3-22 covers 3-4, 10-14 and 20-22, which is 2 + 5 + 3 = 10 indexes.
		assertEquals(10, set.countOfIndexesInRange(new NSRange(3, 20)));
		assertEquals(2, set.countOfIndexesInRange(new NSRange(11, 2)));
		assertEquals(0, set.countOfIndexesInRange(new NSRange(5, 5)));
	}

	@Test
	void findsNeighbouringIndexes() {
		NSIndexSet set = of(0, 5, 10, 5, 20, 5).immutableClone();
		// Neighbour searches jump over gaps, so the index above 4 is 10. An answer of -1 means
		// nothing exists on that side, including above MAX.
		assertEquals(10, set.indexGreaterThanIndex(4));
		assertEquals(0, set.indexGreaterThanIndex(-1));
		assertEquals(-1, set.indexGreaterThanIndex(24));
		assertEquals(-1, set.indexGreaterThanIndex(MAX));
		assertEquals(4, set.indexLessThanIndex(10));
		assertEquals(-1, set.indexLessThanIndex(0));
		assertEquals(24, set.indexLessThanIndex(30));
		assertEquals(10, set.indexGreaterThanOrEqualToIndex(7));
		assertEquals(12, set.indexGreaterThanOrEqualToIndex(12));
		assertEquals(-1, set.indexGreaterThanOrEqualToIndex(25));
		assertEquals(4, set.indexLessThanOrEqualToIndex(7));
		assertEquals(12, set.indexLessThanOrEqualToIndex(12));
		List<Integer> down = new ArrayList<>();
		// Walking down with indexLessThanIndex must visit every index once and cross each gap.
		for (int i = set.lastIndex(); i != -1; i = set.indexLessThanIndex(i)) {
			down.add(i);
		}
		assertEquals(List.of(24, 23, 22, 21, 20, 14, 13, 12, 11, 10, 4, 3, 2, 1, 0), down);
		// A single run, 5-9, checks the same searches inside the run and at its edges.
		NSIndexSet single = new NSIndexSet(new NSRange(5, 5));
		assertEquals(5, single.indexGreaterThanIndex(-1));
		assertEquals(-1, single.indexGreaterThanIndex(9));
		assertEquals(8, single.indexLessThanIndex(9));
		assertEquals(-1, single.indexLessThanIndex(5));
		assertEquals(7, single.indexGreaterThanOrEqualToIndex(7));
		assertEquals(9, single.indexLessThanOrEqualToIndex(20));
	}

	@Test
	void iteratesInAscendingOrderOnEveryThread() throws Exception {
		NSIndexSet set = new NSIndexSet(new int[] { 9, 3, 4, 0 });
		assertEquals(4, set.indexGreaterThanIndex(3));
		List<Integer> other = new ArrayList<>();
		// forEach runs on another thread and must still yield ascending order; join makes the list
		// complete before the check.
		Thread thread = new Thread(() -> set.forEach(other::add));
		thread.start();
		thread.join();
		assertEquals(List.of(0, 3, 4, 9), other);
		Iterator<Integer> iterator = new NSIndexSet().iterator();
		assertFalse(iterator.hasNext());
		assertThrows(NoSuchElementException.class, iterator::next);
	}

	@Test
	void getIndexesFillsTheBufferAndAdvancesTheCallersRange() {
		// The runs are 0-7 and 12-20.
		NSIndexSet set = of(0, 8, 12, 9).immutableClone();
		int[] buffer = new int[20];
		NSMutableRange range = new NSMutableRange(5, 10);
		// The range 5-14 holds 5-7 and 12-14, six indexes. The range then moves to start at its
		// old end with length 0, so a second call returns nothing.
		assertEquals(6, set.getIndexesMaxCountInIndexRange(buffer, 20, range));
		assertArrayEquals(new int[] { 5, 6, 7, 12, 13, 14 }, Arrays.copyOf(buffer, 6));
		assertEquals(new NSRange(15, 0), range);
		assertEquals(0, set.getIndexesMaxCountInIndexRange(buffer, 20, range));
		range = new NSMutableRange(0, 30);
		// A limit of 8 stops after 0-7, and the range moves to start at 8, keeping the 22 of its
		// 30 indexes left.
		assertEquals(8, set.getIndexesMaxCountInIndexRange(buffer, 8, range));
		assertEquals(new NSRange(8, 22), range);
		assertEquals(12, set.indexGreaterThanIndex(7));
		// A null range reads the whole set, 8 + 9 = 17 indexes, with 20 last at position 16.
		assertEquals(17, set.getIndexesMaxCountInIndexRange(buffer, 20, null));
		assertEquals(20, buffer[16]);
	}

	@Test
	void handlesIndexesUpToIntegerMaxValue() {
		// MAX-9 with length 10 ends exactly at MAX, and MAX-12 with length 3 touches that run, so
		// they form one run.
		NSMutableIndexSet set = of(MAX - 9, 10, 0, 2, MAX - 12, 3);
		assertEquals("0-1 " + (MAX - 12) + "-" + MAX, ranges(set));
		assertTrue(set.containsIndexesInRange(new NSRange(MAX - 5, 2)));
		assertEquals(-1, set.indexGreaterThanIndex(MAX));
		NSMutableRange range = new NSMutableRange(MAX - 9, 10);
		// Three of the ten indexes fill the buffer, so the range advances by 3 to MAX-6 and keeps
		// length 7.
		assertEquals(3, set.getIndexesMaxCountInIndexRange(new int[3], 3, range));
		assertEquals(new NSRange(MAX - 6, 7), range);
		// This range would fill the gap and join 0 through MAX, which is MAX + 1 indexes. The add
		// must throw and leave the 15 indexes (2 + 13) as they were.
		assertThrows(IllegalArgumentException.class, () -> set.addIndexesInRange(new NSRange(2, MAX - 14)));
		assertEquals(15, set.count());
	}

	@Test
	void equalSetsHashAlikeAndPrintTheirRanges() {
		// The runs are 0-16, 38-55 and 60, which is 17 + 18 + 1 = 36 indexes.
		NSIndexSet set = of(0, 17, 38, 18, 60, 1).immutableClone();
		NSIndexSet foreign = new NSIndexSet(set) {};
		assertEquals(set, new NSIndexSet(new NSMutableIndexSet(set)));
		assertEquals(set, foreign);
		// The hash must not depend on the order in which ranges were added.
		assertEquals(set.hashCode(), of(60, 1, 0, 17, 38, 18).hashCode());
		NSIndexSet sameEnds = new NSIndexSet(new int[] { 0, 1, 5 });
		// These sets share their first index, last index and count, and may hash alike, yet they
		// must not compare equal.
		assertEquals(sameEnds.hashCode(), new NSIndexSet(new int[] { 0, 4, 5 }).hashCode());
		assertNotEquals(sameEnds, new NSIndexSet(new int[] { 0, 4, 5 }));
		assertTrue(set.toString().endsWith("[number of indexes: 36 (in 3 ranges), indexes: (0-16 38-55 60)]"));
		assertTrue(new NSIndexSet().toString().endsWith("(no indexes)"));
	}
}
