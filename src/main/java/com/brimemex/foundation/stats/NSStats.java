package com.brimemex.foundation.stats;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSProperties;
import com.brimemex.foundation.NSSizeLimitedLinkedHashMap;
import com.brimemex.foundation.NSValueUtilities;
import com.brimemex.foundation._NSStringUtilities;
import com.brimemex.foundation.stats.event.NSSizeEvent;
import com.brimemex.foundation.stats.event.NSStatsAbstractLiveEvent;
import com.brimemex.foundation.stats.event.NSStatsEvent;
import com.brimemex.foundation.stats.event.NSStatsLiveOtherEvent;
import com.brimemex.foundation.stats.event.NSTimeEvent;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics class with help for recording timing events both elapsed and cumulative.
 */
public class NSStats {

	private static final Logger log = LoggerFactory.getLogger(NSStats.class);

	/**
	 * NSThrowableEvent records a throwable together with the time it was recorded.
	 */
	public static final class NSThrowableEvent {

		/**
		 * The recorded throwable.
		 */
		private final Throwable _throwable;

		/**
		 * Creation date to record when the exception was logged.
		 */
		private final Date _creationDate;

		/**
		 * Default constructor.
		 * 
		 * @param t
		 *            the throwable to record
		 */
		public NSThrowableEvent(Throwable t) {
			_throwable = t;
			_creationDate = new Date();
		}

		/**
		 * @return the recorded throwable
		 */
		public Throwable throwable() {
			return _throwable;
		}

		/**
		 * @return the time this exception occurred
		 */
		public Date creationDate() {
			return _creationDate;
		}

	}

	/**
	 * The MBeanServer being used for JMX transactions.
	 */
	protected static MBeanServer mbs;

	static {
		// The platform MBean server is only fetched when JMX stats are enabled; _recordEvent
		// checks the same property again before using it, so turning the property on after class
		// load leaves mbs null.
		if (NSStats.jmxStatsEnabled()) {
			NSStats.mbs = ManagementFactory.getPlatformMBeanServer();
		}
	}

	/**
	 * Shared Stats instance.
	 */
	private static NSStats _sharedStats;

	/**
	 * Accessor for the shared stats instance.
	 * 
	 * @return the statistics instance for the application
	 */
	public static NSStats sharedStats() {
		return NSStats._sharedStats;
	}

	/**
	 * Sets the shared stats object.
	 * 
	 * @param stats
	 *            the stats object to use
	 */
	public static void setSharedStats(final NSStats stats) {
		NSStats._sharedStats = stats;
	}

	/**
	 * Default character used to delineate top entries in an event.
	 */
	public static final char DELIM = '\t';

	/**
	 * Turns on or off statistics collection.
	 */
	public final static boolean StatsEnabled;

	/**
	 * Flag as to whether or not stack traces will be saved when recording events.
	 */
	public final static boolean AllowStackTraces;

	/**
	 * Size of the bucket for recording time based events.
	 */
	protected static int TimeEventBucketSize;

	/**
	 * Determines the starting exponent for the geometric interval for time events.
	 */
	protected static String TimeEventBucketStartTime;

	/**
	 * Use JMX Based MBeans for top level stats?
	 */
	public static boolean jmxStatsEnabled() {
		return NSProperties.booleanForKeyWithDefault("NSStats.enableJMXStats", false);
	}

	static {
		boolean statsEnabledProperty = false;
		NSStats stats = null;
		boolean allowStackTraces = false;

		try {
			// All settings are read inside one try block; any failure disables stats and leaves
			// the settings not yet read at the defaults set above, so the shared instance can end
			// up null.
			statsEnabledProperty = NSProperties.booleanForKeyWithDefault("NSStats.statsEnabled", true);
			String statsClass = NSProperties.stringForKeyWithDefault("NSStats.className", NSStats.class.getName());
			// The class named by NSStats.className must be an NSStats subclass with a public
			// no-argument constructor, or the cast or instantiation throws.
			stats = (NSStats) Class.forName(statsClass).newInstance();
			allowStackTraces = NSProperties.booleanForKeyWithDefault("NSStats.allowTraces", false);

			/* Set the overall bucket size for all time events. */
			TimeEventBucketSize = NSProperties.intForKeyWithDefault("NSStats.timeEventBucketSize", 8);

			/* Geometric interval spacing exponent start time for time events. */
			TimeEventBucketStartTime = NSProperties.stringForKeyWithDefault("NSStats.timeEventStartTime", "0.5");
		} catch (Exception e) {
			e.printStackTrace();
			statsEnabledProperty = false;
		}
		// The final fields are assigned after the try block so they are set exactly once, even
		// when reading the properties fails.
		StatsEnabled = statsEnabledProperty;
		NSStats.setSharedStats(stats);
		AllowStackTraces = allowStackTraces;
	}

	// ========================================================================
	// Members and constructors

	/**
	 * Base class for monitoring the size, lookups and misses of a cache.
	 */
	public static abstract class NSCacheMonitor implements Comparable<NSCacheMonitor> {

		/**
		 * Static keys array naming the values exposed by a cache monitor.
		 */
		public static final String[] KEYS_ARRAY = { "name", "size", "lookupCount", "currentCacheAccessPercentage", "missCount",
				"currentCacheHitPercentage", "date" };

		/**
		 * The name of the cache.
		 */
		private final String _name;

		/**
		 * The creation date of this monitor.
		 */
		private final Date _creationDate;

		/**
		 * The number of lookups for this cache.
		 */
		private int _lookupCount;

