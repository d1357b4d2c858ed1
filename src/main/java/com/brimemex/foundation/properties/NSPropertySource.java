package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * One layer of properties for a coordinator; a new source is made for every load.
 */
public abstract class NSPropertySource {
    private final NSPropertiesCoordinator _coordinator;

    public NSPropertySource(NSPropertiesCoordinator coordinator) {
        _coordinator = coordinator;
    }

    public NSPropertiesCoordinator coordinator() {
        return _coordinator;
    }

    /**
     * Reads the values of this source, adding problems to errors.
     */
    public abstract void load(NSMutableArray<NSPropertyValidationError> errors);

    /**
     * The values in the order they were loaded.
     */
    public abstract NSArray<NSPropertyValue> values();

    /**
     * One line per value, its trace, and with includeRawProperties also the key and value as read.
     */
    public String traceSources(boolean includeRawProperties) {
        StringBuilder trace = new StringBuilder();
        // Lines follow the order of values(), which is load order; with no values the result is
        // empty.
        for (NSPropertyValue value : values()) {
            trace.append(value.trace());
            if (includeRawProperties) {
                // The raw key is key(), not currentKey(), so it shows the key before any processor
                // rewrote it.
                trace.append(" [raw: ").append(value.key()).append(" = ").append(value.value()).append(']');
            }
            trace.append('\n');
        }
        return trace.toString();
    }
}
