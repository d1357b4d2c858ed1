/*
 * Live event whose percentage is measured against the total request count held by the shared
 * NSStats instance; all recording and reporting comes from NSStatsAbstractLiveEvent.
 */
package com.brimemex.foundation.stats.event;

import com.brimemex.foundation.stats.NSStats;

public class NSStatsLiveOtherEvent extends NSStatsAbstractLiveEvent implements NSStatsLiveOtherEventMBean {
	 private static final long serialVersionUID = -7972343576680869787L;

	  public NSStatsLiveOtherEvent(String name, int movingAverageSampleSize, boolean allowStackTraces) {
	    super(name, movingAverageSampleSize, allowStackTraces);
	  }
	  
	  @Override
	protected long totalRequestCount() {
	    return NSStats.sharedStats().totalRequestCount();
	  }
}