		/**
		 * The number of misses for this cache -- anytime there is a get that does not succeed.
		 */
		private int _missCount;

		/**
		 * Subclass for dictionary monitoring with the size method implemented so that it will return the dictionary size.
		 */
		public final static class NSDictionaryMonitor extends NSCacheMonitor {

			/**
			 * The dictionary associated with this monitor.
			 */
			private final NSDictionary<?, ?> _dictionary;

			/**
			 * Makes a new instance of a dictionary monitor.
			 * 
			 * @param name
			 *            the key name to be associated, with this instance
			 * @param dictionary
			 *            the dictionary object to be monitored
			 */
			private NSDictionaryMonitor(final String name, final NSDictionary<?, ?> dictionary) {
				super(name);
				verifyCache(dictionary);
				_dictionary = dictionary;
			}

			/**
			 * Returns the size of this dictionary. Calls NSDictionary.count().
			 * 
			 * @return the size of the associated dictionary
			 */
			public int size() {
				return _dictionary.count();
			}
		}

		/**
		 * Subclass for NSArray monitoring.
		 */
		public final static class NSArrayMonitor extends NSCacheMonitor {

			/**
			 * The array associated with this monitor.
			 */
			private final NSArray<?> _array;

			/**
			 * Makes a new instance of a NSArray monitor.
			 * 
			 * @param name
			 *            of this entity
			 * @param array
			 *            array object to be monitored
			 */
			private NSArrayMonitor(final String name, final NSArray<?> array) {
				super(name);
				verifyCache(array);
				_array = array;
			}

			/**
			 * Returns the size of this array. Calls the array's count.
			 * 
			 * @return the size of the associated array
			 */
			public int size() {
				return _array.count();
			}
		}

		/**
		 * Subclass for Map monitoring -- uses the Map's size method for size rather than count.
		 */
		public final static class NSMapMonitor extends NSCacheMonitor {
			/**
			 * The map associated with this monitor.
			 */
			private final Map<?, ?> _map;

			/**
			 * Makes a new instance of a Map monitor.
			 * 
			 * @param name
			 *            of this entity
			 * @param map
			 *            object to be monitored
			 */
			private NSMapMonitor(final String name, final Map<?, ?> map) {
				super(name);
				verifyCache(map);
				_map = map;
			}

			/**
			 * Returns the size of this map. Calls the map's size.
			 * 
			 * @return the size of the associated map
			 */
			public int size() {
				return _map.size();
			}
		}

		/**
		 * Subclass for Collection monitoring.
		 */
		public final static class NSCollectionMonitor extends NSCacheMonitor {
			/**
			 * The collection associated w/ this monitor.
			 */
			private final Collection<?> _collection;

			/**
			 * Makes a new instance of a collection monitor.
			 * 
			 * @param name
			 *            of this entity
			 * @param collection
			 *            object to be monitored
			 */
			private NSCollectionMonitor(final String name, final Collection<?> collection) {
				super(name);
				verifyCache(collection);
				_collection = collection;
			}

			/**
			 * Returns the size of this collection. Calls the collection's size.
			 * 
			 * @return the size of the associated collection
			 */
			public int size() {
				return _collection.size();
			}
		}

		/**
		 * Prime constructor.
		 * 
		 * @param name
		 *            of this entity
		 */
		private NSCacheMonitor(final String name) {
			// The name is assigned before the null check, so a null name throws
			// IllegalArgumentException before the creation date is set.
			_name = name;
			if (name == null) {
				throw new IllegalArgumentException("NSCacheMonitor: name cannot be null.");
			}
			_creationDate = new Date();
		}

		/**
		 * Makes a new instance of an NSCacheMonitor.
		 * 
		 * @param name
		 *            of the cache to be monitored
		 * @param dictionary
		 *            dictionary object to be monitored
		 * 
		 * @return created and initialized instance of an NSCacheMonitor
		 */
		public static NSCacheMonitor newInstance(final String name, final NSDictionary<?, ?> dictionary) {
			return new NSDictionaryMonitor(name, dictionary);
		}

		/**
		 * Makes a new instance of an NSCacheMonitor.
		 * 
		 * @param name
		 *            of this entity
		 * @param array
		 *            array object to be monitored
		 * 
		 * @return created and initialized instance of an NSCacheMonitor
		 */
		public static NSCacheMonitor newInstance(final String name, final NSArray<?> array) {
			return new NSArrayMonitor(name, array);
		}

		/**
		 * Makes a new instance of an NSCacheMonitor.
		 * 
		 * @param name
		 *            of this entity
		 * @param map
		 *            map object to be monitored
		 * 
		 * @return created and initialized instance of an NSCacheMonitor
		 */
		public static NSCacheMonitor newInstance(final String name, final Map<?, ?> map) {
			return new NSMapMonitor(name, map);
		}

		/**
		 * Makes a new instance of an NSCacheMonitor.
		 * 
		 * @param name
		 *            of this entity
		 * @param collection
		 *            collection object to be monitored
		 * 
		 * @return created and initialized instance of an NSCacheMonitor
		 */
		public static NSCacheMonitor newInstance(final String name, final Collection<?> collection) {
			return new NSCollectionMonitor(name, collection);
		}

		/**
		 * Returns the name of this cache.
		 * 
		 * @return name of this entity
		 */
		public String name() {
			return _name;
		}

		/**
		 * Returns the date this cache monitor was created.
		 * 
		 * @return date this monitor was created
		 */
		public Date date() {
			return _creationDate;
		}

