package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;

/**
 * Always yields exactly one source, so the coordinator sees a single system properties layer.
 */
public class NSSystemPropertiesSourceFactory extends NSSourceFactory {

    /**
     * Returns always a source for the system properties.
     * 
     * @param properties
     *            coordinator requesting the source, either to create a new coordinator or to reset it.
     * @return the system properties source
     */
    @Override
    public NSArray<NSPropertySource> sourcesForProperties(NSPropertiesCoordinator properties) {
        // A new source on every call; all of them read the same shared static snapshot.
        return new NSArray<NSPropertySource>(new NSSystemPropertiesSource(properties));
    }

}
