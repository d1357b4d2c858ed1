/*
 * Typed handle for an enum property, read and written through NSProperties.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

public class NSEnumProperty<T extends Enum<T>> extends NSPropertyAccessor<T> {
    /**
     * Kept because the erased type T cannot supply the enum class that value() hands to
     * NSProperties for conversion.
     */
    private Class<T> _enumClass;

    public NSEnumProperty(String key, T defaultValue, Class<T> clazz) {
        super(key, defaultValue);
        _enumClass = clazz;
    }

    public T value() {
        return NSProperties.enumForKeyWithDefault(key(), defaultValue(), enumClass());
    }

    public void setValue(T value) {
        NSProperties.setEnumForKey(value, key());
    }

    public Class<T> enumClass() {
        return _enumClass;
    }
}