		/**
		 * Returns the lookup count (includes hits and misses).
		 * 
		 * @return the total number of lookups for this cache
		 */
		public int lookupCount() {
			return _lookupCount;
		}

		/**
		 * Returns the cache miss count.
		 * 
		 * @return the total number of cache misses
		 */
		public int missCount() {
			return _missCount;
		}

		/**
		 * Record a cache lookup.
		 */
		public void recordLookup() {
			// These counters are not synchronized here; NSStats increments them while holding its
			// monitor-map lock.
			_lookupCount++;
		}

		/**
		 * Record a cache miss.
		 */
		public void recordMiss() {
			_missCount++;
		}

		/**
		 * Returns the current cache access percentage. Calculates by dividing the value the monitor has collected by the
		 * overall request counter in the sharedStats instance.
		 * 
		 * @return the lookups of this cache as a percentage of the total request count
		 */
		public float currentCacheAccessPercentage() {
			// This requires the shared stats instance to be set; a null instance throws a
			// NullPointerException.
			long count = NSStats.sharedStats().totalRequestCount();
			// A zero request count returns 0 instead of dividing by zero.
			if (count == 0) {
				return 0;
			}
			return currentCacheAccessPercentage((float) count);
		}

		/**
		 * Returns the current cache access percentage. Calculates by dividing by the value that has been entered.
		 * 
		 * @param totalRequestCount
		 *            the reference totalRequestCount
		 * @return the total cache access percentage (percent = this cache's lookups / total number of requests)
		 */
		public float currentCacheAccessPercentage(final float totalRequestCount) {
			// For example, 25 lookups against 200 requests gives 12.5 percent. A totalRequestCount
			// of 0 gives infinity or NaN here, because this overload does not check for it.
			return 100 * (((float) _lookupCount) / totalRequestCount);
		}

		/**
		 * Returns the current cache hit percentage. Calculates by finding how many lookups were not misses.
		 * 
		 * @return the percentage hits on this cache
		 */
		public float currentCacheHitPercentage() {
			if (_lookupCount > 0) {
				// Hits are lookups minus misses, so 40 lookups with 10 misses gives 75 percent.
				// Misses recorded without matching lookups can push this below zero.
				return 100 * (((float) (_lookupCount - _missCount)) / ((float) _lookupCount));
			}
			return 0;
		}

		/**
		 * Returns the current size of the cache being monitored.
		 * 
		 * @return the number of entries in the cache
		 */
		public abstract int size();

		/**
		 * Compares two cache monitors with respect to their size; larger caches sort first.
		 * 
		 * @param otherObject
		 *            the object to compare with
		 * 
		 * @return the result of comparing the other monitor's size with this one's
		 * 
		 */
		public int compareTo(final NSCacheMonitor otherObject) {
			// The arguments are reversed so that larger caches sort first.
			return NSValueUtilities.compare(otherObject.size(), this.size());
		}

		/**
		 * Checks to see if the cache is valid. Throws an exception if not.
		 * 
		 * @param cache
		 *            the cache to check for validity
		 * 
		 * @throws IllegalArgumentException
		 *             if the cache is null
		 */
		protected void verifyCache(final Object cache) {
			if (cache == null) {
				throw new IllegalArgumentException("NSCacheMonitor: cache cannot be null.");
			}
		}

	}

	// ----- BEGIN Member Variables -------/

	/**
	 * All of the caches being monitored.
	 */
	private final Map<String, NSCacheMonitor> _allMonitoredCaches = new HashMap<String, NSCacheMonitor>(8);

	/**
	 * This holds all of the "other" events collected.
	 */
	protected final Map<String, NSStatsAbstractLiveEvent> _otherEvents;

	/**
	 * This holds the time events collected.
	 */
	protected final Map<String, NSTimeEvent> _otherTimeEvents;

	/**
	 * Size events collected.
	 */
	protected final Map<String, NSSizeEvent> _sizeEvents;

	/**
	 * The total number of requests counted.
	 */
	private long _totalRequests;

	/**
	 * The total number of time events to keep in memory for moving average calculation. Defaults to 100. Use property
	 * "NSStats.movingAverageSampleSize" to change it.
	 */
	protected final int _movingAverageSampleSize;

	/**
	 * Time checkpoint for reset of cumulative members.
	 */
	private long _cumulativesTimeCheckpoint;

	/**
	 * Creation date of the NSStats object.
	 */
	private final Date _creationDate;

	/**
	 * All of the recent exceptions logged.
	 */
	private final List<NSThrowableEvent> _recentThrowables;

	/**
	 * The total number of exceptions logged.
	 */
	private long _totalExceptions;

	// ----- END Member Variables -------/

	// ========================================================================
	// Public members

	/**
	 * Property for the moving average sample size.
	 */
	public final static String NSStatsMovingAverageSampleSizeKey = "NSStats.movingAverageSampleSize";

	/**
	 * String constants for Property names.
	 */
	public final static String OtherEventsMapSizeKey = "NSOtherEventsMapSize";
	public final static String OtherTimeEventsMapSizeKey = "NSOtherTimeEventsMapSize";
	public final static String SizeEventsMapSizeKey = "NSSizeEventsMapSize";

