package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSSet;
import com.brimemex.foundation.NSValueUtilities;

import java.util.List;

/**
 * One key and value as a source loaded it, with what processing and merging made of them.
 */
public class NSPropertyValue {

    /**
     * How a value joins the value it follows: a plain value replaces it, the others add their text
     * after or before it.
     */
    public enum ValueAppendingOperator {
        /**
         * NONE has no key element, which is how trace tells a replacing value from a joining one.
         */
        NONE(null), APPEND("@append"), PREPEND("@prepend");

        private final String _keyElement;

        ValueAppendingOperator(String keyElement) {
            _keyElement = keyElement;
        }

        public String keyElement() {
            return _keyElement;
        }

        public boolean hasKeyElement() {
            return _keyElement != null;
        }
    }

    private final String _key;
    private final String _value;
    private final NSPropertySource _source;
    /**
     * Stays null until a processor sets it; currentKey then falls back to the key as read.
     */
    private String _processedKey;
    private boolean _isAbstract;
    private ValueAppendingOperator _valueAppendingOperator = ValueAppendingOperator.NONE;
    /**
     * The value under the same key that this one replaced or joined while merging.
     */
    private NSPropertyValue _previousValue;

    public NSPropertyValue(String key, String value, NSPropertySource source) {
        _key = key;
        _value = value;
        _source = source;
    }

    public String key() {
        return _key;
    }

    public String value() {
        return _value;
    }

    public NSPropertySource source() {
        return _source;
    }

    public String currentKey() {
        return _processedKey != null ? _processedKey : _key;
    }

    public void setProcessedKey(String processedKey) {
        _processedKey = processedKey;
    }

    public boolean isAbstract() {
        return _isAbstract;
    }

    public void setIsAbstract(boolean isAbstract) {
        _isAbstract = isAbstract;
    }

    public void setValueAppendingOperator(ValueAppendingOperator operator) {
        _valueAppendingOperator = operator;
    }

    public NSPropertyValue previousValue() {
        return _previousValue;
    }

    public void _setPreviousValue(NSPropertyValue previousValue) {
        _previousValue = previousValue;
    }

    /**
     * The value text, joined to the text of the previous value for the appending operators.
     */
    public String currentValue() {
        // Recursion covers the whole chain, so each joining value builds on the combined text of
        // all earlier ones: "a", then APPEND "b", then PREPEND "c" gives "cab".
        String previous = _previousValue != null ? _previousValue.currentValue() : null;
        // A null value stays null even with an appending operator, and a null previous text leaves
        // this value as it is.
        if (previous == null || _value == null) {
            return _value;
        }
        switch (_valueAppendingOperator) {
        case APPEND:
            return previous + _value;
        case PREPEND:
            return _value + previous;
        default:
            return _value;
        }
    }

    /**
     * Throws when the text is not a property list of the given type (a set is written as an array).
     * Null or empty text passes: the typed readers answer their default for it.
     */
    public void validateForType(Class<?> type) {
        String text = currentValue();
        // Blank text never reaches the parser, so it cannot fail the check.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        Object plist;
        try {
            plist = NSValueUtilities._propertyListFromString(text);
        } catch (RuntimeException e) {
            // Keeps the parser's exception as the cause and adds its message to the mismatch text.
            throw new IllegalArgumentException(_typeMismatchMessage(type) + ": " + e.getMessage(), e);
        }
        // The parser answers arrays as List, so a set type also accepts a list.
        boolean matches = type.isInstance(plist) || (type == NSSet.class && plist instanceof List);
        if (!matches) {
            throw new IllegalArgumentException(_typeMismatchMessage(type));
        }
    }

    private String _typeMismatchMessage(Class<?> type) {
        return "The value of property '" + currentKey() + "' from " + _source + " is not a " + type.getSimpleName();
    }

    /**
     * Key, value and source, followed by the trace of the value this one replaced or joined.
     */
    public String trace() {
        // Shows the value as read, not the joined text; earlier values follow recursively, each
        // nested in its own parentheses.
        String trace = currentKey() + " = '" + _value + "' from " + _source;
        if (_previousValue != null) {
            trace += (_valueAppendingOperator.hasKeyElement() ? " (" + _valueAppendingOperator.keyElement() + " joined to " : " (replaced ") + _previousValue.trace() + ")";
        }
        return trace;
    }

    @Override
    public String toString() {
        return trace();
    }
}
