/*
 * Counts times into buckets whose upper bounds double from a starting value, and gives each bucket
 * a display name built from its bound.
 */
package com.brimemex.foundation.stats.event;

public class NSTimeEvent
{
  private final String _name;
  private int[] _buckets;
  private final float[] _bucketMaxValues;
  private final String[] _bucketNames;
  
  /**
   * Picks the first bucket whose bound is at least the time, and sends anything above every bound
   * to the last bucket. With 4 buckets starting at 10 the bounds are 10, 20, 40 and 80, so 25
   * lands in bucket 2 and 100 in bucket 3.
   */
  protected int computeBucketIndex(float time)
  {
    for (int i = 0; i < _bucketMaxValues.length; i++) {
      if (time <= _bucketMaxValues[i]) {
        return i;
      }
    }
    return _bucketMaxValues.length - 1;
  }
  
  public NSTimeEvent(String name, int buckets, float startBucketMaxValue) {
    _name = name;
    _buckets = new int[buckets];
    _bucketMaxValues = new float[buckets];
    _bucketNames = new String[buckets];
    float bucketMaxValue = startBucketMaxValue;
    for (int i = 0; i < _bucketMaxValues.length; i++) {
      _bucketMaxValues[i] = bucketMaxValue;
      // Labels use the float text of each bound, such as "< 10.0" and then "< 20.0".
      _bucketNames[i] = ("< " + bucketMaxValue);
      bucketMaxValue *= 2.0F;
    }
  }
  
  public String name() {
    return _name;
  }
  
  public synchronized void add(float time)
  {
    int index = computeBucketIndex(time);
    _buckets[index] += 1;
  }
  
  /**
   * Returns the live counts array; resetcumulatives swaps in a new one, so an array returned
   * earlier keeps the old counts.
   */
  public int[] buckets()
  {
    return _buckets;
  }
  
  public String[] bucketNames()
  {
    return _bucketNames;
  }
  
  public synchronized void resetcumulatives() {
    int size = _buckets.length;
    _buckets = new int[size];
  }
}