	/**
	 * Constructs a NSStats object.
	 */
	public NSStats() {
		// These factory methods are called from the constructor, so subclass overrides run before
		// the subclass's own fields are initialized.
		_otherEvents = newOtherEventsMap();
		_otherTimeEvents = newOtherTimeEventsMap();
		_sizeEvents = newSizeEventsMap();
		_movingAverageSampleSize = NSProperties.intForKeyWithDefault(NSStatsMovingAverageSampleSizeKey, 100);
		_cumulativesTimeCheckpoint = System.currentTimeMillis();
		_creationDate = new Date();
		// The list is synchronized for single calls; recordException also locks on it for its size
		// check and removal.
		_recentThrowables = Collections.synchronizedList(new ArrayList<NSThrowableEvent>(4));
	}

	/**
	 * Returns a new instance of a Map for storing "other" events.
	 * 
	 * This can be overridden by a subclass to change the type or properties of the Map used to store "other" events.
	 * 
	 * @return New instance of a map to store "other" events.
	 */
	protected Map<String, NSStatsAbstractLiveEvent> newOtherEventsMap() {
		// The map is bounded at 120 entries by default.
		return Collections.synchronizedMap(new NSSizeLimitedLinkedHashMap<String, NSStatsAbstractLiveEvent>(NSProperties.intForKeyWithDefault(OtherEventsMapSizeKey, 120), false, null));
	}

	/**
	 * Returns a new instance of a Map for storing "other time" events. This map will keep track of the number of seconds
	 * the time event took to execute. This can be overridden by a subclass to change the type or properties of the Map
	 * used to store "other time" events.
	 * 
	 * @return New instance of a map for storing "other" time events.
	 */
	protected Map<String, NSTimeEvent> newOtherTimeEventsMap() {
		return Collections.synchronizedMap(new NSSizeLimitedLinkedHashMap<String, NSTimeEvent>(NSProperties.intForKeyWithDefault(OtherTimeEventsMapSizeKey, 120), false, null));
	}

	/**
	 * Returns a new instance of a Map for storing size events.
	 * 
	 * This can be overridden by a subclass to change the type or properties of the Map used to store size events.
	 * 
	 * @return New instance of a Map for storing size events
	 */
	protected Map<String, NSSizeEvent> newSizeEventsMap() {
		// The default limit of -1 is passed on as is; what it means is decided by
		// NSSizeLimitedLinkedHashMap.
		return Collections.synchronizedMap(new NSSizeLimitedLinkedHashMap<String, NSSizeEvent>(NSProperties.intForKeyWithDefault(SizeEventsMapSizeKey, -1), false, null));
	}

	/**
	 * Returns the date the Statistics object was created.
	 * 
	 * @return date this object was created.
	 */
	public Date creationDate() {
		return _creationDate;
	}

	/**
	 * The moving average sample size.
	 * 
	 * @return The total number of time events to keep in memory for running average calculation.
	 */
	public int movingAverageSampleSize() {
		return _movingAverageSampleSize;
	}

	// Reset functions

	/**
	 * Returns the cumulatives checkpoint date time as a string.
	 * 
	 * @return the checkpoint time as date.toString()
	 */
	public String cumulativesTimeCheckpoint() {
		return new Date(_cumulativesTimeCheckpoint).toString();
	}

	/**
	 * Resets the cumulative stats of the "other" events and the time events.
	 */
	public void resetCumulatives() {
		resetCumulatives(_otherEvents);
		resetTimeCumulatives(_otherTimeEvents);
		// The checkpoint is taken after both resets. Size events are not reset here.
		_cumulativesTimeCheckpoint = System.currentTimeMillis();
	}

	/**
	 * Resets the cumulatives of a map of live events.
	 * 
	 * @param events
	 *            name and event map to reset
	 */
	public void resetCumulatives(final Map<String, ? extends NSStatsAbstractLiveEvent> events) {
		// Iterating a synchronized map needs the caller to hold its lock, or concurrent puts can
		// cause a ConcurrentModificationException.
		synchronized (events) {
			Iterator<? extends NSStatsAbstractLiveEvent> i = events.values().iterator();
			while (i.hasNext()) {
				i.next().resetcumulatives();
			}
		}
	}

	/**
	 * Resets the cumulatives of a map of time events.
	 * 
	 * @param events
	 *            name and time event map to reset
	 */
	public void resetTimeCumulatives(final Map<String, ? extends NSTimeEvent> events) {
		// Same rule as above: the lock must be held while iterating.
		synchronized (events) {
			Iterator<? extends NSTimeEvent> i = events.values().iterator();
			while (i.hasNext()) {
				i.next().resetcumulatives();
			}
		}
	}

	/**
	 * A synchronized getter that returns the total request count.
	 * 
	 * @return the total number of requests counted.
	 */
	public synchronized long totalRequestCount() {
		return _totalRequests;
	}

	/**
	 * A synchronized method for incrementing the number of requests.
	 */
	public synchronized void incrementRequestCount() {
		_totalRequests++;
	}

	/**
	 * Returns the total number of exceptions this statistics manager has handled.
	 * 
	 * @return total number of exceptions
	 */
	public long totalExceptionCount() {
		return _totalExceptions;
	}

	/**
	 * Returns the most recent exceptions logged.
	 * 
	 * @return recent exceptions
	 */
	public List<NSThrowableEvent> recentThrowables() {
		return _recentThrowables;
	}

	/**
	 * Generates the JMX name for an event by replacing colons with spaces.
	 * 
	 * @param event
	 *            <code>String</code> event name
	 * @return <code>String</code> MBean event name
	 */
	protected String jmxEventName(String event) {
		// A colon is replaced because it would be read as the domain separator in the ObjectName
		// built in _recordEvent.
		return event.replaceAll(":", " ");
	}

