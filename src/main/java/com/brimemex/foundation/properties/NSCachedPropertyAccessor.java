package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

/**
 * A cached property accessor. Multiple calls to reload property values are eliminated by caching them in memory.
 * The property value is guaranteed to be the latest loaded value.
 */
public class NSCachedPropertyAccessor<T> {
    private NSPropertyAccessor<T> _propertyAccessor;
    
    /**
     * Volatile so readers on other threads see the latest value and timestamp written.
     */
    private volatile T _lastValue;
    private volatile long _loadingTimestamp;
    
    /**
     * @param accessor the accessor whose value is cached
     */
    public NSCachedPropertyAccessor(NSPropertyAccessor<T> accessor) {
	_propertyAccessor = accessor;
	// Zero forces the first value() call to load, assuming the coordinator timestamp is never
	// zero.
	_loadingTimestamp = 0;
    }

    
    /**
     * 
     * @return latest loaded value for property.
     */
    public T value() {
	long lastLoadingTimestamp = _loadingTimestamp;
	long loadingTimestamp =  NSProperties.loadingTimestamp().getTime();
	
	// Any change of the global loading timestamp, forward or back, triggers a reload.
	if(loadingTimestamp != lastLoadingTimestamp) {
	    // race condition, not an issue really
	    // worst case would result in potential recomputation of _lastValue on concurrent spots - 
	    //but let's not be pedantic about this, it does not have a serious enough impact.
	    _lastValue = _propertyAccessor.value();
	    _loadingTimestamp = loadingTimestamp;
	}
	
	return _lastValue;
    }
    
    /**
     * Sets the property to `value' and updates the loadingTimestamp to prevent the cache from storing the old value in lastValue
     * @param value
     */
    public void setValue(T value) {
	    _propertyAccessor.setValue(value);
	    _lastValue = value;
	    // Records the current timestamp so the next read keeps the value just set instead of
	    // reloading.
	    _loadingTimestamp = NSProperties.loadingTimestamp().getTime();
    }
    
    /**
     * Returns a reference to this cache's property accessor
     * @return the wrapped property accessor
     */
    public NSPropertyAccessor<T> propertyAccessor() {
	return _propertyAccessor;
    }
 }
