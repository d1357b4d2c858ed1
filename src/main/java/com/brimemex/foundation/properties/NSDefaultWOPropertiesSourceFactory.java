/*
 * On every request, builds one new default properties source for the given coordinator, wrapped in
 * a single-element array.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;

public class NSDefaultWOPropertiesSourceFactory extends NSSourceFactory {
    @Override
    public NSArray<NSPropertySource> sourcesForProperties(NSPropertiesCoordinator properties) {
        return new NSArray<NSPropertySource>(new NSDefaultWOPropertiesSource(properties));
    }

}
