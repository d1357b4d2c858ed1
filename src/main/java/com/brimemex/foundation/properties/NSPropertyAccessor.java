package com.brimemex.foundation.properties;

/**
 * Reads and writes one property under a fixed key, with a default for an unset key.
 */
public abstract class NSPropertyAccessor<T> {
    private final String _key;
    private final T _defaultValue;

    public NSPropertyAccessor(String key, T defaultValue) {
        // Neither the key nor the default is checked for null here.
        _key = key;
        _defaultValue = defaultValue;
    }

    public String key() {
        return _key;
    }

    public T defaultValue() {
        return _defaultValue;
    }

    public abstract T value();

    public abstract void setValue(T value);
}
