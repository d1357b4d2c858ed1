/*
 * In-memory property source filled from a dictionary passed at construction; each load adds one
 * value per key, tagged with this source, and the id labels it in toString and traces.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/**
 * A dummy source with data as a dictionary.
 */
public class NSTestSource extends NSMemoryPropertySource {

    private int _id;
    private NSDictionary<String, String> _data;

    public NSTestSource(NSPropertiesCoordinator coordinator, int id, NSDictionary<String, String> data) {
        super(coordinator);
        _id = id;
        _data = data;
    }

    @Override
    public void load(NSMutableArray<NSPropertyValidationError> errors) {
        // Keys are read when load runs, so later changes to the shared dictionary show up on the
        // next load; a null dictionary throws here.
        for (String key : _data.allKeys()) {
            _values.addObject(new NSPropertyValue(key, _data.objectForKey(key), this));
        }
    }

    @Override
    public String toString() {
        return "test source " + _id;
    }

    @Override
    public String traceSources(boolean includeRawProperties) {
        return "---- Begin test source " + _id + ":\n" + super.traceSources(includeRawProperties) + "---- End test source " + _id + "\n";
    }
}
