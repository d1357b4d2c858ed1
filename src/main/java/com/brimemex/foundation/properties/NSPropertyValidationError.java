package com.brimemex.foundation.properties;

/**
 * A problem found while loading properties, with the key and value it concerns.
 */
public class NSPropertyValidationError {
    private final String _message;
    private final String _key;
    private final NSPropertyValue _value;

    public NSPropertyValidationError(String message, String key, NSPropertyValue value) {
        _message = message;
        _key = key;
        _value = value;
    }

    @Override
    public String toString() {
        // The value part is optional: with a null value the text ends after the quoted key.
        return _message + " for key '" + _key + "'" + (_value != null ? " (" + _value.trace() + ")" : "");
    }
}
