package com.brimemex.foundation;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <span class="ja"> <code>NSIndexSet</code> は非負整数のインデックス集合を保持するイミュータブルオブジェクトです。</span>
 * <span class="en"> <code>NSIndexSet</code> is an immutable object that holds a set of non-negative integer indexes.</span>
 * <p>
 * <span class="ja"> <code>NSIndexSet</code> は多くのメソッドに対して <code>NSRange</code> を使うように、大きな集合の要素を扱うために最適化されています。</span>
 * <span class="en"> <code>NSIndexSet</code> storing sets of numbers in ranges using <code>NSRange</code> for many methods to manipulate large sets of indexes efficiently.</span>
 * 
 * @see NSMutableIndexSet
 */
public class NSIndexSet implements Iterable<Integer> {

	/**
	 * <span class="ja"> インデックスを含まない場合は <code>TRUE</code> に設定されます。</span>
	 * <span class="en"> Set to <code>TRUE</code> if the set contains no indexes.</span>
	 */
	protected boolean _isEmpty;

	/**
	 * <span class="ja"> 範囲が <code>_singleRange</code> に保持されている場合は <code>TRUE</code> に設定されます。</span>
	 * <span class="en"> Set to <code>TRUE</code> if the indexes are held in <code>_singleRange</code> rather than <code>_ranges</code>.</span>
	 */
	protected boolean _hasSingleRange;

	/**
	 * <span class="ja"> 範囲が 1 つしか無い場合に使用される範囲です。</span>
	 * <span class="en"> The range used when there is only one range.</span>
	 */
	protected NSRange _singleRange;

	/**
	 * <span class="ja"> マルチレンジを使う場合に使用されます。</span>
	 * <span class="en"> Used for multi-range.</span>
	 */
	protected int _capacity;

	/**
	 * <span class="ja"> マルチレンジを使う場合に使用されます。</span>
	 * <span class="en"> Used for multi-range.</span>
	 */
	protected int _rangeCount;

	/**
	 * <span class="ja"> マルチレンジを使う場合に使用されます。</span>
	 * <span class="en"> Used for multi-range.</span>
	 */
	protected int _integerCount;

	/**
	 * <span class="ja"> <code>_cacheOwner</code> のスレッドが使う検索キャッシュです。</span>
	 * <span class="en"> Lookup cache used by the thread in <code>_cacheOwner</code>.</span>
	 */
	protected int _cachedIndexValue;

	/**
	 * <span class="ja"> <code>_cacheOwner</code> のスレッドが使う検索キャッシュです。</span>
	 * <span class="en"> Lookup cache used by the thread in <code>_cacheOwner</code>.</span>
	 */
	protected int _cachedRangeIndex;

	/**
	 * <span class="ja"> <code>_cacheOwner</code> のスレッドが使う検索キャッシュです。</span>
	 * <span class="en"> Lookup cache used by the thread in <code>_cacheOwner</code>.</span>
	 */
	protected int _cachedRangeOffset;

	/**
	 * <span class="ja"> 検索キャッシュを所有するスレッドです。</span>
	 * <span class="en"> The thread that owns the lookup cache.</span>
	 */
	protected AtomicReference<Thread> _cacheOwner;

	/**
	 * <span class="ja"> マルチレンジを使う場合に使用されます。</span>
	 * <span class="en"> Used for multi-range.</span>
	 */
	protected NSRange _ranges[];

	/**
	 * A set in single-range mode reports capacity 1 whatever _capacity holds.
	 */
	protected static final int GET_CAPACITY(NSIndexSet anIndexSet) {
		return (anIndexSet._hasSingleRange ? 1 : anIndexSet._capacity);
	}

	/**
	 * _isEmpty is checked first because an empty set is in single-range mode with no stored range,
	 * so the other fields mean nothing then.
	 */
	protected static final int GET_RANGE_COUNT(NSIndexSet anIndexSet) {
		return (anIndexSet._isEmpty ? 0 : (anIndexSet._hasSingleRange ? 1 : anIndexSet._rangeCount));
	}

	protected static final int GET_INTEGER_COUNT(NSIndexSet anIndexSet) {
		return (anIndexSet._isEmpty ? 0 : (anIndexSet._hasSingleRange ? anIndexSet._singleRange.length() :
				anIndexSet._integerCount));
	}

	/**
	 * In single-range mode this builds a new one-element array on each call. For an empty set that
	 * element is null, so callers bound their loops by GET_RANGE_COUNT, not by the array length.
	 */
	protected static final NSRange[] RANGES(NSIndexSet anIndexSet) {
		return (anIndexSet._hasSingleRange ? new NSRange[] { anIndexSet._singleRange } : anIndexSet._ranges);
	}

	/**
	 * An empty set is represented as single-range mode with _isEmpty set. The lookup cache starts
	 * with no owning thread.
	 */
	protected void _init() {
		_isEmpty = true;
		_hasSingleRange = true;
		_cacheOwner = new AtomicReference<Thread>();
	}

	/**
	 * <span class="ja"> 空の <code>NSIndexSet</code> を生成します。</span>
	 * <span class="en"> Creates an empty index set.</span>
	 */
	public NSIndexSet() {
		// A zero-length range leaves the set empty, because the range constructor stores only
		// ranges with length > 0.
		this(new NSRange(0, 0));
	}

	/**
	 * <span class="ja"> 1 つのインデックスを含む <code>NSIndexSet</code> を生成します。</span>
	 * <span class="en"> Creates an <code>NSIndexSet</code> containing the single index {@code value}.</span>
	 * 
	 * @param value
	 *            <span class="ja"> 非負整数のインデックス</span>
	 *            <span class="en"> A non-negative integer index.</span>
	 */
	public NSIndexSet(int value) {
		this(new NSRange(value, 1));
	}

