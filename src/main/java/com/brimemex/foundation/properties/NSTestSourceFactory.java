/*
 * Keeps five static dictionaries, one per test source, and builds five fresh sources over them on
 * each request; reset must run first, because until then the list is null and both other methods
 * fail.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Provide 5 sources ({@link NSTestSource}) to the {@link NSPropertiesCoordinator}.
 */
public class NSTestSourceFactory extends NSSourceFactory {

    private static NSMutableArray<NSMutableDictionary<String, String>> data;

    public static void reset() {
        data = new NSMutableArray<NSMutableDictionary<String, String>>();
        for (int i = 0; i < 5; i++) {
            data.addObject(new NSMutableDictionary<String, String>());
        }
    }

    public static void setValueForKeyOnSource(String value, String key, int source) {
        if (source < 1 || source > 5) {
            throw new RuntimeException("Source must be between 1 and 5.");
        }

        // Sources are numbered from 1, so source 3 writes into index 2.
        data.objectAtIndex(source - 1).setObjectForKey(value, key);
    }

    @Override
    public NSArray<NSPropertySource> sourcesForProperties(NSPropertiesCoordinator properties) {
        NSMutableArray<NSPropertySource> sources = new NSMutableArray<NSPropertySource>(5);
        for (int i = 0; i < 5; i++) {
            // Each source gets the live dictionary rather than a copy, so values set after this
            // call are picked up when that source loads.
            sources.addObject(new NSTestSource(properties, i + 1, data.objectAtIndex(i)));
        }
        return sources;
    }
}
