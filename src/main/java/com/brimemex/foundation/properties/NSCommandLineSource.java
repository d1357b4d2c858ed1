/*
 * Turns the arguments registered through setArguments into values at each load, pairing every
 * "-key" with the argument after it.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSMutableArray;

/**
 * The "-key value" pairs of the registered command line arguments.
 */
public class NSCommandLineSource extends NSMemoryPropertySource {
    private static volatile String[] _arguments = new String[0];

    public NSCommandLineSource(NSPropertiesCoordinator coordinator) {
        super(coordinator);
    }

    /**
     * Registers the arguments that later loads read.
     */
    public static void setArguments(String[] argv) {
        // The array is cloned, so later changes by the caller don't reach a load; null stands for
        // no arguments.
        _arguments = argv != null ? argv.clone() : new String[0];
    }

    @Override
    public void load(NSMutableArray<NSPropertyValidationError> errors) {
        String[] argv = _arguments;
        for (int i = 0; i + 1 < argv.length; i++) {
            // For -a 1 x -b 2 this yields a=1 and b=2; a last "-key" has no value and is dropped.
            if (argv[i].length() > 1 && argv[i].startsWith("-")) {
                _values.addObject(new NSPropertyValue(argv[i].substring(1), argv[i + 1], this));
                i++;
            }
        }
    }

    @Override
    public String toString() {
        return "command line source";
    }
}
