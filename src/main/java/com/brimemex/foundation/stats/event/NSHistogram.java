package com.brimemex.foundation.stats.event;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A histogram for gathering statistics on request processing times. A
 * histogram consists of an array that contains several values that
 * represent a distribution of data for a type of event. Each value in
 * the array is a count of the number of measured events that fall
 * within a range of values. For example you can tally a count of the
 * number of events that take less than 10 ms, 10-100 ms, 100-1000
 * ms, etc. Histograms can by analyzed to determine the average and
 * median of a data set. In addition, histograms can be used to
 * estimate percentile points in the data set. You can add counts for
 * one histogram to that of another.
 * 
 */
public final class NSHistogram implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Default number of magnitudes. <span style="font-family: times;">i.e.</span>the
	 * number of different of values 10^1 -> 10^i this histogram can
	 * track. Defaults to {@value} to allow histogram to capture events 0-100M.
	 */
	public static final int DEFAULT_MAGNITUDES = 8;

	/**
	 * Upper bound on the magnitudes any histogram may use, since the static breaks array holds
	 * exactly this many entries.
	 */
	public static final int MAX_MAGNITUDES = 8;

	/**
	 * Each magnitude covers ten slots, so with 8 magnitudes the array has 8 * 10 + 1 = 81 entries;
	 * the extra one is the overflow bucket.
	 */
	protected static final int MAGNITUDE_BUCKETS = 10;

	/**
	 * Interpolation fractions at or below this value are treated as zero
	 * when computing percentiles.
	 */
	protected static final double EPSILON = .001d;

	/** Number of orders of magnitudes this histogram can track. */
	private final int magnitudeCount;

	/**
	 * Long array to count number of occurrences of events in different
	 * ranges.
	 */
	private final long histogram[];

	/** Maximum sample value observed in the sample. */
	private long max;

	/** Number of samples contained in the histogram. */
	private long count;

	/**
	 * The maximum values for each of the magnitudes tracked by this
	 * histogram. By default
	 * {@link com.brimemex.foundation.stats.event.NSHistogram#DEFAULT_MAGNITUDES}
	 * magnitudes are supported with breaks at 10, 100, 1000 up to 100M.
	 */
	private static final int breaks[] = new int[MAX_MAGNITUDES];

	static {
		// Fills breaks with 10, 100, ... 10^8; b stays within int range because the loop stops
		// after eight multiplications.
		for (int i = 0, b = 10; i < breaks.length; i++, b *= 10) {
			breaks[i] = b;
		}
	}

	/** Starting value of each magnitude. */
	static final int[] startValues = { 1, 10, 100, 1_000, 10_000, 100_000, 1_000_000, 10_000_000 };

	/** Map from {@link #histogram} index --> value. */
	static int[] bucketValues = new int[startValues.length * MAGNITUDE_BUCKETS + 1];
	static {
		// bucketValues maps every index to the lower value of that slot: index 1..10 -> 1..10,
		// 11..20 -> 10..100, and so on.
		bucketValues[0] = 0;
		for (int z = 0, i = 1; z < startValues.length; z++) {
			for (int y = 1; y < 11; y++) {
				bucketValues[i] = startValues[z] * y;
				i++;
			}
		}
	}

	static final double[] defaultPercentilePoints = { .25, .5, .9, .95, .99, .999 };

	public static final String[] defaultPercentileNames = { "25th", "50th", "90th", "95th", "99th", "99.9th" };

	/**
	 * Initialize a new histogram for a set number of orders of magnitude.
	 * 
	 * @param magnitudes
	 *            The number of magnitudes (10,100,1000,etc).
	 */
	public NSHistogram(int magnitudes) {
		// A value above MAX_MAGNITUDES would make indexForSample and valueForIndex read past the
		// end of breaks.
		magnitudeCount = magnitudes;
		histogram = new long[magnitudeCount * MAGNITUDE_BUCKETS + 1];
	}

	/**
	 * Create a default histogram capturing counts from 0-100M.
	 */
	public NSHistogram() {
		this(DEFAULT_MAGNITUDES);
	}

	/**
	 * Determine the appropriate histogram bucket given the number of msecs
	 * observed during an event.
	 * 
	 * @param sample
	 *            The number of msecs observed by the event.
	 * 
	 * @return the index in the {@link #histogram} that counts the number
	 *         of similar events.
	 */
	private final int indexForSample(long sample) {
		// Samples below 10 index straight into slots 0-9, and negative samples are clamped into
		// slot 0.
		if (sample < 10) {
			if (sample < 0)
				return 0;

			return (int) sample;
		}

		// The overflow bucket is the default when the sample is not below any break within the
		// tracked magnitudes.
		int result = histogram.length - 1;
		for (int i = 1; i < magnitudeCount; i++) {
			if (sample < breaks[i]) {
				// Example: 250 is below breaks[2] = 1000, so the index is 2 * 10 + 250 / 100 = 22.
				// The quotient is always 1-9, which is why the slots divisible by 10 stay empty.
				result = (i * MAGNITUDE_BUCKETS) + ((int) sample / breaks[i - 1]);
				break;
			}
		}

		if (result >= histogram.length) {
			// Only a result past the end is clamped, which keeps every index in the range of the
			// array.
			result = Math.min(Math.max(0, result), histogram.length - 1);
		}

		return result;
	}

	/**
	 * Determine if the {@link #histogram} index is a valid bucket.
	 * Entries at index 0 and the last index are used; other indices
	 * divisible by 10 are not.
	 * 
	 * @param index
	 *            The index to check if valid.
	 * 
	 * @return <code>true</code> if the index is used in the histogram.
	 */
	private final boolean isIndexUsed(int index) {
		// Slot i*10 would map to the same value as slot i*10-1+1 of the previous magnitude, and
		// indexForSample never fills it.
		if ((index != 0) && (index != histogram.length - 1) && ((index % MAGNITUDE_BUCKETS) == 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Determine the value for a given {@link #histogram} index.
	 * 
	 * @param index
	 *            The index of {@link #histogram} to compute the value
	 *            for.
	 * 
	 * @return The value of the bucket.
	 */
	private final int valueForIndex(int index) {
		// Last index = ten times the value of the first bucket of the previous magnitude
		if (index == histogram.length - 1) {
			// Example with 81 slots: index 80 looks back to index 71, which holds 7 * 10^6, and
			// the result is 7 * 10^7.
			return valueForIndex(index - MAGNITUDE_BUCKETS + 1) * 10;
		}

		// e.g. index 16 => 6 * 10^1
		int magnitude = index / MAGNITUDE_BUCKETS;
		// Magnitude 0 counts single units; after that each slot is worth breaks[magnitude - 1], so
		// index 16 gives 6 * 10.
		int mult = (magnitude == 0) ? 1 : breaks[magnitude - 1];

		return (index % MAGNITUDE_BUCKETS) * mult;
	}

	private String labelForIndex(int index) {
		if (index == histogram.length - 1) {
			// The overflow label recurses on index + 1, which lies past the last slot.
			return new StringBuilder(">= ").append(labelForIndex(index + 1)).toString();
		}
		return Integer.toString(valueForIndex(index));
	}

	/**
	 * Records a sample against the histogram.
	 * 
	 * @param sample
	 *            A event sample to add to the histogram.
	 */
	public final void recordSample(long sample) {
		// The max is tracked apart from the buckets because overflow and top-bucket percentiles
		// use it as their upper bound.
		histogram[indexForSample(sample)]++;

		if (sample > max) {
			max = sample;
		}
	}

	/**
	 * Adds the counts from another histogram to this one.
	 * 
	 * @param other
	 *            Histogram with counts to add to this histogram.
	 */
	public final void addHistogram(NSHistogram other) {
		for (int i = 0; i < histogram.length; i++) {
			// Both histograms must have the same number of magnitudes, or this loop goes out of
			// bounds or drops slots.
			histogram[i] += other.histogram[i];
		}

		if (other.max > max) {
			max = other.max;
		}
	}

	/**
	 * Subtracts the counts of another histogram from this one.
	 * 
	 * @param other
	 *            Histogram with counts to subtract from this histogram.
	 */
	public final void subtractHistogram(NSHistogram other) {
		for (int i = 0; i < histogram.length; i++) {
			// Counts can go negative if other holds more than this histogram. The max is raised
			// rather than lowered, because the buckets alone cannot recover a smaller value.
			histogram[i] -= other.histogram[i];
		}

		if (other.max > max) {
			max = other.max;
		}

	}

	/**
	 * Reset the histogram and start accumulating counts again.
	 */
	public final void reset() {
		Arrays.fill(histogram, 0);
		// count is left unchanged here and is recomputed before every percentile query.
		max = 0;
	}

	/**
	 * Retrieve the current histogram of samples.
	 * 
	 * @return A map of each bucket label of the histogram to the
	 *         occurrence count for entries in that range.
	 */
	public final Map<String, Long> getSamples() {
		Map<String, Long> h = new HashMap<>();
		for (int i = 0; i < histogram.length; i++) {
			if (isIndexUsed(i)) {
				// Labels are unique per used slot, so no entry in the map overwrites another.
				h.put(labelForIndex(i), histogram[i]);
			}
		}

		return h;
	}

	/**
	 * The caller's map is filled in place with the default percentile names and then returned.
	 */
	public final Map<String, Double> addPercentilesToMap(Map<String, Double> map) {
		synchronized (histogram) {
			// count must be refreshed before addPercentiles, because breakPoint and xi both read
			// it.
			computeCount();
			addPercentiles(map, defaultPercentilePoints, defaultPercentileNames);
		}
		return map;
	}

	public final synchronized double getPercentile(double percentile) {
		synchronized (histogram) {
			computeCount();

			Map<String, Double> map = new HashMap<>();
			addPercentiles(map, new double[] { percentile }, new String[] { "default" });
			Number v = map.get("default");
			// When the histogram is empty, no percentile gets set, so the method returns 0.
			if (v == null)
				return 0;

			return v.doubleValue();
		}
	}

	/**
	 * Count the total number of samples in the histogram.
	 */
	private final void computeCount() {
		count = 0;
		for (int i = 0; i < histogram.length; i++) {
			count += histogram[i];
		}
	}

	private final double round(double v) {
		// Rounds to two decimal places, half up: 12.345 becomes 12.35.
		return Math.floor(v * 100. + .5) / 100.;
	}

	/**
	 * percentilePoints must be in ascending order, because the buckets are walked only once, from
	 * low to high; names are matched to points by position.
	 */
	private final void addPercentiles(Map<String, Double> map, double[] percentilePoints, String[] percentileNames) {
		// Current output of percentile calculation
		int currentPercentilePoint = 0;

		// Percentile currently being calculated
		double percentilePoint = percentilePoints[currentPercentilePoint];

		// Point where percentile value crosses over into
		// interpolation
		// Range.
		long breakPoint = (long) breakPoint(percentilePoint);

		// Dertermine the interpolation index for the dependent
		// value within
		// the breakpoint range.
		double interpolate = breakPoint(percentilePoint) - breakPoint;

		// The sample index for the range of values the breakpoint falls
		// within. Begin at 1.
		// Between 1-count incremented as the index analyzes buckets.
		long bucketStartSample = 1;

		// The larger sample index paired with the lower Xi. For
		// interpolating.
		long Xi = 0l;

		// If the higher Xi has still to be calculated.
		boolean pendingSample = false;

		// Analyze each bucket to determine if a sample falls within the
		// breakpoint range.
		for (int i = 0; i < histogram.length; i++) {
			if (!isIndexUsed(i)) {
				continue;
			}

			long samplesInBucket = histogram[i];

			// Not in this bucket, so increment the current sample index
			// and continue.
			if (bucketStartSample + samplesInBucket <= breakPoint) {
				bucketStartSample += samplesInBucket;
				continue;
			}

			// Empty buckets hold no sample values.
			if (samplesInBucket == 0) {
				continue;
			}

			// Set lower and upper boundaries for the current histogram
			// bucket.
			long left, right;
			if (i == histogram.length - 1) {
				// A single sample in the overflow bucket can only be the max itself.
				if (histogram[i] == 1)
					left = max;
				else
					left = valueForIndex(i);
				right = max;
			} else {
				left = valueForIndex(i);
				// If the next slot is the unused multiple of ten, the bucket's upper edge is two
				// slots ahead. The edge is capped at max so the estimate never goes past what was
				// observed.
				right = (isIndexUsed(i + 1)) ? valueForIndex(i + 1) : valueForIndex(i + 2);
				right = Math.min(right, max);
			}

			long width = right - left;

			// Calculate the xi values of the bounding sample values. All
			// values in this bucket are rounded down and if two values
			// round to the same sample xi, then the same xi is used as
			// a
			// breakpoint during analysis of the current bucket.
			while (bucketStartSample + samplesInBucket > breakPoint) {
				// 1-based rank of the break point inside this bucket.
				long bucketSampleIndex = breakPoint - bucketStartSample + 1;

				double value;
				if (pendingSample) {
					// The previous bucket ended between the two ranks, so the upper neighbour is
					// the first sample of this bucket.
					long Xi1 = xi(samplesInBucket, left, width, 1, breakPoint + 1);

					value = interpolate(interpolate, Xi, Xi1);
				} else {
					Xi = xi(samplesInBucket, left, width, bucketSampleIndex, breakPoint);
					if (interpolate > EPSILON) {
						// At the last rank there is no next sample, so interpolation runs toward
						// max.
						if (breakPoint == count) {
							value = interpolate(interpolate, Xi, max);
						} else if (bucketSampleIndex + 1 > samplesInBucket) {
							// Wait to compare against xi in next range.
							pendingSample = true;

							// Loop exit
							break;
						} else {
							long Xi1 = xi(samplesInBucket, left, width, bucketSampleIndex + 1, breakPoint + 1);
							value = interpolate(interpolate, Xi, Xi1);
						}
					} else
						value = Xi;
				}

				map.put(percentileNames[currentPercentilePoint], round(value));
				currentPercentilePoint++;

				// Return when finished searching to save
				// processing.
				if (currentPercentilePoint == percentilePoints.length) {
					pendingSample = false;
					return;
				}

				long oldBreakPoint = breakPoint;
				percentilePoint = percentilePoints[currentPercentilePoint];
				breakPoint = (long) breakPoint(percentilePoint);
				interpolate = breakPoint(percentilePoint) - breakPoint;

				// When several percentiles fall on the same rank, the pending state is kept so the
				// next bucket can finish the interpolation.
				if (oldBreakPoint != breakPoint) {
					pendingSample = false;
				}
			}

			bucketStartSample += samplesInBucket;
		}
	}

	private final double interpolate(double interpolate, long Xi, long Xi1) {
		return (Xi + (interpolate * (Xi1 - Xi)));
	}

	private final long xi(long samples, long left, long width, long index, long globalIndex) {
		// The last sample is the maximum
		if (globalIndex >= count) {
			return max;
		}

		// Samples are assumed to be spread evenly inside the bucket: with 3 samples in [10,20),
		// rank 1 gives 10 + 10/4 = 12.
		return left + ((index * width) / (samples + 1));
	}

	private final double breakPoint(double percentilePoint) {
		// add 1 to start from 1, and test for <= against 1
		return (((count - 1) * percentilePoint) + 1);
	}

	/**
	 * Rebuilds max from the buckets alone, taking the lower edge of the highest non-empty slot, so
	 * the result may be below the true max.
	 */
	public void setMaxFromHistogram() {
		long max = 0l;
		for (int z = 0; z < histogram.length; z++) {
			if (histogram[z] > 0)
				max = bucketValues[z];
		}

		this.max = max;
	}
}