	/**
	 * <span class="ja"> 指定された範囲のインデックス集合から <code>NSIndexSet</code> を生成します。</span>
	 * <span class="en"> Creates an <code>NSIndexSet</code> for indexes in the range {@code range}.</span>
	 * 
	 * @param range
	 *            <span class="ja"> 範囲内のインデックス集合</span>
	 *            <span class="en"> A range that contains the indexes.</span>
	 * @see com.brimemex.foundation.NSRange
	 */
	public NSIndexSet(NSRange range) {
		_init();
		if (range.length() > 0) {
			_isEmpty = false;
			// An instance of exactly NSRange is stored as given. Any subclass, such as
			// NSMutableRange, is rebuilt as a plain NSRange, so later changes to the caller's
			// object do not reach this set.
			if (range.getClass() == NSRange.class) {
				_singleRange = range;
			}
			else {
				_singleRange = new NSRange(range);
			}
		}
	}

	/**
	 * <span class="ja"> 指定された <code>NSIndexSet</code> の内容をこのインデックス集合に設定します。</span>
	 * <span class="en"> Sets the content of this index set to the content of {@code indexSet}.</span>
	 * 
	 * @param indexSet
	 *            <span class="ja"> 基となる <code>NSIndexSet</code>。</span>
	 *            <span class="en"> An <code>NSIndexSet</code> value.</span>
	 */
	protected void _setContentToContentFromIndexSet(NSIndexSet indexSet) {
		// A null argument leaves the current content unchanged.
		if (indexSet != null) {
			Class<?> indexSetClass = indexSet.getClass();
			// Only the two known classes are read through their fields. Any other subclass is
			// copied through addIndexes into a temporary NSMutableIndexSet, and the recursive call
			// then takes this branch.
			if (indexSetClass == NSIndexSet.class || indexSetClass == NSMutableIndexSet.class) {
				// The set is reset to empty first, so the early return for an empty source leaves
				// this set empty.
				_isEmpty = true;
				_hasSingleRange = true;
				if (indexSet._isEmpty) {
					return;
				}
				if (!indexSet._hasSingleRange) {
					int rangeCount;

					_isEmpty = false;
					rangeCount = GET_RANGE_COUNT(indexSet);
					_hasSingleRange = false;
					// Capacity is trimmed to exactly the number of ranges copied.
					_capacity = _rangeCount = rangeCount;
					_integerCount = 0;
					// Cached positions point into the old range array, so the cache owner is
					// released before that array is replaced.
					_cacheOwner.set(null);
					_ranges = new NSRange[rangeCount];
					// Only the array is new; the NSRange elements are shared with the source.
					System.arraycopy(RANGES(indexSet), 0, _ranges, 0, rangeCount);
					for (NSRange aRange : _ranges) {
						_integerCount += aRange.length();
					}
				}
				else {
					// The source's range is shared. _ranges is not touched, because it is ignored
					// while _hasSingleRange is set.
					_singleRange = indexSet._singleRange;
					_isEmpty = false;
				}
			}
			else {
				NSMutableIndexSet temporaryIndexSet = new NSMutableIndexSet();
				temporaryIndexSet.addIndexes(indexSet);
				_setContentToContentFromIndexSet(temporaryIndexSet);
			}
		}
	}

	/**
	 * <span class="ja"> 基となる <code>NSIndexSet</code> と同じインデックスを持つインデックス集合を生成します。</span>
	 * <span class="en"> Creates an index set containing the same indexes as {@code indexSet}.</span>
	 * 
	 * @param indexSet
	 *            <span class="ja"> 基となる <code>NSIndexSet</code>。</span>
	 *            <span class="en"> An <code>NSIndexSet</code> value.</span>
	 */
	public NSIndexSet(NSIndexSet indexSet) {
		_init();
		_setContentToContentFromIndexSet(indexSet);
	}

	/**
	 * Groups consecutive runs in input order. For example, {3,4,5,9} gives (3,3) and (9,1).
	 * Unsorted or repeated input gives extra, possibly overlapping runs; {3,3} gives (3,1) twice.
	 * The initial (0,0) lets a leading index 0 start a run. An empty array gives no ranges.
	 */
	protected static NSArray<NSRange> _NSGroupIndexesIntoSimpleRanges(int[] indexList) {
		NSMutableArray<NSRange> ranges = new NSMutableArray<NSRange>();
		int currentRange_location = 0;
		int currentRange_length = 0;

		for (int i = 0; i < indexList.length; i++) {
			int currentIndex = indexList[i];
			if (currentRange_location + currentRange_length == currentIndex) {
				currentRange_length++;
			}
			else {
				if (currentRange_length > 0) {
					ranges.addObject(new NSRange(currentRange_location, currentRange_length));
				}
				currentRange_location = currentIndex;
				currentRange_length = 1;
			}
		}
		if (currentRange_length > 0) {
			ranges.addObject(new NSRange(currentRange_location, currentRange_length));
		}
		return ranges;
	}

	/**
	 * <span class="ja"> {@code indexList}（非負整数値の集合）からインデックス集合を作成します。</span>
	 * <span class="en"> Creates an <code>NSIndexSet</code> from a set of non-negative integers.</span>
	 */
	public NSIndexSet(int[] indexList) {
		// Runs may repeat or be out of order, so they go through
		// NSMutableIndexSet.addIndexesInRange before the content is copied.
		NSArray<NSRange> ranges = _NSGroupIndexesIntoSimpleRanges(indexList);
		NSMutableIndexSet indexSet = new NSMutableIndexSet();
		for (NSRange value : ranges) {
			indexSet.addIndexesInRange(value);
		}
		// This constructor does not delegate to another, so it must call _init itself before
		// copying.
		_init();
		_setContentToContentFromIndexSet(indexSet);
	}

