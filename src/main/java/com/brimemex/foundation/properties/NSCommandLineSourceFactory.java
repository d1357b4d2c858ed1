/*
 * Supplies one source per request: a new command line source bound to the given coordinator.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;

/**
 * Factory for the command line property source.
 */
public class NSCommandLineSourceFactory extends NSSourceFactory {
    @Override
    public NSArray<NSPropertySource> sourcesForProperties(NSPropertiesCoordinator properties) {
        return new NSArray<NSPropertySource>(new NSCommandLineSource(properties));
    }
}
