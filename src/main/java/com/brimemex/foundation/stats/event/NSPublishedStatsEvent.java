/*
 * Holds the published values of one named statistic as plain fields, filled through setters and
 * read through the NSStatsEvent accessors; no setter checks or converts what it stores.
 * asDictionary turns the instance into a dictionary over the names in Keys, and toString prints
 * that dictionary after the object's identity string. The percentile histogram is kept only in
 * memory, while the percentile map is the form of the percentiles that survives serialization.
 */
package com.brimemex.foundation.stats.event;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation._NSDictionaryUtilities;

import java.io.Serializable;
import java.util.Map;

public class NSPublishedStatsEvent implements NSStatsEvent, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private long totalCount;

	private long recentCount;

	private double totalEventTime;

	private double averageSeconds;

	private double cumulativeAverageSeconds;

	private double minSeconds;

	private double cumulativeMinSeconds;

	private double maxSeconds;

	private double cumulativeMaxSeconds;

	private double cumulativeTimeMillis;

	private long cumulativeNumberOfEvents;

	private double eventCountPercentage;

	/**
	 * Kept by reference: setRecentSeconds stores the caller's array and recentSeconds hands that
	 * same array back, so later writes to it by either side show through.
	 */
	private Double[] recentSeconds;

	private String stackTrace;

	private long activeCount;

	/**
	 * Transient, so default serialization skips it and a deserialized event returns null from
	 * percentileHistogram() until setPercentileHistogram is called again.
	 */
	private transient NSHistogram percentileHistogram;

	/**
	 * Serialized with the event, unlike the histogram, so percentiles computed before sending
	 * remain readable after deserialization.
	 */
	private Map<String, Double> percentileMap;

	/**
	 * Both the type and the value start as "Instance" and stay so unless their setters replace
	 * them.
	 */
	private String eventType = "Instance";

	private String eventValue = "Instance";

	@Override
	public String name() {
		return name;
	}

	@Override
	public long totalCount() {
		return totalCount;
	}

	@Override
	public long recentCount() {
		return recentCount;
	}

	@Override
	public double totalEventTime() {
		return totalEventTime;
	}

	@Override
	public double averageSeconds() {
		return averageSeconds;
	}

	@Override
	public double cumulativeAverageSeconds() {
		return cumulativeAverageSeconds;
	}

	@Override
	public double minSeconds() {
		return minSeconds;
	}

	@Override
	public double cumulativeMinSeconds() {
		return cumulativeMinSeconds;
	}

	@Override
	public double maxSeconds() {
		return maxSeconds;
	}

	@Override
	public double cumulativeMaxSeconds() {
		return cumulativeMaxSeconds;
	}

	@Override
	public long cumulativeNumberOfEvents() {
		return cumulativeNumberOfEvents;
	}

	@Override
	public double eventCountPercentage() {
		return eventCountPercentage;
	}

	@Override
	public Double[] recentSeconds() {
		return recentSeconds;
	}

	@Override
	public String stackTrace() {
		return stackTrace;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRecentCount(long recentCount) {
		this.recentCount = recentCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public void setTotalEventTime(double totalEventTime) {
		this.totalEventTime = totalEventTime;
	}

	public void setAverageSeconds(double averageSeconds) {
		this.averageSeconds = averageSeconds;
	}

	public void setCumulativeAverageSeconds(double cumulativeAverageSeconds) {
		this.cumulativeAverageSeconds = cumulativeAverageSeconds;
	}

	public void setMinSeconds(double minSeconds) {
		this.minSeconds = minSeconds;
	}

	public void setCumulativeMinSeconds(double cumulativeMinSeconds) {
		this.cumulativeMinSeconds = cumulativeMinSeconds;
	}

	public void setMaxSeconds(double maxSeconds) {
		this.maxSeconds = maxSeconds;
	}

	public void setCumulativeMaxSeconds(double cumulativeMaxSeconds) {
		this.cumulativeMaxSeconds = cumulativeMaxSeconds;
	}

	public void setCumulativeNumberOfEvents(long cumulativeNumberOfEvents) {
		this.cumulativeNumberOfEvents = cumulativeNumberOfEvents;
	}

	public void setEventCountPercentage(double eventCountPercentage) {
		this.eventCountPercentage = eventCountPercentage;
	}

	public void setRecentSeconds(Double[] recentSeconds) {
		this.recentSeconds = recentSeconds;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public NSDictionary<String, ?> asDictionary() {
		// Nothing is cached in this class; each call asks _NSDictionaryUtilities again, passing
		// this object and a new NSArray of the Keys names.
		return _NSDictionaryUtilities.dictionaryFromObjectWithKeys(this, new NSArray<>(Keys));
	}
	
	@Override
	public String toString() {
		// super.toString() is Object's class-name-and-identity-hash string, so two events with
		// equal fields still print differently; the dictionary part is rebuilt through
		// asDictionary on each call.
		return new StringBuilder("[").append(super.toString()).append("; ").append(asDictionary().toString()).append("]").toString();
	}

	@Override
	public long activeCount() {
		return activeCount;
	}

	public void setActiveCount(long activeCount) {
		this.activeCount = activeCount;
	}

	public void setPercentileHistogram(NSHistogram percentileHistogram) {
		// Replaces the histogram reference without copying or merging counts; null is accepted and
		// is then what percentileHistogram() returns.
		this.percentileHistogram = percentileHistogram;
	}

	@Override
	public NSHistogram percentileHistogram() {
		return percentileHistogram;
	}

	public void setPercentileMap(Map<String, Double> percentileMap) {
		this.percentileMap = percentileMap;
	}

	@Override
	public Map<String, Double> percentileMap() {
		return percentileMap;
	}

	public void setCumulativeTimeMillis(double cumulativeTimeMillis) {
		this.cumulativeTimeMillis = cumulativeTimeMillis;
	}

	@Override
	public double cumulativeTimeMillis() {
		return cumulativeTimeMillis;
	}

	@Override
	public String eventType() {
		return eventType;
	}

	@Override
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	@Override
	public String eventValue() {
		return eventValue;
	}

	@Override
	public void setEventValue(String eventValue) {
		this.eventValue = eventValue;
	}
}