	/**
	 * <span class="ja"> {@link #immutableClone()} の結果を返します。</span>
	 * <span class="en"> Returns the result of {@link #immutableClone()}.</span>
	 */
	@Override
	public Object clone() {
		return immutableClone();
	}

	/**
	 * <span class="ja"> 内容を変更できない <code>NSIndexSet</code> を返します。<code>NSIndexSet</code> クラスの場合、このインデックス集合自身が返されます。</span>
	 * <span class="en"> Returns an immutable version of the receiver. For the <code>NSIndexSet</code> class,
	 * this returns the receiver itself.</span>
	 * 
	 * @return <span class="ja"> <code>NSIndexSet</code></span>
	 *         <span class="en"> An <code>NSIndexSet</code>.</span>
	 */
	public NSIndexSet immutableClone() {
		// Sharing is fine here because this class exposes no way to change its content.
		return this;
	}

	/**
	 * <span class="ja"> 内容を変更可能な <code>NSIndexSet</code> のコピーを生成します。</span>
	 * <span class="en"> Returns a mutable copy of the receiver.</span>
	 * 
	 * @return <span class="ja"> <code>NSMutableIndexSet</code></span>
	 *         <span class="en"> A <code>NSMutableIndexSet</code>.</span>
	 */
	public NSMutableIndexSet mutableClone() {
		return new NSMutableIndexSet(this);
	}

	/**
	 * Binary search over the ranges in ascending order. It returns the position of the range
	 * containing value, or -1. With (0-4),(10-14),(20-24): value 12 returns 1; value 7 narrows to
	 * min 1, which does not contain 7, so it returns -1.
	 */
	protected int _indexOfRangeContainingIndex(int value) {
		NSRange[] ranges;
		int min, max, mid, count = GET_RANGE_COUNT(this);

		if (count > 0) {
			ranges = RANGES(this);
			min = 0;
			max = count - 1;
			while (min < max) {
				mid = (max + min) / 2;
				NSRange range = ranges[mid];
				if (range.location() > value) {
					// max = mid rather than mid - 1 keeps the candidate inside the search window.
					// The loop ends with min == max, and that single candidate is tested below.
					max = mid;
				}
				else if (range.location() + range.length() - 1 < value) {
					min = mid + 1;
				}
				else {
					return mid;
				}
			}
			NSRange range = ranges[min];
			if (range.location() <= value && range.location() + range.length() - 1 >= value) {
				return min;
			}
		}
		return -1;
	}

	/**
	 * Same search, but a miss returns the last range that ends below value. With (0-4),(10-14):
	 * value 7 ends at min 1, which starts at 10 > 7, so it returns 0. A value below the first
	 * range gives -1.
	 */
	protected int _indexOfRangeBeforeOrContainingIndex(int value) {
		NSRange[] ranges;
		int min, max, mid, count = GET_RANGE_COUNT(this);

		if (count > 0) {
			ranges = RANGES(this);
			min = 0;
			max = count - 1;
			while (min < max) {
				mid = (max + min) / 2;
				NSRange range = ranges[mid];
				if (range.location() > value) {
					max = mid;
				}
				else if (range.location() + range.length() - 1 < value) {
					min = mid + 1;
				}
				else {
					return mid;
				}
			}
			NSRange range = ranges[min];
			if (range.location() <= value) {
				return min;
			}
			else if (min > 0) {
				return min - 1;
			}
		}
		return -1;
	}

	/**
	 * Same search, but a miss returns the first range that starts above value. With
	 * (0-4),(10-14),(20-24): value 7 returns 1, value 16 returns 2, and value 30 returns -1.
	 */
	protected int _indexOfRangeAfterOrContainingIndex(int value) {
		NSRange[] ranges;
		int min, max, mid, count = GET_RANGE_COUNT(this);

		if (count > 0) {
			ranges = RANGES(this);
			min = 0;
			max = count - 1;
			while (min < max) {
				mid = (max + min) / 2;
				NSRange range = ranges[mid];
				if (range.location() > value) {
					max = mid;
				}
				else if (range.location() + range.length() - 1 < value) {
					min = mid + 1;
				}
				else {
					return mid;
				}
			}
			NSRange range = ranges[min];
			if (range.location() + range.length() - 1 >= value) {
				return min;
			}
			else if (min < count - 1) {
				return min + 1;
			}
		}
		return -1;
	}

	/**
	 * <span class="ja"> インデックス集合のハッシュコードを生成します。</span>
	 * <span class="en"> Returns a hash code for this <code>NSIndexSet</code>.</span>
	 * 
	 * @return <span class="ja"> ハッシュ値</span>
	 *         <span class="en"> An integer hash value.</span>
	 */
	@Override
	public int hashCode() {
		// Only the count and the two end indexes are used, so equal sets hash equally. For (0-16
		// 38-55) the hash is 35 + 0 + 55 = 90.
		int hash = GET_INTEGER_COUNT(this);

		if (hash > 0) {
			hash += firstIndex() + lastIndex();
		}
		return hash;
	}

