/*
 * Scans each property value's current key for the key elements of the appending operators. It
 * records the matching operator on the value and rewrites the key without that element. A key may
 * carry at most one such element, and a second one is reported as a validation error.
 * Post-processing does nothing.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSMutableArray;

public class NSAppendingProcessor extends NSPropertyProcessor {
    public NSAppendingProcessor() {
    }
    
    @Override
    public void preProcess(NSMutableArray<NSPropertyValue> values, NSMutableArray<NSPropertyValidationError> errors, NSPropertiesCoordinator properties) {
        for (NSPropertyValue value : values) {
            String key = value.currentKey();
            boolean foundKeyElement = false;
            
            for (NSPropertyValue.ValueAppendingOperator operator : NSPropertyValue.ValueAppendingOperator.values()) {
                if (operator.hasKeyElement() && keyContainsElement(key, operator.keyElement()) ) {
                    // We already found another modifier. This is not allowed.
                    if (foundKeyElement) {
                        errors.addObject(new NSPropertyValidationError("Property key has more than one appending modifier", key, value));
                        // Stopping here keeps the first operator found in enum order, along with
                        // its rewritten key, and adds only one error per value.
                        break;
                    } else {
                        value.setValueAppendingOperator(operator);
                        // Removal works on the original key read at the top of the loop.
                        value.setProcessedKey(keyByRemovingElement(key, operator.keyElement()));
                        foundKeyElement = true;
                    }
                }
            }
        }
    }

    @Override
    public void postProcess(NSPropertiesCoordinator properties, NSMutableArray<NSPropertyValidationError> errors) {
    }
}
