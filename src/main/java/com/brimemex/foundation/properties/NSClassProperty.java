/*
 * Typed handle for a property naming a class: value() resolves the key through NSProperties with
 * the stored default class, and setValue writes the class back under that key.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

public class NSClassProperty<T> extends NSPropertyAccessor<Class<? extends T>> {
    
    public NSClassProperty(String key) {
        this(key, null);
    }
    public NSClassProperty(String key, Class<? extends T> defaultValue) {
        super(key, defaultValue);
    }
    public Class<? extends T> value() {
        return NSProperties.classForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(Class<? extends T> value) {
        NSProperties.setClassForKey(value, key());
    }
    
}