	/**
	 * <span class="ja"> 指定されたインデックスの集合と等しいかどうかを返します。</span>
	 * <span class="en"> Returns a Boolean indicating if this set of indexes is equal to the provided {@code indexSet}.</span>
	 * 
	 * @param indexSet
	 *            <span class="ja"> 比較するインデックス。</span>
	 *            <span class="en"> An index set for comparison.</span>
	 * @return <span class="ja"> 指定されたインデックス集合と同じインデックスを含む場合に <code>TRUE</code>。そうでない場合は <code>FALSE</code> を返します。</span>
	 *         <span class="en"> Value indicating if the receiver contains the same indexes as {@code indexSet}.</span>
	 */
	protected boolean isEqualToIndexSet(NSIndexSet indexSet) {
		if (indexSet != this) {
			if (indexSet == null) {
				return false;
			}
			Class<?> objectClass = this.getClass();
			Class<?> indexSetClass = indexSet.getClass();

			// For the two known classes, both sets are compared range by range, after checking the
			// range counts and index counts.
			if ((objectClass == NSIndexSet.class || objectClass == NSMutableIndexSet.class)
					&& (indexSetClass == NSIndexSet.class || indexSetClass == NSMutableIndexSet.class)) {
				int count = GET_RANGE_COUNT(this);
				if (count != GET_RANGE_COUNT(indexSet) || GET_INTEGER_COUNT(this) != GET_INTEGER_COUNT(indexSet)) {
					return false;
				}
				NSRange[] ranges = RANGES(this);
				NSRange[] compareRanges = RANGES(indexSet);
				for (int i = 0; i < count; i++) {
					NSRange range = ranges[i];
					NSRange compareRange = compareRanges[i];
					if (!range.equals(compareRange)) {
						return false;
					}
				}
			}
			else {
				// Otherwise both sets are walked in step through the public API, comparing one
				// index at a time.
				int count, i, idx, compareIndex;

				count = count();
				if (count != indexSet.count()) {
					return false;
				}
				if (count > 0) {
					idx = firstIndex();
					compareIndex = indexSet.firstIndex();
					for (i = 0; i < count; i++) {
						if (idx != compareIndex) {
							return false;
						}
						idx = indexGreaterThanIndex(idx);
						compareIndex = indexSet.indexGreaterThanIndex(compareIndex);
					}
				}
			}
		}
		return true;
	}

	/**
	 * <span class="ja"> このインデックス集合が {@code another} と等しいかどうかを返します。</span>
	 * <span class="en"> Returns a Boolean indicating if this index set is equal to {@code another}.</span>
	 * 
	 * @param another
	 *            <span class="ja"> 比較するオブジェクト。</span>
	 *            <span class="en"> An object for comparison.</span>
	 * @return <span class="ja"> 指定されたオブジェクトがインデックス集合であり、同じ値をもつ場合に <code>TRUE</code>。そうでない場合は <code>FALSE</code>。</span>
	 *         <span class="en"> Value indicating if the {@code another} is an index set and the same value.</span>
	 */
	@Override
	public boolean equals(Object another) {
		if (another == this) {
			return true;
		}
		// Any index set is compared by content, so equality is symmetric across subclasses.
		if (another instanceof NSIndexSet) {
			return isEqualToIndexSet((NSIndexSet) another);
		}
		return false;
	}

	/**
	 * <span class="ja"> 集合に含まれるインデックスの総数を返します。</span>
	 * <span class="en"> Returns the total number of indexes contained in the set.</span>
	 * 
	 * @return <span class="ja"> インデックス集合の総数</span>
	 *         <span class="en"> The count of indexes.</span>
	 */
	public int count() {
		return GET_INTEGER_COUNT(this);
	}

	/**
	 * <span class="ja"> 集合の最小インデックスを返します。</span>
	 * <span class="en"> Returns the index at the lower bound of the set.</span>
	 * 
	 * @return <span class="ja"> インデックス。空集合の場合は -1 を返します。</span>
	 *         <span class="en"> The index at the lower bound of the set, or -1 if the set is empty.</span>
	 */
	public int firstIndex() {
		return (GET_RANGE_COUNT(this) != 0) ? (RANGES(this)[0].location()) : -1;
	}

	/**
	 * <span class="ja"> 集合の最大インデックスを返します。</span>
	 * <span class="en"> Returns the index at the upper bound of the set.</span>
	 * 
	 * @return <span class="ja"> インデックス。空集合の場合は -1 を返します。</span>
	 *         <span class="en"> The index at the upper bound of the set, or -1 if the set is empty.</span>
	 */
	public int lastIndex() {
		if (GET_RANGE_COUNT(this) != 0) {
			// The last index is location + length - 1. For example, range (38,18) ends at 55.
			NSRange range = RANGES(this)[GET_RANGE_COUNT(this) - 1];
			return range.location() + range.length() - 1;
		}
		else {
			return -1;
		}
	}

