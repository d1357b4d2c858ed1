/*
 * Collects defaults in a static map shared by all instances and filled through setPropertyForKey.
 * On load, each entry becomes an NSPropertyValue owned by the loading source. Writes and loads
 * lock the same map.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Helper property source which contains the default values for previous foundation properties.
 */
public class NSDefaultWOPropertiesSource extends NSMemoryPropertySource {
    private static NSMutableDictionary<String, String> _woDefaultVaules = new NSMutableDictionary<String, String>();

    /**
     * Setting an existing key replaces its value, and only the entries present when load runs end
     * up in a source.
     */
    public static void setPropertyForKey(String value, String key) {

        synchronized (_woDefaultVaules) {
            _woDefaultVaules.setObjectForKey(value, key);
        }
    }

    public NSDefaultWOPropertiesSource(NSPropertiesCoordinator properties) {
        super(properties);
    }

    @Override
    public void load(NSMutableArray<NSPropertyValidationError> errors) {

        synchronized (_woDefaultVaules) {

            for (String key : _woDefaultVaules.allKeys()) {
                _values.addObject(new NSPropertyValue(key, _woDefaultVaules.objectForKey(key), this));
            }
        }
    }

    @Override
    public String toString() {
        return "default wo properties source";
    }
}
