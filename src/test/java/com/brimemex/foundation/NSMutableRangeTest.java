/*
 * Checks that a mutable range refuses negative values and ends past Integer.MAX_VALUE and stays
 * unchanged when it refuses. It also checks that union and intersection give the expected spans.
 */
package com.brimemex.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NSMutableRangeTest {

	private static final int MAX = Integer.MAX_VALUE;

	@Test
	void settersRefuseNegativeValuesAndEndsPastMaxValue() {
		NSMutableRange range = new NSMutableRange(3, 10);
		range.setLocation(MAX - 9);
		// MAX-9 with length 10 ends exactly at MAX, so one more in either location or length would
		// pass it.
		assertThrows(IllegalArgumentException.class, () -> range.setLocation(MAX - 8));
		assertThrows(IllegalArgumentException.class, () -> range.setLength(11));
		assertThrows(IllegalArgumentException.class, () -> range.setLocation(-1));
		assertThrows(IllegalArgumentException.class, () -> range.setLength(-1));
		assertThrows(IllegalArgumentException.class, () -> new NSMutableRange(MAX - 8, 10));
		// The refused setters left the range as it was.
		assertEquals(new NSRange(MAX - 9, 10), range);
	}

	@Test
	void unionSpansBothRangesAndTheGap() {
		NSMutableRange range = new NSMutableRange(10, 5);
		range.unionRange(new NSRange(2, 3));
		range.unionRange(null);
		assertEquals(new NSRange(2, 13), range);
		// The union spans both ranges and the gap between them: 2 through MAX is MAX - 1 indexes.
		range.unionRange(new NSRange(MAX - 9, 10));
		assertEquals(new NSRange(2, MAX - 1), range);
		NSMutableRange fromZero = new NSMutableRange(0, 1);
		// 0 through MAX would be MAX + 1 indexes, too many for an int length, so the union throws
		// and leaves the range unchanged.
		assertThrows(IllegalArgumentException.class, () -> fromZero.unionRange(new NSRange(MAX - 9, 10)));
		assertEquals(new NSRange(0, 1), fromZero);
	}

	@Test
	void intersectKeepsTheOverlapOrResetsToEmpty() {
		NSMutableRange range = new NSMutableRange(2, 10);
		range.intersectRange(new NSRange(8, 10));
		range.intersectRange(null);
		assertEquals(new NSRange(8, 4), range);
		range.intersectRange(new NSRange(0, 10));
		assertEquals(new NSRange(8, 2), range);
		range.intersectRange(new NSRange(10, 5));
		// 10-14 only touches 8-9 without overlapping, so the result is empty and resets to
		// location 0.
		assertEquals(new NSRange(0, 0), range);
		NSMutableRange toMax = new NSMutableRange(MAX - 20, 21);
		toMax.intersectRange(new NSRange(MAX - 5, 3));
		assertEquals(new NSRange(MAX - 5, 3), toMax);
	}
}