	/**
	 * Shared lookup. followingOrPreceding true searches upward and false downward. equalAllowed
	 * lets value itself match. Single-range sets are answered by arithmetic alone. Multi-range
	 * sets use a cache that only the thread held in _cacheOwner reads or writes. A thread claims
	 * the cache with compareAndSet from null and keeps it until a walk runs off either end; any
	 * other thread falls back to binary search.
	 */
	protected int _indexClosestToIndexEqualAllowedFollowing(int value, boolean equalAllowed, boolean followingOrPreceding) {
		if (_isEmpty) {
			return -1;
		}

		Thread currentThread = null;
		if (_hasSingleRange) {
			NSRange range = _singleRange;
			int maxRangeIndex = range.location() + range.length() - 1;

			if (followingOrPreceding) {
				if (equalAllowed) {
					if (range.location() >= value) {
						return range.location();
					}
					else if (maxRangeIndex >= value) {
						return value;
					}
				}
				else {
					if (range.location() > value) {
						return range.location();
					}
					else if (maxRangeIndex > value) {
						// maxRangeIndex > value guarantees value + 1 is still inside the range.
						return value + 1;
					}
				}
			}
			else {
				if (equalAllowed) {
					if (maxRangeIndex <= value) {
						return maxRangeIndex;
					}
					else if (range.location() <= value) {
						return value;
					}
				}
				else {
					if (maxRangeIndex < value) {
						return maxRangeIndex;
					}
					else if (range.location() < value) {
						return value - 1;
					}
				}
			}
		}
		else if (!_hasSingleRange) {
			currentThread = Thread.currentThread();
			// Fast path: step from the cached position of this thread
			if (_cacheOwner.get() == currentThread && _cachedIndexValue == value) {
				if (!equalAllowed) {
					NSRange[] ranges = RANGES(this);

					if (followingOrPreceding) {
						NSRange range = ranges[_cachedRangeIndex];
						if (range.length() - 1 > _cachedRangeOffset) {
							value = ++_cachedIndexValue;
							_cachedRangeOffset++;
						}
						else {
							int count = GET_RANGE_COUNT(this);
							// At the end of a range the walk moves to the start of the next range.
							if (_cachedRangeIndex + 1 < count) {
								_cachedRangeIndex++;
								range = ranges[_cachedRangeIndex];
								_cachedRangeOffset = 0;
								value = _cachedIndexValue = range.location();
							}
							else {
								// Past the last index, ownership is released so another thread can
								// claim the cache.
								_cacheOwner.set(null);
								value = -1;
							}
						}
					}
					else {
						if (_cachedRangeOffset > 0) {
							value = --_cachedIndexValue;
							_cachedRangeOffset--;
						}
						else if (_cachedRangeIndex > 0) {
							_cachedRangeIndex--;
							NSRange range = ranges[_cachedRangeIndex];
							_cachedRangeOffset = range.length() - 1;
							value = _cachedIndexValue = range.location() + _cachedRangeOffset;
						}
						else {
							_cacheOwner.set(null);
							value = -1;
						}
					}
				}
				return value;
			}
		}

		if (followingOrPreceding) {
			if (!equalAllowed) {
				// Nothing lies above Integer.MAX_VALUE, and value + 1 would overflow.
				if (value == Integer.MAX_VALUE) {
					return -1;
				}
				value++;
			}

			NSRange[] ranges = RANGES(this);
			// value may fall in a gap between ranges and is then moved to the next range's start.
			// With (0-4),(10-14), indexGreaterThanIndex(4) searches for 5 and returns 10.
			int rangeIndex = _indexOfRangeAfterOrContainingIndex(value);
			if (rangeIndex != -1) {
				NSRange range = ranges[rangeIndex];
				if (value < range.location()) {
					value = range.location();
				}

				// The found position is recorded only if this thread already owns the cache or can
				// claim it from null.
				if (_cacheOwner.get() == currentThread || _cacheOwner.compareAndSet(null, currentThread)) {
					_cachedRangeIndex = rangeIndex;
					_cachedRangeOffset = value - range.location();
					_cachedIndexValue = value;
				}
				return value;
			}
		}
		else {
			if (!equalAllowed) {
				// Indexes are non-negative, so nothing lies below 0.
				if (value == 0) {
					return -1;
				}
				value--;
			}

			NSRange[] ranges = RANGES(this);
			int rangeIndex = _indexOfRangeBeforeOrContainingIndex(value);
			if (rangeIndex != -1) {
				NSRange range = ranges[rangeIndex];
				int maxRangeIndex = range.location() + range.length() - 1;
				// A value in a gap moves down to the previous range's end. With (0-4),(10-14),
				// indexLessThanIndex(10) searches for 9 and returns 4.
				if (value > maxRangeIndex) {
					value = maxRangeIndex;
				}

				Thread current = Thread.currentThread();
				if (_cacheOwner.get() == current || _cacheOwner.compareAndSet(null, current)) {
					_cachedRangeIndex = rangeIndex;
					_cachedRangeOffset = value - range.location();
					_cachedIndexValue = value;
				}
				return value;
			}
		}

		return -1;
	}

	/**
	 * <span class="ja"> 指定した {@code value} より大きい値のうち一番小さいインデックスを返します。</span>
	 * <span class="en"> Returns the lowest index that is greater than {@code value}.</span>
	 * 
	 * @param value
	 *            <span class="ja"> インデックス。</span>
	 *            <span class="en"> An index.</span>
	 * @return <span class="ja"> {@code value} 直後のインデックス。無い場合は -1 を返します。</span>
	 *         <span class="en"> The lowest index after {@code value}, or -1 if none.</span>
	 */
	public int indexGreaterThanIndex(int value) {
		return _indexClosestToIndexEqualAllowedFollowing(value, false, true);
	}

	/**
	 * <span class="ja"> {@code value} より小さい値のうち最大のインデックスを返します。</span>
	 * <span class="en"> Returns the highest index that is lower than {@code value}.</span>
	 * 
	 * @param value
	 *            <span class="ja"> 参照するインデックス。</span>
	 *            <span class="en"> An index.</span>
	 * @return <span class="ja"> {@code value} 以前の最大値インデックス。見つからない場合は -1。</span>
	 *         <span class="en"> The highest index before {@code value}, or -1 if none.</span>
	 */
	public int indexLessThanIndex(int value) {
		return _indexClosestToIndexEqualAllowedFollowing(value, false, false);
	}

	/**
	 * <span class="ja"> 指定したインデックス {@code value} 以上の最小値のインデックスを返します。</span>
	 * <span class="en"> Returns the lowest index that is greater than or equal to {@code value}.</span>
	 * 
	 * @param value
	 *            <span class="ja"> 参照するインデックス値。</span>
	 *            <span class="en"> An index value.</span>
	 * @return <span class="ja"> {@code value} に等しいか、直後の最小インデックス。見つからない場合は -1。</span>
	 *         <span class="en"> The lowest index that is {@code value} or next, or -1 if none.</span>
	 */
	public int indexGreaterThanOrEqualToIndex(int value) {
		return _indexClosestToIndexEqualAllowedFollowing(value, true, true);
	}

