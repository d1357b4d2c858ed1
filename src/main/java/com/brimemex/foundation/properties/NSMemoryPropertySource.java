package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * A source whose load fills a list of values held in memory.
 */
public abstract class NSMemoryPropertySource extends NSPropertySource {
    protected NSMutableArray<NSPropertyValue> _values = new NSMutableArray<NSPropertyValue>();

    public NSMemoryPropertySource(NSPropertiesCoordinator coordinator) {
        super(coordinator);
    }

    @Override
    public NSArray<NSPropertyValue> values() {
        // Answers the live list, not a copy, so callers see later additions.
        return _values;
    }
}