	/**
	 * Records an event to the events map.
	 * 
	 * @param events
	 *            the events container
	 * @param event
	 *            the event to record into, a unique identifier
	 * @param checkpoint
	 *            starting millisecond time
	 * @param stopTime
	 *            the ending millisecond time
	 * 
	 * @return the value passed in for the stopTime
	 */
	protected long _recordEvent(final Map<String, NSStatsAbstractLiveEvent> events, final String event, final boolean recordExceptions, final long checkpoint, final long stopTime) {
		return _recordEvent(events, event, recordExceptions, checkpoint, stopTime, 1L);
	}

	/**
	 * Records an event to the events map.
	 * 
	 * @param events
	 *            the events container
	 * @param event
	 *            the event to record into, a unique identifier
	 * @param checkpoint
	 *            starting millisecond time
	 * @param stopTime
	 *            the ending millisecond time
	 * @param bytes
	 *            the count involved in this event
	 * 
	 * @return the value passed in for the stopTime
	 */
	protected long _recordEvent(final Map<String, NSStatsAbstractLiveEvent> events, final String event, final boolean recordExceptions, final long checkpoint, final long stopTime, long bytes) {
		NSStatsAbstractLiveEvent liveEvent;
		NSStatsLiveOtherEvent otherEvent;

		// The lookup, creation and insertion share one lock on the map so two threads recording a
		// new name cannot each create and register a separate event.
		synchronized (events) {
			liveEvent = events.get(event);

			if (liveEvent == null) {
				liveEvent = otherEvent = new NSStatsLiveOtherEvent(event, _movingAverageSampleSize, recordExceptions);

				// JMX registration happens once per event name, only when the event is first
				// created, and a failure is only logged; the event is still stored and counted.
				if (NSStats.jmxStatsEnabled()) {
					try {
						/*
						 * StringBuilder for the building of Object Name string to be used to identify the JMX event.
						 */
						StringBuilder objectName = new StringBuilder("com.brimemex.appserver.stats:type=").append(jmxEventName(event));
						String objectNameString = objectName.toString();

						log.info("JMXBeanInit: " + objectNameString);

						ObjectName mbeanName = new ObjectName(objectNameString);

						NSStats.mbs.registerMBean(otherEvent, mbeanName);
					} catch (Exception exception) {
						log.error(exception.getMessage(), exception);
					}
				}
				// The event is stored even if MBean registration failed, so later calls find it
				// and do not try to register again.
				events.put(event, liveEvent);
			}
		}
		// Adding the sample happens outside the map lock; concurrent adds to one event rely on the
		// event's own handling.
		liveEvent.add(checkpoint, stopTime, bytes);

		return stopTime;
	}

	/**
	 * Records a time event to the time event map.
	 * 
	 * This function is for recording a time event that took the given number of milliseconds.
	 * 
	 * @param timeEvents
	 *            the events container
	 * @param event
	 *            the event to record into, a unique identifier
	 * @param checkpoint
	 *            elapsed time in milliseconds
	 */
	public void recordTimeEvent(final Map<String, NSTimeEvent> timeEvents, final String event, long checkpoint) {
		NSTimeEvent timeEvent;
		try {
			if (timeEvents == null) {
				return;
			}
			// A null name is only logged when the property asks for it; recording then goes on
			// under the null key.
			if (event == null && NSProperties.booleanForKeyWithDefault("NSStats.logNullEventNames", false)) {
				log.error("Attempt to record null eventName in recordTimeEvent", new Exception("recordTimeEvent: null event name"));
			}
			synchronized (timeEvents) {
				timeEvent = timeEvents.get(event);

				if (timeEvent == null) {
					// Every new time event shares the bucket count and start value read at class
					// load; a start time that does not parse as a float makes this throw, and the
					// catch below logs it.
					timeEvent = new NSTimeEvent(event, TimeEventBucketSize, Float.parseFloat(TimeEventBucketStartTime));
					timeEvents.put(event, timeEvent);
				}
			}
			// Dividing by 1000.0F converts milliseconds to seconds as a float, for example 250
			// becomes 0.25.
			timeEvent.add(checkpoint / 1000.0F);
		} catch (Throwable t) {
			log.error("Failed to record time event for '" + event + "'.", t);
		}
	}

	/**
	 * Records time and other info about an event.
	 * 
	 * @param eventName
	 *            the event to record into, a unique identifier
	 * @param checkpoint
	 *            starting millisecond time
	 * @param maxExpectedCheckpointDrift
	 *            the number of millis of drift that should trigger an error, default is 0
	 * @param otherEvents
	 *            Map which will contain other events
	 * @param timeEvents
	 *            Map which will contain time events
	 * 
	 * @return the stopTime
	 */
	protected long _recordEvent(final String eventName, final long checkpoint, final long maxExpectedCheckpointDrift, final Map<String, NSStatsAbstractLiveEvent> otherEvents, final Map<String, NSTimeEvent> timeEvents, final boolean recordExceptions) {
		return _recordEvent(eventName, checkpoint, maxExpectedCheckpointDrift, otherEvents, timeEvents, recordExceptions, 1L);
	}