	/**
	 * <span class="ja"> 指定したインデックス {@code value} 以下の最大値のインデックスを返します。</span>
	 * <span class="en"> Returns the highest index that is less than or equal to {@code value}.</span>
	 * 
	 * @param value
	 *            <span class="ja"> 参照するインデックス値。</span>
	 *            <span class="en"> An index value.</span>
	 * @return <span class="ja"> {@code value} に等しいか、直前の最大インデックス。見つからない場合は -1。</span>
	 *         <span class="en"> The highest index that is {@code value} or before, or -1 if none.</span>
	 */
	public int indexLessThanOrEqualToIndex(int value) {
		return _indexClosestToIndexEqualAllowedFollowing(value, true, false);
	}

	/**
	 * <span class="ja"> {@code indexBuffer} に指定したインデックスの範囲内にあるインデックスを昇順に入れます。</span>
	 * <span class="en"> Puts up to bufferSize indexes within the range into {@code indexBuffer} in ascending order and returns the number of indexes.</span>
	 * 
	 * @param indexBuffer
	 *            <span class="ja"> 並び替えられたインデックス集合。</span>
	 *            <span class="en"> An array of sorted indexes found within the index set.</span>
	 * @param bufferSize
	 *            <span class="ja"> {@code indexBuffer} に入れられるインデックスの最大数。</span>
	 *            <span class="en"> The maximum number of indexes that can be stored in {@code indexBuffer}.</span>
	 * @param range
	 *            <span class="ja"> 検索するインデックス範囲。<code>null</code> の場合は集合全体を対象とします。</span>
	 *            <span class="en"> The index range to search, or <code>null</code> to search the whole set.</span>
	 * @return <span class="ja"> {@code indexBuffer} に入れることが出来たインデックスの数。
	 *         {@code range.location} は、最後に入れたインデックスの次の場所に進められ、
	 *         {@code range.length} はその分だけ短くなります。</span>
	 *         <span class="en"> The number of indexes added to {@code indexBuffer}.
	 *         {@code range.location} is advanced past the last index added,
	 *         and {@code range.length} is reduced accordingly.</span>
	 */

	public int getIndexesMaxCountInIndexRange(int[] indexBuffer, int bufferSize, NSMutableRange range) {
		// With a null range the bounds are the set's ends. For an empty set both are -1, the range
		// lookup returns -1, and 0 is returned.
		int minIndex, maxIndex;
		int rangeIndex = -1;
		if (range != null) {
			if (range.length() == 0) {
				return 0;
			}
			minIndex = range.location();
			maxIndex = range.location() + range.length() - 1;
		}
		else {
			minIndex = firstIndex();
			maxIndex = lastIndex();
		}

		if (maxIndex < minIndex) {
			return 0;
		}

		// When minIndex matches this thread's cached index, the cached range position replaces the
		// binary search.
		if (!_hasSingleRange && _cacheOwner.get() == Thread.currentThread() && _cachedIndexValue == minIndex) {
			rangeIndex = _cachedRangeIndex;
		}

		if (rangeIndex == -1) {
			rangeIndex = _indexOfRangeAfterOrContainingIndex(minIndex);
		}

		if (rangeIndex == -1) {
			return 0;
		}

		int rangeCount = GET_RANGE_COUNT(this);
		NSRange ranges[] = RANGES(this);
		int counter = 0, idx = minIndex;
		int offset = 0;
		// Filling stops when the buffer count reaches bufferSize, when maxIndex is passed, or when
		// the ranges run out. indexBuffer must hold at least bufferSize entries.
		while (rangeIndex < rangeCount && idx <= maxIndex && counter < bufferSize) {
			NSRange currentRange = ranges[rangeIndex];
			// Only the first range can start at or before minIndex; filling begins at minIndex's
			// offset inside it.
			if (currentRange.location() <= minIndex) {
				idx = minIndex;
				offset = minIndex - currentRange.location();
			}
			else {
				idx = currentRange.location();
			}
			for (; idx <= maxIndex && counter < bufferSize && offset < currentRange.length(); idx++, offset++) {
				indexBuffer[counter++] = idx;
			}

			if (offset >= currentRange.length()) {
				rangeIndex++;
				offset = 0;
			}
		}

		if (counter > 0) {
			// The caller's range is advanced just past the last index written. For range (5,10) on
			// (0-7 12-20), the indexes 5,6,7,12,13,14 are written, delta = 14 - 5 + 1 = 10, and
			// the range becomes (15,0). The length shrinks first, so the moved location is not
			// checked against the old length.
			int delta = indexBuffer[counter - 1] - minIndex + 1;
			if (range != null) {
				range.setLength(range.length() - delta);
				range.setLocation(range.location() + delta);
			}
		}

		if (counter > 0 && !_hasSingleRange && rangeIndex < rangeCount) {
			NSRange currentRange = ranges[rangeIndex];
			int lastIndex = indexBuffer[counter - 1];
			offset = lastIndex - currentRange.location();
			if (offset >= 0 && offset < currentRange.length()) {
				Thread currentThread = Thread.currentThread();
				if (_cacheOwner.get() == currentThread || _cacheOwner.compareAndSet(null, currentThread)) {
					_cachedRangeIndex = rangeIndex;
					_cachedRangeOffset = offset;
					_cachedIndexValue = lastIndex;
				}
			}
		}
		return counter;
	}

