/*
 * Declares the contract that every statistics event offers, live or archived: its name and counts,
 * moving and cumulative timing figures in seconds, recent samples, stack trace, percentile data
 * and two free-form labels.
 */
package com.brimemex.foundation.stats.event;

import com.brimemex.foundation.NSArray;

import java.util.Map;

public abstract interface NSStatsEvent
{
	/**
	 * Lists, in order, the property names that both implementations pass to their dictionary
	 * builder in asDictionary.
	 */
	public static final String[] KeysArray = { "name", "totalCount", "eventCountPercentage", "minSeconds", "averageSeconds", "maxSeconds", "recentSeconds", "totalEventTime", "cumulativeMinSeconds", "cumulativeAverageSeconds", "cumulativeMaxSeconds", "cumulativeNumberOfEvents" };
	public static final NSArray<String> Keys = new NSArray<>(KeysArray);
	public static final String KeyName = "name";

	public abstract String name();

	public abstract long totalCount();

	public abstract long recentCount();

	public abstract double totalEventTime();

	public abstract double averageSeconds();

	public abstract double cumulativeAverageSeconds();

	public abstract double minSeconds();

	public abstract double cumulativeMinSeconds();

	public abstract double maxSeconds();

	public abstract double cumulativeMaxSeconds();

	public abstract long cumulativeNumberOfEvents();

	public abstract double eventCountPercentage();

	public abstract Double[] recentSeconds();

	public abstract String stackTrace();

	public abstract long activeCount();

	/**
	 * May return null, as the archived implementation does; callers should check before use.
	 */
	public abstract NSHistogram percentileHistogram();
	
	public abstract double cumulativeTimeMillis() ;
	
	public abstract Map<String, Double> percentileMap();

	public abstract String eventType();

	public abstract void setEventType(String eventType);

	public abstract String eventValue();

	public abstract void setEventValue(String eventValue);
}
