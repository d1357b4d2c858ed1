/*
 * Empty interface named after NSStatsLiveOtherEvent, inheriting every getter from
 * NSStatsEventMBean.
 */
package com.brimemex.foundation.stats.event;

public abstract interface NSStatsLiveOtherEventMBean extends NSStatsEventMBean
{
}
