package com.brimemex.foundation;

/**
 * An <code>NSIndexSet</code> whose indexes can be added to. Its ranges stay sorted and disjoint,
 * and ranges that overlap or touch are joined into one.
 *
 * @see NSIndexSet
 */
public class NSMutableIndexSet extends NSIndexSet {

	/**
	 * Creates an empty mutable index set.
	 */
	public NSMutableIndexSet() {
		super();
	}

	/**
	 * Creates a mutable index set containing the same indexes as {@code indexSet}.
	 */
	public NSMutableIndexSet(NSIndexSet indexSet) {
		super(indexSet);
	}

	/**
	 * Adds the indexes in {@code range}, joining it with every stored range it overlaps or touches.
	 * Stored ranges are replaced, never changed, because copies of this set share them.
	 */
	public void addIndexesInRange(NSRange range) {
		// An empty range adds nothing and leaves the set as it was.
		if (range.length() == 0) {
			return;
		}
		int rangeCount = GET_RANGE_COUNT(this);
		NSRange[] ranges = RANGES(this);
		// Ends are exclusive and held as long, because a range ending at Integer.MAX_VALUE has
		// its end at 2^31.
		long low = range.location();
		long end = low + range.length();
		// The first stored range that ends at or after location - 1 is the first one to join.
		int first = _indexOfRangeAfterOrContainingIndex(range.location() - 1);
		// -1 means no stored range reaches that far, so the new range goes after all of them.
		if (first == -1) {
			first = rangeCount;
		}
		int last = first;
		int removedCount = 0;
		// A stored range starting exactly at end touches the new one and is joined too: new [5,7)
		// and stored [7,9) give [5,9).
		for (; last < rangeCount && ranges[last].location() <= end; last++) {
			NSRange joined = ranges[last];
			low = Math.min(low, joined.location());
			end = Math.max(end, (long) joined.location() + joined.length());
			removedCount += joined.length();
		}
		// One joined range whose length equals the merged length already covers the new one:
		// stored [2,10) with new [3,5) gives removedCount 8 = 10 - 2.
		if (last - first == 1 && removedCount == end - low) {
			// The range lies inside one stored range: nothing changes.
			return;
		}
		// The merged length has to fit in an int.
		if (end - low > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("An index set cannot hold more than Integer.MAX_VALUE indexes");
		}
		NSRange merged = new NSRange((int) low, (int) (end - low));
		int newRangeCount = rangeCount - (last - first) + 1;
		// Each index is counted once: stored [2,5) and [7,9) hold 5; adding [4,8) merges them into
		// [2,9), so 5 - 5 + 7 = 7.
		int newIntegerCount = GET_INTEGER_COUNT(this) - removedCount + merged.length();
		// Cached positions point into the old ranges.
		_cacheOwner.set(null);
		_isEmpty = false;
		// A single range is kept in its own field, with the array dropped and its counts zeroed.
		if (newRangeCount == 1) {
			_hasSingleRange = true;
			_singleRange = merged;
			_ranges = null;
			_capacity = _rangeCount = _integerCount = 0;
		}
		else {
			// A new array: ranges before first and from last on are kept, and the joined ones
			// become merged.
			NSRange[] newRanges = new NSRange[newRangeCount];
			System.arraycopy(ranges, 0, newRanges, 0, first);
			newRanges[first] = merged;
			System.arraycopy(ranges, last, newRanges, first + 1, rangeCount - last);
			_ranges = newRanges;
			_capacity = _rangeCount = newRangeCount;
			_integerCount = newIntegerCount;
			_hasSingleRange = false;
			_singleRange = null;
		}
	}

	/**
	 * Adds every index of {@code indexSet}, range by range. A null argument adds nothing.
	 */
	public void addIndexes(NSIndexSet indexSet) {
		// Adding the set to itself would change nothing, since each range already lies inside a
		// stored one.
		if (indexSet != null && indexSet != this) {
			int rangeCount = indexSet.rangeCount();
			for (int i = 0; i < rangeCount; i++) {
				addIndexesInRange(indexSet.rangeAtIndex(i));
			}
		}
	}

	/**
	 * A mutable set is copied, so later changes to either do not reach the other.
	 */
	@Override
	public NSIndexSet immutableClone() {
		// A copy, since an immutable clone must not follow later changes.
		return new NSIndexSet(this);
	}
}
