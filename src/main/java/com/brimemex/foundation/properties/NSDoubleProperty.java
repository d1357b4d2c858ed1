/*
 * Typed handle for a Double property, read and written through NSProperties under its key.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

public class NSDoubleProperty extends NSPropertyAccessor<Double> {
    
    public NSDoubleProperty(String key) {
        this(key, null);
    }
    /**
     * The primitive default is autoboxed, so it cannot be null; the one-argument form passes null
     * instead.
     */
    public NSDoubleProperty(String key, double defaultValue) {
        super(key, defaultValue);
    }
    public NSDoubleProperty(String key, Double defaultValue) {
        super(key, defaultValue);
    }
    
    public Double value() {
        return NSProperties.DoubleForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(Double value) {
        NSProperties.setDoubleForKey(value, key());
    }
    
}
