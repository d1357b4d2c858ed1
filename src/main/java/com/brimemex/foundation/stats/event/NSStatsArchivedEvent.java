/*
 * Holds a fixed set of event statistics that callers fill in through setters. It implements the
 * same NSStatsEvent contract as the live events but computes nothing: each getter returns the
 * stored value, and members the class does not store return 0 or null. asDictionary and toString
 * render it through the shared Keys list, as the live class does.
 */
package com.brimemex.foundation.stats.event;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation._NSDictionaryUtilities;

import java.util.Map;

public class NSStatsArchivedEvent
  implements NSStatsEvent
{
  private double averageSeconds;
  private double cumulativeAverageSeconds;
  private double cumulativeMaxSeconds;
  private double cumulativeMinSeconds;
  private long cumulativeNumberOfEvents;
  private double eventCountPercentage;
  private double maxSeconds;
  private double minSeconds;
  private String name;
  /**
   * Stored exactly as given; the setter neither copies the array nor checks its length.
   */
  private Double[] recentSeconds;
  private long totalCount;
  private double totalEventTime;
  private String eventType;
  private String eventValue;
  
  /**
   * Combines element hashes in order with the multiplier 31 and treats a null element or a null
   * array as 0. For one element with hash 7 the result is 31 * 1 + 7 = 38.
   */
  private static int hashCode(Object[] array)
  {
    if (array == null)
      return 0;
    int result = 1;
    for (int index = 0; index < array.length; index++) {
      result = 31 * result + (array[index] == null ? 0 : array[index].hashCode());
    }
    return result;
  }
  
  public double averageSeconds() {
    return this.averageSeconds;
  }
  
  public void setAverageSeconds(double averageSeconds) {
    this.averageSeconds = averageSeconds;
  }
  
  public double cumulativeAverageSeconds() {
    return this.cumulativeAverageSeconds;
  }
  
  public void setCumulativeAverageSeconds(double cumulativeAverageSeconds) {
    this.cumulativeAverageSeconds = cumulativeAverageSeconds;
  }
  
  public double cumulativeMaxSeconds()
  {
    return this.cumulativeMaxSeconds;
  }
  
  public void setCumulativeMaxSeconds(double cumulativeMaxSeconds) {
    this.cumulativeMaxSeconds = cumulativeMaxSeconds;
  }
  
  public double cumulativeMinSeconds()
  {
    return this.cumulativeMinSeconds;
  }
  
  public void setCumulativeMinSeconds(double cumulativeMinSeconds) {
    this.cumulativeMinSeconds = cumulativeMinSeconds;
  }
  
  public long cumulativeNumberOfEvents()
  {
    return this.cumulativeNumberOfEvents;
  }
  
  /**
   * Takes an int that is widened into the long field, so only values within int range can be set
   * through it.
   */
  public void setCumulativeNumberOfEvents(int cumulativeNumberOfEvents) {
    this.cumulativeNumberOfEvents = cumulativeNumberOfEvents;
  }
  
  public double eventCountPercentage()
  {
    return this.eventCountPercentage;
  }
  
  public void setEventCountPercentage(double eventCountPercentage) {
    this.eventCountPercentage = eventCountPercentage;
  }
  
  public double maxSeconds()
  {
    return this.maxSeconds;
  }
  
  public void setMaxSeconds(double maxSeconds) {
    this.maxSeconds = maxSeconds;
  }
  
  public double minSeconds()
  {
    return this.minSeconds;
  }
  
  public void setMinSeconds(double minSeconds) {
    this.minSeconds = minSeconds;
  }
  
  public String name()
  {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public Double[] recentSeconds()
  {
    return this.recentSeconds;
  }
  
  public void setRecentSeconds(Double[] recentSeconds) {
    this.recentSeconds = recentSeconds;
  }
  
  public long totalCount()
  {
    return this.totalCount;
  }
  
  /**
   * Neither recent nor active counts are stored here, so both report 0.
   */
  public long recentCount() {
    return 0L;
  }
  
  public long activeCount() {
    return 0L;
  }
  
  /**
   * Like setCumulativeNumberOfEvents, accepts an int that is widened to long.
   */
  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }
  
  public double totalEventTime()
  {
    return this.totalEventTime;
  }
  
  public void setTotalEventTime(double totalEventTime) {
    this.totalEventTime = totalEventTime;
  }
  
  /**
   * No stack is kept, so this returns null rather than the "no stack trace" text of the live
   * class.
   */
  public String stackTrace()
  {
    return null;
  }
  
 
  /**
   * Reads the property names in Keys from this object; the values are whatever the setters last
   * stored.
   */
  public NSDictionary<String, ?> asDictionary() {
	  return _NSDictionaryUtilities.dictionaryFromObjectWithKeys(this, new NSArray<>(Keys));
  }
  
  @Override
public String toString()
  {
    return "[" + super.toString() + "; " + asDictionary().toString() + "]";
  }

	/**
	 * No histogram or cumulative time is stored: percentileHistogram and percentileMap return null
	 * and cumulativeTimeMillis returns 0, so callers must handle null for this type.
	 */
	@Override
	public NSHistogram percentileHistogram() {
		return null;
	}

	@Override
	public double cumulativeTimeMillis() {
		return 0;
	}
	
	@Override
	public Map<String, Double> percentileMap() {
		return null;
	}
	
	/**
	 * eventType and eventValue are plain labels with setters, returned unchanged.
	 */
	public String eventType() {
		return this.eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String eventValue() {
		return this.eventValue;
	}

	public void setEventValue(String eventValue) {
		this.eventValue = eventValue;
	}
	
}
