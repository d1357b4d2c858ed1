/*
 * Lists the event statistics as get-prefixed getters, the naming a JMX standard MBean uses for
 * read-only attributes; NSStatsAbstractLiveEvent supplies matching methods.
 */
package com.brimemex.foundation.stats.event;

public abstract interface NSStatsEventMBean
{
  public abstract long getTotalCount();
  
  public abstract long getRecentCount();
  
  public abstract double getTotalEventTime();
  
  public abstract double getAverageSeconds();
  
  public abstract double getCumulativeAverageSeconds();
  
  public abstract double getMinSeconds();
  
  public abstract double getCumulativeMinSeconds();
  
  public abstract double getMaxSeconds();
  
  public abstract double getCumulativeMaxSeconds();
  
  public abstract long getCumulativeNumberOfEvents();
  
  public abstract double getEventCountPercentage();
  
  public abstract Double[] getRecentSeconds();
  
  public abstract String getStackTrace();
  
  public abstract long getActiveCount();
}