	/**
	 * Records time and other info about an event.
	 * 
	 * @param eventName
	 *            the event to record into, a unique identifier
	 * @param checkpoint
	 *            starting millisecond time
	 * @param maxExpectedCheckpointDrift
	 *            the number of millis of drift that should trigger an error, default is 0
	 * @param otherEvents
	 *            Map which will contain other events
	 * @param timeEvents
	 *            Map which will contain time events
	 * @param bytes
	 *            the count involved in this event
	 * 
	 * @return the stopTime
	 */
	protected long _recordEvent(final String eventName, final long checkpoint, final long maxExpectedCheckpointDrift, final Map<String, NSStatsAbstractLiveEvent> otherEvents, final Map<String, NSTimeEvent> timeEvents, final boolean recordExceptions, long bytes) {
		try {
			// A zero checkpoint makes the stop time zero as well, so the event is recorded with
			// zero elapsed time instead of the full epoch time since 1970.
			final long stopTime = (checkpoint == 0 ? 0 : System.currentTimeMillis());
			// With the default drift of 0 this fires whenever the clock reads earlier than the
			// start time; a caller-supplied drift widens that tolerance by that many milliseconds.
			// The error is only logged, and the event is still recorded with its negative
			// duration.
			if (stopTime + maxExpectedCheckpointDrift < checkpoint) {
				log.error("The event '" + eventName + "' had an end time that was less than the start time (end=" + stopTime + " vs start=" + checkpoint + ")",
										new RuntimeException("This logged exception is just to help track down the root cause of the negative timing information."));
			}

			// The live event is recorded first and the time event second, both using the same stop
			// time, so the two maps agree on the duration of a single call.
			final long retVal = _recordEvent(otherEvents, eventName, recordExceptions, checkpoint, stopTime, bytes);
			// Elapsed milliseconds go in here; recordTimeEvent converts them to seconds, so a 1500
			// ms event lands in the histogram as 1.5.
			recordTimeEvent(timeEvents, eventName, (stopTime - checkpoint));
			return retVal;
		} catch (Throwable t) {
			// When our stats code has problems, we don't want to fail the application
			// because of it.
			log.error("Failed to record event for '" + eventName + "'.", t);
			// Any failure is swallowed so statistics code never breaks the caller; the current
			// time is returned in place of the stop time.
			return System.currentTimeMillis();
		}
	}

	/**
	 * Records an event to the map that starts at checkpoint and ends when this method is invoked.
	 * 
	 * @param event
	 *            The event name.
	 * @param checkpoint
	 *            The start time of this event.
	 * @param count
	 *            The count involved in this event.
	 * 
	 * @return the stopTime.
	 */
	public long recordCountEvent(final String event, final long checkpoint, long count) {
		return _recordEvent(event, checkpoint, 0, _otherEvents, _otherTimeEvents, false, count);
	}

	public long recordCountEvent(final String event, long count) {
		// The start time is pushed back by count seconds, so the recorded duration in seconds
		// equals count: count 3 gives a 3000 ms span and a time event of 3.0. The count is not
		// passed on as the byte count, which stays 1.
		return _recordEvent(event, System.currentTimeMillis() - (count * 1000), 0, _otherEvents, _otherTimeEvents, false);
	}

	/**
	 * Records an event to the map that starts at checkpoint and ends when this method is invoked.
	 * 
	 * @param dimension
	 *            The dimension name.
	 * @param value
	 *            The value of the dimension.
	 * @param event
	 *            The event name.
	 * @param checkpoint
	 *            The start time of this event.
	 * 
	 * @return the stopTime.
	 */
	public long recordDimensionalEvent(final String dimension, final String value, final String event, final long checkpoint) {
		// The pipe-delimited name keeps dimension, value and event apart in one key, for example
		// "||region||eu||login||".
		String otherEvent = "||" + dimension + "||" + value + "||" + event + "||";
		return _recordEvent(otherEvent, checkpoint, 0, _otherEvents, _otherTimeEvents, false);
	}

	/**
	 * Records an event to the map that starts at checkpoint and ends when this method is invoked.
	 * 
	 * @param event
	 *            The event name.
	 * @param checkpoint
	 *            The start time of this event.
	 * 
	 * @return the stopTime.
	 */
	public long recordEvent(final String event, final long checkpoint) {
		return _recordEvent(event, checkpoint, 0, _otherEvents, _otherTimeEvents, false);
	}

	/**
	 * Records an event to the map that starts at checkpoint and ends when this method is invoked.
	 * 
	 * @param event
	 *            The event name.
	 * @param checkpoint
	 *            The start time of this event.
	 * @param recordExceptions
	 * 
	 * @return the stopTime.
	 */
	public long recordEvent(final String event, final long checkpoint, boolean recordExceptions) {
		return _recordEvent(event, checkpoint, 0, _otherEvents, _otherTimeEvents, recordExceptions);
	}

	/**
	 * Records an event to the map that starts at checkpoint and ends when this method is invoked.
	 * 
	 * @param event
	 *            The event name.
	 * @param checkpoint
	 *            The start time of this event.
	 * @param maxExpectedCheckpointDrift
	 *            The number of millis of drift that should be tolerated.
	 * 
	 * @return the stopTime.
	 */
	public long recordEvent(final String event, final long checkpoint, final long maxExpectedCheckpointDrift) {
		return _recordEvent(event, checkpoint, maxExpectedCheckpointDrift, _otherEvents, _otherTimeEvents, false);
	}

	/**
	 * Records an event to the map that starts at checkpoint and ends when this method is invoked.
	 * 
	 * @param event
	 *            The event name.
	 * @param checkpoint
	 *            The start time of this event.
	 * @param maxExpectedCheckpointDrift
	 *            The number of millis of drift that should be tolerated.
	 * @param recordExceptions
	 * 
	 * @return the stopTime.
	 */
	public long recordEvent(final String event, final long checkpoint, final long maxExpectedCheckpointDrift, boolean recordExceptions) {
		return _recordEvent(event, checkpoint, maxExpectedCheckpointDrift, _otherEvents, _otherTimeEvents, recordExceptions);
	}

