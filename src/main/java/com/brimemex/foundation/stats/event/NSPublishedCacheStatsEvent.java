/*
 * Published stats event that starts with zero cumulative time and an empty default-size histogram.
 */
package com.brimemex.foundation.stats.event;

public class NSPublishedCacheStatsEvent extends NSPublishedStatsEvent {

	private static final long serialVersionUID = 4399161972928642676L;


	public NSPublishedCacheStatsEvent() {
		setCumulativeTimeMillis(0.);
		setPercentileHistogram(new NSHistogram());
	}
}
