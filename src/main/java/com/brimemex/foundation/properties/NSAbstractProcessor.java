/*
 * During the pre-processing pass, flags each property value whose current key carries the
 * @abstract element and rewrites its key without that element. Keys without the element are left
 * as they are, and the post-processing step does nothing.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSMutableArray;

/**
 * Removes the abstract element from the key and marks abstract values as being abstract.
 */
public class NSAbstractProcessor extends NSPropertyProcessor {
    private static final String ABSTRACT_KEY = "@abstract";

    @Override
    public void preProcess(NSMutableArray<NSPropertyValue> values, NSMutableArray<NSPropertyValidationError> errors, NSPropertiesCoordinator properties) {
        for (NSPropertyValue value : values) {
            String key = value.currentKey();
            
            if (keyContainsElement(key, ABSTRACT_KEY)) {
                // Marking and rewriting happen together, so an abstract value never keeps the
                // marker in its processed key.
                value.setIsAbstract(true);
                value.setProcessedKey(keyByRemovingElement(key, ABSTRACT_KEY));
            }
        }
    }

    @Override
    public void postProcess(NSPropertiesCoordinator properties, NSMutableArray<NSPropertyValidationError> errors) {
    }
}