	/**
	 * <span class="ja"> 指定されたインデックス範囲に含まれるインデックスの数を返します。</span>
	 * <span class="en"> Returns the number of indexes in the specified index range.</span>
	 * 
	 * @param range
	 *            <span class="ja"> インデックス範囲。</span>
	 *            <span class="en"> An index range.</span>
	 * @return <span class="ja"> {@code range} 範囲内に含まれるインデックスの数。</span>
	 *         <span class="en"> The number of indexes of the set contained in the range.</span>
	 */
	public int countOfIndexesInRange(NSRange range) {
		int numberOfIndexes = 0;

		if (_isEmpty || range.length() <= 0) {
			return numberOfIndexes;
		}
		else {
			// This finds the first stored range that ends at or after the start of the query.
			int idx = _indexOfRangeAfterOrContainingIndex(range.location());
			if (idx == -1) {
				return numberOfIndexes;
			}
			else {
				NSRange ranges[] = RANGES(this);
				int rangeCount = GET_RANGE_COUNT(this);
				int maxRangeIndex = range.location() + range.length() - 1;
				NSRange testRange = ranges[idx];

				// A stored range that starts before the query is counted only from range.location.
				// If it also reaches the query's end, the whole query length is the answer; for
				// example, (0-9) with query (3,4) gives 4.
				if (testRange.location() < range.location()) {
					if (testRange.location() + testRange.length() - 1 >= maxRangeIndex) {
						return range.length();
					}
					numberOfIndexes = testRange.location() + testRange.length() - range.location();
					idx++; // skip the range already counted
				}

				for (; idx < rangeCount; idx++) {
					testRange = ranges[idx];
					// A stored range that runs past the query end is counted up to maxRangeIndex,
					// and the loop stops. With (0-9),(20-29) and query (5,20), the count is 5 + 5
					// = 10.
					if (testRange.location() + testRange.length() - 1 > maxRangeIndex) {
						if (testRange.location() <= maxRangeIndex) {
							numberOfIndexes += maxRangeIndex + 1 - testRange.location();
						}
						break;
					}
					else {
						numberOfIndexes += testRange.length();
					}
				}
			}
		}
		return numberOfIndexes;
	}

	/**
	 * <span class="ja"> 連続している範囲の数を返します。</span>
	 * <span class="en"> Returns the number of ranges in an index set.</span>
	 * 
	 * @return <span class="ja"> 範囲の数</span>
	 *         <span class="en"> The number of ranges in an index set.</span>
	 */
	public int rangeCount() {
		return GET_RANGE_COUNT(this);
	}

	/**
	 * <span class="ja"> {@code rangeIndex} （連番）の範囲を返します。</span>
	 * <span class="en"> Returns the range at index.</span>
	 * 
	 * @param rangeIndex
	 *            <span class="ja"> 返したい範囲の連番。</span>
	 *            <span class="en"> The zero-based index of the desired range.</span>
	 * @return <span class="ja"> 範囲</span>
	 *         <span class="en"> The returned range.</span>
	 * @see com.brimemex.foundation.NSRange
	 */
	public NSRange rangeAtIndex(int rangeIndex) {
		int count;
		if (rangeIndex >= (count = GET_RANGE_COUNT(this)) || rangeIndex < 0) {
			throw new IllegalArgumentException("Index " + rangeIndex + " out of bounds [0..." + count + "]");
		}
		return RANGES(this)[rangeIndex];
	}

	/**
	 * <span class="ja"> インデックスが含まれているかどうかを返します。</span>
	 * <span class="en"> Returns a Boolean indicating whether an index is in the set.</span>
	 * 
	 * @param value
	 *            <span class="ja"> 調べるインデックス</span>
	 *            <span class="en"> The index.</span>
	 * @return <span class="ja"> インデックスが含まれる場合は <code>TRUE</code>。そうでない場合は <code>FALSE</code>。</span>
	 *         <span class="en"> True if the index is in the index set, otherwise false.</span>
	 */
	public boolean containsIndex(int value) {
		if (_isEmpty) {
			return false;
		}

		if (_hasSingleRange) {
			NSRange range = _singleRange;
			if (range.location() <= value && range.location() + range.length() - 1 >= value) {
				return true;
			}
			return false;
		}

		// The cache fields are read only by the owning thread. The cached range is tested before
		// falling back to binary search.
		if (_cacheOwner.get() == Thread.currentThread()) {
			if (_cachedIndexValue == value) {
				return true;
			}

			NSRange range = RANGES(this)[_cachedRangeIndex];
			if (range.location() <= value && range.location() + range.length() - 1 >= value) {
				return true;
			}
		}

		if (_indexOfRangeContainingIndex(value) != -1) {
			return true;
		}

		return false;
	}

