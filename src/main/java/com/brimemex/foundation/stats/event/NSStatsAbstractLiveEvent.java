/*
 * Records durations of a named event and reports moving and cumulative timing statistics for it.
 * Each add writes the duration in milliseconds into a fixed-size ring of recent samples, marks the
 * cached moving min, max and average stale, and folds the duration into cumulative totals and a
 * percentile histogram. The moving figures are recomputed lazily from the ring on the next read.
 * The cumulative figures are updated on every add and cleared only by resetcumulatives. Subclasses
 * supply the total request count that turns the event count into a percentage, and getRawData and
 * asDictionary render the figures for output.
 */
package com.brimemex.foundation.stats.event;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation._NSDictionaryUtilities;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class NSStatsAbstractLiveEvent implements NSStatsEvent, Serializable {
	  private static final long serialVersionUID = -674682461653057106L;
	  /**
	   * Per-thread five-element buffer reused by recentSeconds, so each call on a thread
	   * overwrites the array that thread got from its previous call.
	   */
	  private static final ThreadLocal<Double[]> RecentSeconds = new ThreadLocal<>();
	  
	  private final String _name;
	  /**
	   * Ring of the most recent durations in milliseconds; add writes to the slot given by the
	   * event count before that add, modulo the ring length.
	   */
	  private final long[] _recentTimes;
	  private final boolean _allowsStackTraces;
	  /**
	   * Call stack captured at construction or at the latest sampled add; null when stack traces
	   * are not allowed.
	   */
	  private StackTraceElement[] _recentStackTraceElements;
	  /**
	   * Counts events since construction and is never reset, unlike cumulativeCount; it drives
	   * both the ring position and stack trace sampling.
	   */
	  private long _totalCount;
	  private long cumulativeCount;
	  /**
	   * _min, _max and _averageMillis cache the moving figures; -1 marks them stale and forces a
	   * new scan of the ring.
	   */
	  private long _min;
	  /**
	   * Starts at the opposite extreme so the first add always replaces it; the cumulative seconds
	   * getters hide this start value by returning 0 while no event has been counted.
	   */
	  private long cumulativeMin = Long.MAX_VALUE;
	  private long _max;
	  private long cumulativeMax = Long.MIN_VALUE;
	  double _averageMillis;
	  double cumulativeTime;
	  double cumulativeAverageMillis;
	  private String eventType;
	  private String eventValue;
	  
	  /**
	   * System.nanoTime value taken by setActive(true), or 0 while inactive.
	   */
	  private long _activeStartNanos;
	  private NSHistogram _percentileHistogram = new NSHistogram();

	  
	  
	  /**
	   * movingAverageSampleSize must be positive: a zero length makes the modulo in add throw
	   * ArithmeticException, and a negative one fails the array allocation.
	   */
	  public NSStatsAbstractLiveEvent(String name, int movingAverageSampleSize, boolean allowStackTraces)
	  {
	    _name = name;
	    _allowsStackTraces = allowStackTraces;
	    _recentStackTraceElements = allowStackTraces ? grabStackTraceElements() : null;
	    _recentTimes = new long[movingAverageSampleSize];
	    resetCaches();
	  }
	  
	  public synchronized void setActive(boolean active)
	  {
	    if (active) {
	      _activeStartNanos = System.nanoTime();
	    }
	    else {
	      _activeStartNanos = 0L;
	    }
	  }
	  
	  public synchronized boolean isActive() {
	    if (_activeStartNanos != 0L) {
	      return true;
	    }
	    return false;
	  }
	  
	  public synchronized long activeDurationNanos() {
	    // Example: activated at 1,000,000 ns and read at 4,000,000 ns gives 3,000,000 ns.
	    return _activeStartNanos == 0L ? 0L : System.nanoTime() - _activeStartNanos;
	  }
	  
	  public synchronized void add(long startTimeMillis, long endTimeMillis) {
	    add(startTimeMillis, endTimeMillis, 1L);
	  }
	  
	  /**
	   * The duration is stored once per call even when count is above one, while both counters
	   * advance by count, and the cumulative average divides the summed durations by the summed
	   * counts. Example: ring of 10, total 23, add(100, 140, 1) writes 40 ms into slot 3 and makes
	   * the total 24.
	   */
	  public synchronized void add(long startTimeMillis, long endTimeMillis, long count) {
	    long deltaTime = endTimeMillis - startTimeMillis;
	    resetCaches();
	    int index = (int)(_totalCount % _recentTimes.length);
	    _recentTimes[index] = deltaTime;
	    this._totalCount = _totalCount + count;
	    this.cumulativeCount += count;
	    // Capture stack traces less often as the event count grows.
	    if (_allowsStackTraces) {
	    	 // From a total of 128 a stack is taken each time the total is a multiple of 128, from
	    	 // 1024 at each multiple of 1024, and from 16384 at each multiple of 16384; a total
	    	 // that jumps past a multiple because count is above one takes no sample.
	    	 if (this._totalCount > LargeMask) {
	    		 if ((_totalCount & LargeMask) == 0L) {
	    			 _recentStackTraceElements = grabStackTraceElements();
	    		 }
	    	 } else if (this._totalCount > MediumMask) {
		         if ((_totalCount & MediumMask) == 0L) {
		           _recentStackTraceElements = grabStackTraceElements();
		         }
	    	 } else if ((this._totalCount > SmallMask) && ((this._totalCount & SmallMask) == 0L)) {
	    		 _recentStackTraceElements = grabStackTraceElements();
	    	 }
	    }
	    // These extremes cover every add since the last resetcumulatives, not just the samples
	    // still in the ring.
	    if (deltaTime < cumulativeMin) {
	      this.cumulativeMin = deltaTime;
	    }
	    if (deltaTime > cumulativeMax) {
	      this.cumulativeMax = deltaTime;
	    }

	    this.cumulativeTime += deltaTime;
	    // Durations of 30 and 50 ms, each added with count 1, give 80 / 2 = 40 ms.
	    this.cumulativeAverageMillis = (this.cumulativeTime / this.cumulativeCount);
	    _percentileHistogram.recordSample(deltaTime);
	  }
	  
	  private static final int LargeMask = 16383;
	  private static final int MediumMask = 1023;
	  private static final int SmallMask = 127;
	  
	  private StackTraceElement[] grabStackTraceElements() {
	    // Frame 0 of this trace is grabStackTraceElements itself, which is why stackTrace starts
	    // printing at index 1.
	    return new RuntimeException().getStackTrace();
	  }
	  
	  /**
	   * Renders the stored stack one frame per line, each ending in a newline, or the fixed text
	   * "no stack trace" when none was captured.
	   */
	  public String stackTrace() {
	    if (_recentStackTraceElements != null) {
	      StringBuilder stringBuffer = new StringBuilder(2000);
	      int length = _recentStackTraceElements.length;
	      for (int index = 1; index < length; index++) {
	        StackTraceElement stackTraceElement = _recentStackTraceElements[index];
	        stringBuffer.append(stackTraceElement.toString());
	        stringBuffer.append("\n");
	      }
	      return stringBuffer.toString();
	    }
	    return "no stack trace";
	  }
	  
	  /**
	   * Called by the constructor and by every add, so the moving figures are never read from a
	   * cache older than the last sample.
	   */
	  private void resetCaches()
	  {
	    _max = -1L;
	    _min = -1L;
	    _averageMillis = -1.0D;
	  }
	  
	  /**
	   * Clears only the cumulative figures and starts a new histogram; the ring, the total count
	   * and the captured stack stay as they are.
	   */
	  public synchronized void resetcumulatives() {
	    this.cumulativeMin = Long.MAX_VALUE;
	    this.cumulativeMax = Long.MIN_VALUE;
	    this.cumulativeTime = 0.0D;
	    this.cumulativeAverageMillis = 0.0D;
	    this.cumulativeCount = 0L;
	    _percentileHistogram = new NSHistogram();
	  }
	  
	  public String name() {
	    return _name;
	  }
	  
	  /**
	   * Trims and then drops one trailing colon: " Fetch: " becomes "Fetch".
	   */
	  public String nameAsString() {
	    String name = name().trim();
	    if (name.endsWith(":")) {
	      name = name.substring(0, name.length() - 1);
	    }
	    return name;
	  }
	  
	  public long totalCount() {
	    return _totalCount;
	  }
	  
	  /**
	   * Always 0 here; no recent count is tracked.
	   */
	  public long recentCount() {
	    return 0L;
	  }
	  
	  /**
	   * Share of all requests that had this event, on a 0 to 100 scale: 25 events out of 200
	   * requests give 12.5. A zero request count gives 0 instead of an infinite or NaN result.
	   */
	  public synchronized double eventCountPercentage() {
	    long totalRequestCount = totalRequestCount();
	    
	    return totalRequestCount == 0L ? 0.0D : (double)totalCount() / totalRequestCount * 100.0D;
	  }

	  
	  /**
	   * Denominator for eventCountPercentage, supplied by each subclass.
	   */
	  protected abstract long totalRequestCount();
	  
	  public synchronized double totalEventTime() {
	    // Estimate that multiplies the moving average over the ring by every event ever counted: a
	    // 40 ms average and 500 events give 20 seconds.
	    return averageSeconds() * totalCount();
	  }
	  
	  
	  public synchronized int sampleSize() {
	    return _recentTimes.length;
	  }
	  
	  public synchronized long activeCount() {
	    // Number of ring slots holding samples: the total count until the ring fills, then the
	    // ring length.
	    return _totalCount < _recentTimes.length ? _totalCount : _recentTimes.length;
	  }
	  
	  /**
	   * Sums the first count slots and skips any non-positive duration; skipped slots still count
	   * in the divisor that averageMillis uses.
	   */
	  private long totalMillis(long count) {
	    long totalMillis = 0L;
	    for (int index = 0; index < count; index++) {
	      long recentTime = _recentTimes[index];
	      if (recentTime > 0L) {
	        totalMillis += recentTime;
	      }
	    }
	    return totalMillis;
	  }
	  
	  public synchronized double averageMillis() {
	    // The stale marker -1.0 is a double, so it is matched within a tolerance rather than with
	    // ==.
	    if (Math.abs(_averageMillis + 1.0D) < 1.0E-7D) {
	      synchronized (this) {
	        // Example: a ring of 10 holding 20, 30 and 40 ms in slots 0 to 2 averages to 30 ms;
	        // with no events the result is 0.
	        long count = activeCount();
	        if (count == 0L) {
	          _averageMillis = 0.0D;
	        }
	        else {
	          long totalMillis = totalMillis(count);
	          _averageMillis = ((double)totalMillis / count);
	        }
	      }
	    }
	    return _averageMillis;
	  }
	  
	  public synchronized long minMillis() {
	    if (_min == -1L) {
	      synchronized (this) {
	        // The scan is seeded from slot 0, which holds 0 before any add, so an empty ring
	        // reports 0.
	        long minMillis = _recentTimes[0];
	        long count = activeCount();
	        for (int index = 0; index < count; index++) {
	          long recentTime = _recentTimes[index];
	          if (recentTime < minMillis) {
	            minMillis = recentTime;
	          }
	        }
	        _min = minMillis;
	      }
	    }
	    return _min;
	  }
	  
	  public synchronized long maxMillis() {
	    if (_max == -1L) {
	      synchronized (this) {
	        // Same lazy scan as minMillis, seeded from slot 0 and limited to the active slots.
	        long maxMillis = _recentTimes[0];
	        long count = activeCount();
	        for (int index = 0; index < count; index++) {
	          long recentTime = _recentTimes[index];
	          if (recentTime > maxMillis) {
	            maxMillis = recentTime;
	          }
	        }
	        _max = maxMillis;
	      }
	    }
	    return _max;
	  }
	  
	  
	  public synchronized double averageSeconds() {
	    return averageMillis() / 1000.0D;
	  }

	  public synchronized double cumulativeAverageSeconds() {
	    if (this.cumulativeCount == 0L) {
	      return 0.0D;
	    }
	    return this.cumulativeAverageMillis / 1000.0D;
	  }
	  
	  public synchronized double minSeconds() {
	    return minMillis() / 1000.0D;
	  }

	  public synchronized double cumulativeMinSeconds() {
	    if (this.cumulativeCount == 0L) {
	      return 0.0D;
	    }
	    return this.cumulativeMin / 1000.0D;
	  }
	  
	  public synchronized double maxSeconds() {
	    return maxMillis() / 1000.0D;
	  }

	  public synchronized double cumulativeMaxSeconds() {
	    if (this.cumulativeCount == 0L) {
	      return 0.0D;
	    }
	    return this.cumulativeMax / 1000.0D;
	  }
	  
	  public synchronized long cumulativeNumberOfEvents() {
	    return this.cumulativeCount;
	  }
	  
	  public synchronized Double[] recentSeconds() {
	    // This is the next write slot. Before the ring has wrapped it is clamped to 5; stepping back
	    // one, five slots are read downward around the ring, newest first. Ring of 10, total 17
	    // reads slots 6 to 2; total 12 reads slots 1, 0, 9, 8 and 7.
	    int offset = (int)(_totalCount % _recentTimes.length);
	    if (offset < 5 && _totalCount < _recentTimes.length) {
	      offset = 5;
	    }
	    offset--;
	    Double[] recentSeconds = RecentSeconds.get();
	    if (recentSeconds == null) {
	      recentSeconds = new Double[5];
	      RecentSeconds.set(recentSeconds);
	    }
	    // Adding the ring length before the modulo wraps the walk from slot 0 to the last slot.
	    // With fewer than five events, a ring of 10 and a total of 2 reads slots 4, 3, 2, 1 and 0,
	    // so three zeros come before the two real samples.
	    for (int index = 0; index < 5; index++) {
	      double currentMillis = _recentTimes[(offset - index + _recentTimes.length) % _recentTimes.length];
	      recentSeconds[index] = new Double(currentMillis / 1000.0D);
	    }
	    return recentSeconds;
	  }
	  
	  public synchronized String recentSecondsAsString()
	  {
	    // Values are joined with commas in the order recentSeconds returns them, newest first.
	    return new NSArray<>(recentSeconds()).componentsJoinedByString(",");
	  }
	  
	  
	  /**
	   * Produces one tab-separated line ending in a newline: the name without its trailing colon,
	   * total count, percentage, moving min, average and max in seconds, the five recent values
	   * joined by commas, the estimated total time, cumulative min, average and max in seconds,
	   * and the cumulative count.
	   */
	  public synchronized String getRawData() {
	    StringBuffer sb = new StringBuffer();
	    String name = name().trim();
	    if (name.endsWith(":")) {
	      name = name.substring(0, name.length() - 1);
	    }
	    sb.append(name).append('\t');
	    
	    sb.append(totalCount()).append('\t');
	    
	    sb.append(eventCountPercentage()).append('\t');
	    
	    sb.append(minSeconds()).append('\t');
	    
	    sb.append(averageSeconds()).append('\t');
	    
	    sb.append(maxSeconds()).append('\t');
	    
	    // Each recentSeconds call refills the same per-thread array, and the lock is held
	    // throughout, so every call in this loop yields the same values.
	    for (int i = 0; i < recentSeconds().length; i++)
	    {
	      sb.append(recentSeconds()[i]);
	      if (i != recentSeconds().length - 1) {
	        sb.append(',');
	      }
	    }
	    sb.append('\t');
	    
	    sb.append(totalEventTime()).append('\t');

	    sb.append(cumulativeMinSeconds()).append('\t');

	    sb.append(cumulativeAverageSeconds()).append('\t');

	    sb.append(cumulativeMaxSeconds()).append('\t');

	    sb.append(this.cumulativeCount);

	    sb.append('\n');
	    
	    return sb.toString();
	  }
	  
	  
	  /**
	   * Builds the dictionary from the property names in Keys, declared by NSStatsEvent.
	   */
	  public NSDictionary<String, ?> asDictionary()
	  {
	    return _NSDictionaryUtilities.dictionaryFromObjectWithKeys(this, new NSArray<>(Keys));
	  }
	  
	  @Override
	public String toString()
	  {
	    return "[" + super.toString() + "; " + asDictionary().toString() + "]";
	  }
	  
	  
	  
	  /**
	   * Orders by name with String.compareTo, so uppercase names sort before lowercase ones.
	   */
	  public static final Comparator<? super NSStatsAbstractLiveEvent> NameComparator = new Comparator<NSStatsAbstractLiveEvent>() {
	    @Override
		public int compare(NSStatsAbstractLiveEvent object1, NSStatsAbstractLiveEvent object2) {
	      String name1 = object1.name();
	      String name2 = object2.name();
	      return name1.compareTo(name2);
	    }
	  };
	  public static final Comparator<? super NSStatsAbstractLiveEvent> TotalCountComparator = new Comparator<NSStatsAbstractLiveEvent>()
	  {
	    @Override
		public int compare(NSStatsAbstractLiveEvent object1, NSStatsAbstractLiveEvent object2) {
	      long totalCount1 = object1.totalCount();
	      long totalCount2 = object2.totalCount();
	      // Descending, so the event with the larger total comes first.
	      return totalCount1 > totalCount2 ? -1 : totalCount1 < totalCount2 ? 1 : 0;
	    }

	  };
	  public static final Comparator<? super NSStatsAbstractLiveEvent> AverageComparator = new Comparator<NSStatsAbstractLiveEvent>()
	  {
	    @Override
		public int compare(NSStatsAbstractLiveEvent object1, NSStatsAbstractLiveEvent object2) {
	      double averageMillis1 = object1.averageMillis();
	      double averageMillis2 = object2.averageMillis();
	      // Ascending by moving average, unlike the total-count and total-time comparators.
	      return Double.compare(averageMillis1, averageMillis2);
	    }
	  };
	  public static final Comparator<? super NSStatsAbstractLiveEvent> TotalEventTimeComparator = new Comparator<NSStatsAbstractLiveEvent>()
	  {
	    @Override
		public int compare(NSStatsAbstractLiveEvent object1, NSStatsAbstractLiveEvent object2) {
	      double totalEventTime1 = object1.totalEventTime();
	      double totalEventTime2 = object2.totalEventTime();
	      // The arguments are swapped, so a larger total event time sorts first.
	      return Double.compare(totalEventTime2, totalEventTime1);
	    }
	  };
	  
	  /**
	   * The get-prefixed forms match the getters declared in NSStatsEventMBean and only delegate
	   * to the plain accessors.
	   */
	  public long getTotalCount() {
	    return totalCount();
	  }
	  
	  public long getRecentCount() {
	    return recentCount();
	  }
	  
	  public double getTotalEventTime() {
	    return totalEventTime();
	  }
	  
	  public double getAverageSeconds() {
	    return averageSeconds();
	  }
	  
	  public double getCumulativeAverageSeconds() {
	    return cumulativeAverageSeconds();
	  }
	  
	  public double getMinSeconds() {
	    return minSeconds();
	  }
	  
	  public double getCumulativeMinSeconds() {
	    return cumulativeMinSeconds();
	  }
	  
	  public double getMaxSeconds() {
	    return maxSeconds();
	  }
	  
	  public double getCumulativeMaxSeconds() {
	    return cumulativeMaxSeconds();
	  }
	  
	  public long getCumulativeNumberOfEvents() {
	    return cumulativeNumberOfEvents();
	  }
	  
	  public double getEventCountPercentage() {
	    return eventCountPercentage();
	  }
	  
	  public Double[] getRecentSeconds() {
	    return recentSeconds();
	  }
	  
	  public String getStackTrace() {
	    return stackTrace();
	  }
	  
	  public long getActiveCount() {
	    return activeCount();
	  }

	/**
	 * Returns the live histogram, which resetcumulatives replaces with a new one, so a reference
	 * held across a reset keeps the old samples.
	 */
	@Override
	public NSHistogram percentileHistogram() {
		return _percentileHistogram;
	}

	@Override
	public double cumulativeTimeMillis() {
		return this.cumulativeTime;
	}
	/**
	 * Each call fills a new map with the percentiles the histogram adds.
	 */
	@Override
	public Map<String, Double> percentileMap() {
		return _percentileHistogram.addPercentilesToMap(new HashMap<String, Double>());
	}
	
	/**
	 * eventType and eventValue are free-form labels set by callers; no statistic in this class
	 * reads them.
	 */
	public String eventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String eventValue() {
		return eventValue;
	}

	public void setEventValue(String eventValue) {
		this.eventValue = eventValue;
	}	
}
