/*
 * Read-only handle for a string property obtained through the decrypting lookup of NSProperties,
 * with an optional default.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

public class NSDecryptedStringProperty extends NSPropertyAccessor<String> {
    
    public NSDecryptedStringProperty(String key) {
        this(key, null);
    }
    public NSDecryptedStringProperty(String key, String defaultValue) {
        super(key, defaultValue);
    }
    
    public String value() {
        return NSProperties.decryptedStringForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(String value) {
        // Writing is refused outright: every call throws, whatever the value.
        throw new RuntimeException("A secure property value cannot be set.");
    }
    
}
