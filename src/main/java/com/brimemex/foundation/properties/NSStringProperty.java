/*
 * Typed string accessor whose reads and writes go straight to the static NSProperties calls under
 * the key given at construction.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

public class NSStringProperty extends NSPropertyAccessor<String> {

    public NSStringProperty(String key) {
        // The one-argument form passes a null default.
        this(key, null);
    }

    public NSStringProperty(String key, String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public String value() {
        return NSProperties.stringForKeyWithDefault(key(), defaultValue());
    }

    @Override
    public void setValue(String value) {
        NSProperties.setStringForKey(value, key());
    }

}
