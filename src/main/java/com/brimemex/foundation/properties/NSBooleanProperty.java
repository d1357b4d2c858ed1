/*
 * Typed handle for a boolean property, read and written through NSProperties under its key.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

public class NSBooleanProperty extends NSPropertyAccessor<Boolean> {
    
    public NSBooleanProperty(String key) {
        this(key, null);
    }
    public NSBooleanProperty(String key, Boolean defaultValue) {
        super(key, defaultValue);
    }
    /**
     * The primitive default is autoboxed, so it is never null, unlike the one-argument form.
     */
    public NSBooleanProperty(String key, boolean defaultValue) {
        super(key, defaultValue);
    }
    
    public Boolean value() {
        return NSProperties.BooleanForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(Boolean value) {
        NSProperties.setBooleanForKey(value, key());
    }
    
}
