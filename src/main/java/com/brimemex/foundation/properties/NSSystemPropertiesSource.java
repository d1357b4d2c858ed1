package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Source holding a snapshot of the system properties taken by registerSystemProperties, not their
 * live values.
 */
public class NSSystemPropertiesSource extends NSMemoryPropertySource {

    /**
     * System properties as they were when registered are stored here for NSSystemPropertiesSource instances to
     * pick up.
     */
    private static NSDictionary<String, String> _initialSystemProperties;

    public NSSystemPropertiesSource(NSPropertiesCoordinator coordinator) {
        super(coordinator);
    }

    /**
     * Register a copy of the system properties now, so that later changes (made either with
     * {@link System#setProperty(String, String)} or through {@link System#setProperties(java.util.Properties)})
     * do not affect what this source loads.
     */
    public static void registerSystemProperties() {
        // Build a copy now
        _initialSystemProperties = buildInitialSystemProperties();
    }

    /**
     * Sized for about 50 entries, but grows as needed. Casting each key to String assumes every
     * system property key is a String; any other key throws ClassCastException.
     */
    protected static NSDictionary<String, String> buildInitialSystemProperties() {
        NSMutableDictionary<String, String> dict = new NSMutableDictionary<String, String>(50);

        for (Object keyObj : System.getProperties().keySet()) {
            String key = (String) keyObj;
            // Reading through getProperty returns only String values; entries stored with
            // non-String values come back null.
            dict.setObjectForKey(System.getProperty(key), key);
        }

        return dict.immutableClone();
    }

    @Override
    public void load(NSMutableArray<NSPropertyValidationError> errors) {
        // Copies the registered keys and values from the static field into this source
        if (_initialSystemProperties != null) {
            // If registerSystemProperties was never called, the load adds nothing and reports no
            // error.
            for (String key : _initialSystemProperties.allKeys()) {
                _values.addObject(new NSPropertyValue(key, _initialSystemProperties.objectForKey(key), this));
            }
        }
    }

    @Override
    public String traceSources(boolean includeRawProperties) {
        return "---- Begin system properties source:\n" + super.traceSources(includeRawProperties) + "---- End system properties source\n";
    }

    @Override
    public String toString() {
        return "system properties source";
    }

}
