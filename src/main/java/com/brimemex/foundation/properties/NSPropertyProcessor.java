package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites loaded values before they are merged, and acts on the coordinator after the merge.
 * Key elements are the dot-separated parts of a key.
 */
public abstract class NSPropertyProcessor {

    public abstract void preProcess(NSMutableArray<NSPropertyValue> values, NSMutableArray<NSPropertyValidationError> errors, NSPropertiesCoordinator properties);

    public abstract void postProcess(NSPropertiesCoordinator properties, NSMutableArray<NSPropertyValidationError> errors);

    protected boolean keyContainsElement(String key, String element) {
        // A limit of -1 keeps trailing empty parts, so "a.b." splits into three parts with the
        // last one empty.
        for (String part : key.split("\\.", -1)) {
            if (part.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key without the parts equal to the element.
     */
    protected String keyByRemovingElement(String key, String element) {
        List<String> parts = new ArrayList<String>();
        for (String part : key.split("\\.", -1)) {
            if (!part.equals(element)) {
                parts.add(part);
            }
        }
        return String.join(".", parts);
    }
}