	/**
	 * Returns the event object for a given event name.
	 * 
	 * @param event
	 *            the name of the event to be retrieved.
	 * 
	 * @return a statistics wrapper object for the named event.
	 */
	public NSStatsEvent getEvent(String event) {
		// This returns null when no event has been recorded under that name.
		return _otherEvents.get(event);
	}

	/**
	 * Returns the size event object for a given event name.
	 * 
	 * @param event
	 *            the name of the size event to be retrieved.
	 * 
	 * @return a statistics wrapper object for the named size event.
	 */
	public NSSizeEvent getSizeEvent(String event) {
		return _sizeEvents.get(event);
	}

	/**
	 * Adds to an existing size event or creates a new one and adds to it.
	 * 
	 * @param event
	 *            associated with this size event
	 * @param size
	 *            the size value to be added
	 */
	public void recordSizeEvent(final String event, final int size) {
		NSSizeEvent sizeEvent;
		try {
			// Creation and insertion of a new size event share one lock so a name is only ever
			// created once.
			synchronized (_sizeEvents) {
				sizeEvent = _sizeEvents.get(event);

				if (sizeEvent == null) {
					// New size events start with a constructor argument of 1, unlike live events,
					// which use the moving average sample size.
					sizeEvent = new NSSizeEvent(event, 1);
					_sizeEvents.put(event, sizeEvent);
				}
			}

			sizeEvent.add(size);
		} catch (Throwable t) {
			log.error("Failed to record size event for '" + event + "'.", t);
		}
	}

	/**
	 * General function to get an array of events, optionally filtered by a name pattern and sorted by a comparator.
	 * 
	 * @param comparator
	 *            the comparator to order by, or null for no ordering
	 * @param eventPattern
	 *            the pattern event names must match, or null or empty for all events
	 * @param events
	 *            the events to choose from
	 * 
	 * @return array of the matching events
	 */
	@SuppressWarnings("unchecked")
	protected <E extends NSStatsEvent> NSStatsEvent[] _events(final Comparator<? super E> comparator, final String eventPattern, Map<String, ? extends E> events) {
		List<E> eventArray;
		Iterator<? extends NSStatsEvent> iterator;

		// The values are copied under the map lock so filtering and sorting can run without
		// holding it.
		synchronized (events) {
			eventArray = new ArrayList<E>(events.size());
			eventArray.addAll(events.values());
		}
		if (eventPattern != null && !eventPattern.equals("")) {
			if (log.isDebugEnabled()) {
				log.debug("_events()/eventsPattern: " + eventPattern);
			}

			for (iterator = eventArray.iterator(); iterator.hasNext();) {
				NSStatsEvent event = iterator.next();
				String name = event.name();
				// A null event name is matched as an empty string so the pattern test never sees
				// null.
				if (!_NSStringUtilities.stringMatchesPattern((name == null ? "" : name), eventPattern, true)) {
					iterator.remove();
				}
			}
		}

		if (comparator != null) {
			Collections.sort(eventArray, comparator);
		}

		return eventArray.toArray(new NSStatsEvent[eventArray.size()]);
	}

	/**
	 * Returns all of the other events sorted by a given key.
	 * 
	 * @param comparator
	 *            the key to be sorted by
	 * 
	 * @return all other events sorted by a given key
	 * 
	 * @see NSStatsLiveOtherEvent
	 */
	public NSStatsEvent[] otherEvents(final Comparator<? super NSStatsAbstractLiveEvent> comparator) {
		return otherEvents(comparator, null);
	}

	/**
	 * Returns all of the other events sorted by a given key.
	 * 
	 * @param comparator
	 *            the key to be sorted by
	 * @param eventsPattern
	 *            the pattern to be used for filtering on event names
	 * 
	 * @return all other events sorted by a given key
	 * 
	 * @see NSStatsLiveOtherEvent
	 */
	public NSStatsEvent[] otherEvents(final Comparator<? super NSStatsAbstractLiveEvent> comparator, final String eventsPattern) {
		return _events(comparator, eventsPattern, _otherEvents);
	}

	/**
	 * Returns all of the size events.
	 * 
	 * @return all size events
	 */
	public NSSizeEvent[] sizeEvents() {
		// Copying relies on the synchronized map wrapper; addAll iterates the values view without
		// holding the map lock.
		List<NSSizeEvent> eventArray = new ArrayList<NSSizeEvent>(_sizeEvents.size());
		eventArray.addAll(_sizeEvents.values());
		return eventArray.toArray(new NSSizeEvent[eventArray.size()]);
	}

	/**
	 * Returns all of the time events.
	 * 
	 * @return all time events
	 */
	public NSTimeEvent[] otherTimeEvents() {
		// Copying relies on the synchronized map wrapper; addAll iterates the values view without
		// holding the map lock.
		List<NSTimeEvent> eventArray = new ArrayList<NSTimeEvent>(_otherTimeEvents.size());
		eventArray.addAll(_otherTimeEvents.values());
		return eventArray.toArray(new NSTimeEvent[eventArray.size()]);
	}

