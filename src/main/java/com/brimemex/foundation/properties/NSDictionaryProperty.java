/*
 * Typed handle for a dictionary property: value() reads the key through NSProperties with the
 * default given at construction, null for the one-argument form, and setValue writes the
 * dictionary back under that key.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSProperties;

public class NSDictionaryProperty<K, V> extends NSPropertyAccessor<NSDictionary<K, V>> {
    
    public NSDictionaryProperty(String key) {
        this(key, null);
    }
    public NSDictionaryProperty(String key, NSDictionary<K, V> defaultValue) {
        super(key, defaultValue);
    }
    
    public NSDictionary<K, V> value() {
        return NSProperties.dictionaryForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(NSDictionary<K, V> value) {
        NSProperties.setDictionaryForKey(value, key());
    }
    
}
