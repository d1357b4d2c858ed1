/*
 * Typed handle for an array-valued property: value() reads the key through NSProperties, falling
 * back to the default given at construction, and setValue writes the array back under the same
 * key.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSProperties;

public class NSArrayProperty<T> extends NSPropertyAccessor<NSArray<T>> {
    
    public NSArrayProperty(String key) {
        this(key, null);
    }
    public NSArrayProperty(String key, NSArray<T> defaultValue) {
        super(key, defaultValue);
    }
    
    public NSArray<T> value() {
        return NSProperties.arrayForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(NSArray<T> value) {
        NSProperties.setArrayForKey(value, key());
    }
    
}
