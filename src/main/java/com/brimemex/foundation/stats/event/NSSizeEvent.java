/*
 * Records sizes in a 20-slot ring buffer indexed by the running count and in eight counters whose
 * ranges double from the minimum bucket size; the methods that touch these arrays synchronize on
 * the instance.
 */
package com.brimemex.foundation.stats.event;

public final class NSSizeEvent {
	private static final ThreadLocal<Integer[]> RecentSizes = new ThreadLocal<>();

	private static final int MovingAverageSampleSize = 20;

	private static final int HistogramBucketCount = 8;

	private final String _name;

	private final int[] _recentSizes;

	private final int[] _buckets;

	private final int _minimumBucketSize;

	private long _totalCount;

	/**
	 * Gives the bit length of value/smallestBucket minus one, kept within 0..bucketCount-1: with
	 * smallestBucket 100, 850 becomes 8, which halves four times to 0, giving index 3. A zero
	 * smallestBucket throws ArithmeticException.
	 */
	protected static int computeBucketIndex(long value, long smallestBucket, int bucketCount) {
		value /= smallestBucket;

		int bucketIndex = 0;
		while (value > 0) {
			bucketIndex++;

			if (bucketIndex >= bucketCount) {
				bucketIndex = bucketCount;
				break;
			}

			// divide by 2
			value >>>= 1;
		}
		return Math.max(0, bucketIndex - 1);
	}

	public NSSizeEvent(String name, int minimumBucketSize) {
		_name = name;
		_minimumBucketSize = minimumBucketSize;
		_recentSizes = new int[MovingAverageSampleSize];
		_buckets = new int[HistogramBucketCount];
	}

	public String name() {
		return _name;
	}

	public synchronized void add(int size) {
		int index = (int) (_totalCount % MovingAverageSampleSize);
		int adjustedSize = Math.max(1, size);
		_recentSizes[index] = adjustedSize;

		int bucketIndex = computeBucketIndex(adjustedSize, _minimumBucketSize, HistogramBucketCount);
		_buckets[bucketIndex]++;
		_totalCount++;
	}

	public synchronized Integer[] recentSizes() {
		int offset = (int) (_totalCount % _recentSizes.length);
		// Clamping to at least 8 keeps offset - index non-negative for the eight reads below,
		// which walk downward from slot offset-1.
		if (offset < HistogramBucketCount) {
			offset = HistogramBucketCount;
		}

		offset--;

		// Returns a per-thread array that the next call on the same thread overwrites.
		Integer[] recentSizes = RecentSizes.get();
		if (recentSizes == null) {
			recentSizes = new Integer[HistogramBucketCount];
			RecentSizes.set(recentSizes);
		}

		for (int index = 0; index < HistogramBucketCount; index++) {
			int currentSize = _recentSizes[offset - index];
			recentSizes[index] = currentSize;
		}

		return recentSizes;
	}

	public synchronized int[] buckets() {
		return _buckets;
	}

	public synchronized int mostRecentSize() {
		if (_totalCount > 0) {
			int index = (int) ((_totalCount - 1) % MovingAverageSampleSize);
			return _recentSizes[index];
		}
		return 0;
	}

	public synchronized int movingAverage() {
		long sum = 0;
		// Slots not yet written hold 0 but still count in the divisor of 20, so five adds of 10
		// give 50 / 20 = 2.
		for (int i = 0; i < MovingAverageSampleSize; i++) {
			sum += _recentSizes[i];
		}
		return (int) (sum / MovingAverageSampleSize);
	}
}