	/**
	 * Logs an exception to the statistics manager.
	 * 
	 * @param throwable
	 *            Throwable that was thrown
	 */
	public synchronized void recordException(Throwable throwable) {
		// The list keeps at most 10 entries: the oldest is dropped before the new one is added
		// below.
		synchronized (_recentThrowables) {
			// Limit the number of throwables logged to 10.
			if (_recentThrowables.size() >= 10) {
				_recentThrowables.remove(0);
			}
		}
		// Check to see if the exception is an InvocationTargetException
		if (throwable instanceof InvocationTargetException) {
			// Reflection wraps the real failure, so the target exception is stored instead of the
			// wrapper.
			throwable = ((InvocationTargetException) throwable).getTargetException();
		}

		NSThrowableEvent event = new NSThrowableEvent(throwable);
		// The method is synchronized, so concurrent calls neither grow the list past 10 entries
		// nor lose increments.
		_recentThrowables.add(event);
		_totalExceptions++;
	}

	/**
	 * Adds a cache to the list of monitored caches using a passed in name.
	 * 
	 * @param name
	 *            of the cache to monitor
	 * @param cacheMonitor
	 *            the cache monitor to register
	 */
	private void putMonitoredCache(final String name, final NSCacheMonitor cacheMonitor) {
		synchronized (_allMonitoredCaches) {
			// A second monitor under the same name replaces the first, dropping its counts.
			_allMonitoredCaches.put(name, cacheMonitor);
		}
	}

	/**
	 * Removes a cache previously being monitored from the list.
	 * 
	 * @param name
	 *            of the monitored cache that is to be removed
	 */
	public void unmonitorCache(final String name) {
		synchronized (_allMonitoredCaches) {
			_allMonitoredCaches.remove(name);
		}
	}

	/**
	 * Determines if a cache is being monitored.
	 * 
	 * @param name
	 *            cache name to check for monitoring
	 * @return true if name refers to an actively monitored cache, false otherwise
	 */
	public boolean isMonitoringCache(final String name) {
		synchronized (_allMonitoredCaches) {
			return _allMonitoredCaches.containsKey(name);
		}
	}

	/**
	 * Overloaded accessor for monitoring a dictionary.
	 * 
	 * @param name
	 *            of the dictionary to monitor
	 * @param dictionary
	 *            the dictionary object to monitor
	 *            <p/>
	 */
	public void monitorCache(final String name, final NSDictionary<?, ?> dictionary) {
		NSCacheMonitor cacheMonitor = NSCacheMonitor.newInstance(name, dictionary);
		putMonitoredCache(name, cacheMonitor);
	}

	/**
	 * Overloaded accessor for monitoring a NSArray.
	 * 
	 * @param name
	 *            of the array to add to the monitor
	 * @param array
	 *            NSArray to be turned into an NSCacheMonitor
	 *            <p/>
	 */
	public void monitorCache(final String name, final NSArray<?> array) {
		NSCacheMonitor cacheMonitor = NSCacheMonitor.newInstance(name, array);
		putMonitoredCache(name, cacheMonitor);
	}

	/**
	 * Overloaded accessor for monitoring a collection.
	 * 
	 * @param name
	 *            of the collection to add to the monitor
	 * @param collection
	 *            Collection to be turned into an NSCacheMonitor
	 */
	public void monitorCache(final String name, final Collection<?> collection) {
		NSCacheMonitor cacheMonitor = NSCacheMonitor.newInstance(name, collection);
		putMonitoredCache(name, cacheMonitor);
	}

	/**
	 * Overloaded accessor for monitoring a Map.
	 * 
	 * @param name
	 *            of the Map to add to the monitor
	 * @param map
	 *            Map to be turned into an NSCacheMonitor
	 *            <p/>
	 */
	public void monitorCache(final String name, final Map<?, ?> map) {
		NSCacheMonitor cacheMonitor = NSCacheMonitor.newInstance(name, map);
		putMonitoredCache(name, cacheMonitor);
	}

	/**
	 * Returns an array of all sorted caches being monitored.
	 * 
	 * @return array of all sorted cache monitors
	 */
	public NSCacheMonitor[] cacheMonitors() {
		NSCacheMonitor[] cacheMonitors;
		synchronized (_allMonitoredCaches) {
			cacheMonitors = _allMonitoredCaches.values().toArray(new NSCacheMonitor[0]);
		}
		// Sorting is done on the copied array outside the lock; compareTo orders larger caches
		// first.
		Arrays.sort(cacheMonitors);
		return cacheMonitors;
	}

	/**
	 * Increments the lookup count for a given cache monitor name.
	 * 
	 * @param name
	 *            of the monitored cache that was looked up
	 */
	public void recordCacheLookup(final String name) {
		try {
			synchronized (_allMonitoredCaches) {
				NSCacheMonitor cacheMonitor = _allMonitoredCaches.get(name);
				// An unknown name gives a null monitor and a NullPointerException, which the catch
				// below turns into a logged error.
				cacheMonitor.recordLookup();
			}
		} catch (Throwable t) {
			log.error("Failed to record cache lookup for '" + name + "'.", t);
		}
	}

	/**
	 * Increments the miss count for a given cache monitor name.
	 * 
	 * @param name
	 *            of the monitored cache that was missed
	 */
	public void recordCacheMiss(final String name) {
		try {
			synchronized (_allMonitoredCaches) {
				NSCacheMonitor cacheMonitor = _allMonitoredCaches.get(name);
				// An unknown name gives a null monitor and a NullPointerException, which the catch
				// below turns into a logged error.
				cacheMonitor.recordMiss();
			}
		} catch (Throwable t) {
			log.error("Failed to record cache miss for '" + name + "'.", t);
		}
	}
}
