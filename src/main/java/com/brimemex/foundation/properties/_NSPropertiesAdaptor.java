package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

import java.util.Map;
import java.util.Properties;

/**
 * Installed as the system Properties object, it sends writes to NSProperties; any other instance
 * acts as plain Properties.
 */
public class _NSPropertiesAdaptor extends Properties {
    
	/**
     * @see Properties#setProperty(String, String)
     */
    @Override
	public Object setProperty(String key, String value) {
        // An identity check, so only the instance currently installed as the system properties
        // forwards writes.
        if (System.getProperties() == this) {
            return NSProperties._setPropertyForKey(value, key);
        }
        else
            // this is just java.util.Properties
            return super.setProperty(key, value);
    }

    /**
     * @see Properties#put(Object, Object)
     */
    @Override
	public Object put(Object key, Object value) {
        if (System.getProperties() == this)
            return NSProperties._setPropertyForKey(value.toString(), key.toString());
        else
            // this is just java.util.Properties
            return super.put(key, value);
    }

    /**
     * @see Properties#putAll(java.util.Map)
     */
    @Override
	public void putAll(Map<? extends Object, ? extends Object> properties) {
        if (System.getProperties() == this)
            NSProperties._putAll(properties);
        else
            super.putAll(properties);
    }

    /**
     * @see Properties#remove(Object)
     */
    @Override
    public Object remove(Object key) {
        if (System.getProperties() == this)
            return NSProperties._setPropertyForKey(null, key.toString());
        else
            // this is just java.util.Properties
            return super.remove(key.toString());
    }

    /** 
     * Set a system property, as in {@link System#setProperty(String, String)}, directly without
     * propagating the property definition to the properties coordinator. Please note that this might
     * lead to the property in the coordinator and the system property not matching anymore.
     * A null value removes the property.
     * 
     * @see System#setProperty(String, String)
     */
    public void _setProperty(String key, String value) {
        // Bypasses the coordinator through the superclass methods, so it never calls the
        // overridden put or remove.
        if (value == null)
            super.remove(key);
        else
            super.put(key, value);
    }

    protected void loadFromNSProperties(NSPropertiesCoordinator coordinator) {
        // Holds the same lock Hashtable methods use, so other threads do not see the cleared map
        // before it is refilled.
        synchronized (this) {
            super.clear();
            for (String key : coordinator.allKeys()) {
                NSPropertyValue value = coordinator._getPropertyValueForKey(key);
                // Keys whose current value is null are left out, because Hashtable rejects null
                // values.
                if (value != null && value.currentValue() != null)
                    super.put(key, value.currentValue());
            }
        }
    }

}
