/*
 * Logs, at debug level, each property read, with its key after any processing rename and the
 * source that loaded it.
 */
package com.brimemex.foundation.properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records which properties are read, at debug level.
 */
public class NSPropertyUsageTracker {
    private static final Logger log = LoggerFactory.getLogger(NSPropertyUsageTracker.class);

    public static void recordPropertyReference(NSPropertyValue value) {
        log.debug("Property '{}' read from {}", value.currentKey(), value.source());
    }
}
