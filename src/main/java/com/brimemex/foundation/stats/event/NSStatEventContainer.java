/*
 * Carries one application instance's published statistics together with identity, memory and
 * timing details, as plain fields filled through setters. Identity for equals and hashCode comes
 * only from the application name, instance and build name, each read through accessors that turn
 * null into "unset". The creation time is taken when the object is built and has no setter.
 */
package com.brimemex.foundation.stats.event;

import java.io.Serializable;
import java.util.Map;

public class NSStatEventContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String topic;

	private String applicationName;

	private String instance;

	private String buildName;

	private Boolean isHealthy;

	private long totalMemory;

	private long usedMemory;

	private long freeMemory;

	private long maxMemory;

	/**
	 * Set once from the wall clock at construction; createTimeStamp() reads it and nothing in this
	 * class changes it.
	 */
	private long createTimestamp = System.currentTimeMillis();

	private long instanceStartTime;

	private long deltaEventsPeriodMillis;

	private NSStatsEvent[] stats;

	private Map<String, Long> log4jEventCounter;

	private String datacenter;

	private String partition;

	private String hostname;
	
	private int statPublishingFrequencySeconds;

	private int[] recentQueuedRequests;

	public NSStatsEvent[] stats() {
		return stats;
	}

	/**
	 * Stores and returns the caller's array itself, as do the log4j map and queued-request
	 * accessors, so changes made through either reference are shared.
	 */
	public void setStats(NSStatsEvent[] stats) {
		this.stats = stats;
	}

	public String topic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String applicationName() {
		return applicationName == null ? "unset" : applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * Reads the same field as instance(), but null reads as "unset" here while instance() returns
	 * it as is.
	 */
	public String applicationInstance() {
		return instance == null ? "unset" : instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String instance() {
		return instance;
	}

	public String buildName() {
		return buildName == null ? "unset" : buildName;
	}

	public void setBuildName(String buildName) {
		this.buildName = buildName;
	}

	public Boolean healthy() {
		return isHealthy;
	}

	public void setHealthy(Boolean healthy) {
		this.isHealthy = healthy;
	}

	@Override
	public int hashCode() {
		// Concatenates the three defaulted names before hashing, so it agrees with equals:
		// containers with equal names hash alike, and a null name hashes as "unset".
		return new StringBuilder(String.valueOf(applicationName())).append(applicationInstance()).append(buildName()).toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Equal containers have the same application, instance and build names, the parts of the
		// hash code.
		if (o instanceof NSStatEventContainer) {
			NSStatEventContainer other = (NSStatEventContainer) o;
			// Because the defaults apply on both sides, a null build name equals a build name that
			// is literally "unset".
			return applicationName().equals(other.applicationName()) && applicationInstance().equals(other.applicationInstance())
					&& buildName().equals(other.buildName());
		}
		return false;
	}

	public long createTimeStamp() {
		return createTimestamp;
	}

	public long instanceStartTime() {
		return instanceStartTime;
	}

	public void setInstanceStartTime(long instanceStartTime) {
		this.instanceStartTime = instanceStartTime;
	}

	public Map<String, Long> log4JEvents() {
		return this.log4jEventCounter;
	}

	public void setLog4JEvents(Map<String, Long> events) {
		this.log4jEventCounter = events;
	}

	public int instanceId() {
		// Integer.parseInt throws NumberFormatException when the instance is null or not a decimal
		// int.
		return Integer.parseInt(instance());
	}

	public long totalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public long usedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(long usedMemory) {
		this.usedMemory = usedMemory;
	}

	public long freeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public long maxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public long deltaEventsPeriodMillis() {
		return this.deltaEventsPeriodMillis;
	}

	public void setDeltaEventsPeriodMillis(long deltaEventsPeriodMillis) {
		this.deltaEventsPeriodMillis = deltaEventsPeriodMillis;
	}

	public String getDatacenter() {
		return datacenter;
	}

	public void setDatacenter(String datacenter) {
		this.datacenter = datacenter;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public double uptimeHrs() {
		// Elapsed wall-clock milliseconds since instanceStartTime, divided by 1000 then by 3600;
		// 7,200,000 ms gives 2.0 hours.
		return (((System.currentTimeMillis() - instanceStartTime()) / 1000.) / 3600.);
	}

	public int[] recentQueuedRequests() {
		return recentQueuedRequests;
	}

	public void setRecentQueuedRequests(int[] recentQueuedRequests) {
		this.recentQueuedRequests = recentQueuedRequests;
	}

	public int getStatPublishingFrequencySeconds() {
		return statPublishingFrequencySeconds;
	}

	public void setStatPublishingFrequencySeconds(int statPublishingFrequencySeconds) {
		this.statPublishingFrequencySeconds = statPublishingFrequencySeconds;
	}
}
