/*
 * Typed handle for a BigDecimal property: value() asks NSProperties for the key with the stored
 * default, null for the one-argument form, and setValue stores the new value under that key.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSProperties;

import java.math.BigDecimal;

public class NSBigDecimalProperty extends NSPropertyAccessor<BigDecimal> {
    
    public NSBigDecimalProperty(String key) {
        this(key, null);
    }
    public NSBigDecimalProperty(String key, BigDecimal defaultValue) {
        super(key, defaultValue);
    }
    
    public BigDecimal value() {
        return NSProperties.bigDecimalForKeyWithDefault(key(), defaultValue());
    }
    public void setValue(BigDecimal value) {
        NSProperties.setBigDecimalForKey(value, key());
    }
    
}