	/**
	 * <span class="ja"> 指定された範囲のインデックスが全て集合内にあるかどうかを返します。</span>
	 * <span class="en"> Returns a Boolean indicating whether all indexes of a range are in the set.</span>
	 * 
	 * @param range
	 *            <span class="ja"> インデックス範囲</span>
	 *            <span class="en"> The index range.</span>
	 * @return <span class="ja"> {@code range} が集合内にある場合に <code>TRUE</code>。そうでない場合は <code>FALSE</code>。</span>
	 *         <span class="en"> True if {@code range} is in the set, otherwise false.</span>
	 */
	public boolean containsIndexesInRange(NSRange range) {
		int rangeIndex;
		NSRange testRange;

		// The whole query must lie inside one stored range. The last indexes are compared, since
		// an end past Integer.MAX_VALUE overflows: stored (10,10) contains query (12,8) because
		// 19 >= 19. An empty query gives false.
		if (range.length() > 0) {
			rangeIndex = _indexOfRangeContainingIndex(range.location());
			if (rangeIndex != -1) {
				testRange = RANGES(this)[rangeIndex];
				if (testRange.location() + testRange.length() - 1 >= range.location() + range.length() - 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <span class="ja"> 指定された集合の全てのインデックスがこの集合に含まれるかどうかを示す値を返します。</span>
	 * <span class="en"> Returns a Boolean value that indicates whether all indexes of a given index set are also present in the receiver.</span>
	 * 
	 * @param indexSet
	 *            <span class="ja"> チェックしたいインデックス集合。</span>
	 *            <span class="en"> The index set that you want to check.</span>
	 * @return <span class="ja"> 指定された集合の全てのインデックスがこの集合に含まれる場合に <code>TRUE</code>。そうでない場合は<code>FALSE</code>。</span>
	 *         <span class="en"> True if all indexes of indexSet are also present in the receiver, otherwise false.</span>
	 */
	public boolean containsIndexes(NSIndexSet indexSet) {
		// A null argument, or this set itself, counts as contained.
		if (indexSet != null && indexSet != this) {
			int i, rangeCount;
			Class<?> indexSetClass = indexSet.getClass();

			if (indexSetClass == NSIndexSet.class || indexSetClass == NSMutableIndexSet.class) {
				rangeCount = indexSet.rangeCount();
				for (i = 0; i < rangeCount; i++) {
					if (!containsIndexesInRange(indexSet.rangeAtIndex(i))) {
						return false;
					}
				}
			}
			else {
				for (int idx = indexSet.firstIndex(); idx != -1;) {
					if (!containsIndex(idx)) {
						return false;
					}

					idx = indexSet.indexGreaterThanIndex(idx);
				}
			}
		}
		return true;
	}

	/**
	 * <span class="ja"> {@code range} の範囲にあるインデックスが、このインデックス集合とどこかで（1 つ以上）重なるかどうかを決定します。</span>
	 * <span class="en"> Returns a Boolean indicating whether any indexes in the range {@code range} are in the set.</span>
	 * 
	 * @param range
	 *            <span class="ja"> インデックス範囲</span>
	 *            <span class="en"> The index range.</span>
	 * @return <span class="ja"> このインデックス集合が {@code range} 内にインデックスを含む場合は <code>TRUE</code>。そうでない場合は <code>FALSE</code>。</span>
	 *         <span class="en"> True if the set contains at least one index in {@code range}.</span>
	 */
	public boolean intersectsIndexesInRange(NSRange range) {
		int rangeIndex;
		NSRange testRange;

		// Two checks are needed: a range at or before the query start that reaches into the query,
		// and a range after the start that begins before the query end. With (0-4),(10-14), query
		// (6,3) fails both. An empty query gives false.
		if (range.length() > 0) {
			rangeIndex = _indexOfRangeBeforeOrContainingIndex(range.location());
			if (rangeIndex != -1) {
				testRange = RANGES(this)[rangeIndex];
				if (testRange.location() + testRange.length() - 1 >= range.location()) {
					return true;
				}
			}

			rangeIndex = _indexOfRangeAfterOrContainingIndex(range.location());
			if (rangeIndex != -1) {
				testRange = RANGES(this)[rangeIndex];
				if (range.location() + range.length() - 1 >= testRange.location()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <span class="ja"> インデックスを反復処理するための <code>Iterator</code></span>
	 * <span class="en"> An <code>Iterator</code> for iterating through the indexes.</span>
	 * 
	 * @return <span class="ja"> <code>Iterator</code></span>
	 *         <span class="en"> The <code>Iterator</code>.</span>
	 */
	@Override
	public Iterator<Integer> iterator() {
		return new _NSIndexSetEnumerator();
	}

	/**
	 * _index holds the next index to return, or -1 when the walk is done. Each step calls
	 * indexGreaterThanIndex, so on multi-range sets the walk uses the per-thread cache.
	 */
	protected class _NSIndexSetEnumerator implements Iterator<Integer> {
		private int _index;

		// iterator returns each integer
		public _NSIndexSetEnumerator() {
			_index = firstIndex();
		}

		@Override
		public boolean hasNext() {
			if (_index != -1) {
				return true;
			}
			return false;
		}

		@Override
		public Integer next() {
			int idx = _index;
			if (idx != -1) {
				_index = indexGreaterThanIndex(idx);
				return idx;
			}
			throw new NoSuchElementException("no more items in index set");
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("You can't remove from an immutable NSIndexSet.");
		}
	}

	/**
	 * <span class="ja"> 文字列表現を返します。</span>
	 * <span class="en"> Returns a string representation of the object.</span>
	 * 
	 * @return <span class="ja"> オブジェクトの文字列表現 例：<code>com.brimemex.foundation.NSIndexSet@1c1320[number of indexes: 35 (in 2 ranges), indexes: (0-16 38-55)]</code></span>
	 *         <span class="en"> A string representation of the object. For example, <code>com.brimemex.foundation.NSIndexSet@1c1320[number of indexes: 35 (in 2 ranges), indexes: (0-16 38-55)]</code></span>
	 */
	@Override
	public String toString() {
		StringBuffer string = new StringBuffer(128);
		string.append(super.toString());

		int integerCount = GET_INTEGER_COUNT(this);
		if (integerCount != 0) {
			int count = GET_RANGE_COUNT(this);
			NSRange ranges[] = RANGES(this);

			string.append("[number of indexes: " + integerCount + " (in " + count + " ranges), indexes: (");

			for (int i = 0; i < count; i++) {
				if (i > 0) {
					string.append(" ");
				}
				NSRange range = ranges[i];
				string.append(range.location());
				// Single-index ranges print as "5"; longer ranges print as "5-7".
				if (range.length() > 1) {
					string.append("-");
					string.append(range.location() + range.length() - 1);
				}
			}
			string.append(")]");
		}
		else {
			string.append("(no indexes)");
		}

		return string.toString();
	}
}
