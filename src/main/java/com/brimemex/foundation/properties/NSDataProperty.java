/*
 * Typed handle for an NSData property: value() reads the key through NSProperties with the stored
 * default, and setValue writes the data back under that key.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSProperties;

public class NSDataProperty extends NSPropertyAccessor<NSData> {
    
    public NSDataProperty(String key) {
        this(key, null);
    }
    public NSDataProperty(String key, NSData defaultValue) {
        super(key, defaultValue);
    }
    public NSData value() {
        return NSProperties.dataForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(NSData value) {
        NSProperties.setDataForKey(value, key());
    }
    
}
