package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSValueUtilities;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the sources of its factories, least important first, and merges their values by key.
 * Values set at run time lie over the loaded ones and outlive a reset.
 */
public class NSPropertiesCoordinator {
    private static final Logger log = LoggerFactory.getLogger(NSPropertiesCoordinator.class);

    private final NSArray<NSSourceFactory> _sourceFactories;
    private NSArray<NSPropertySource> _sources = new NSArray<NSPropertySource>();
    private NSMutableDictionary<String, NSCachedProperty> _properties = new NSMutableDictionary<String, NSCachedProperty>();
    /**
     * Values set at run time in the order set; a null value stands for a removed key.
     */
    private final Map<String, String> _runtimeValues = new LinkedHashMap<String, String>();
    private final NSPropertySource _runtimeSource = new NSMemoryPropertySource(this) {
        @Override
        public void load(NSMutableArray<NSPropertyValidationError> errors) {
        }

        @Override
        public String toString() {
            return "run time values";
        }
    };
    /**
     * Installed as the system properties when this coordinator manages them, else null.
     */
    private _NSPropertiesAdaptor _systemPropertiesAdaptor;

    public NSPropertiesCoordinator(NSArray<NSSourceFactory> sourceFactories) {
        _sourceFactories = sourceFactories;
        // reset can throw on invalid properties, which fails the construction.
        reset();
    }

    /**
     * Asks every factory for its sources again and loads them.
     */
    public synchronized void reset() {
        NSMutableArray<NSPropertySource> sources = new NSMutableArray<NSPropertySource>();
        NSMutableArray<NSPropertyValue> values = new NSMutableArray<NSPropertyValue>();
        NSMutableArray<NSPropertyValidationError> errors = new NSMutableArray<NSPropertyValidationError>();
        for (NSSourceFactory factory : _sourceFactories) {
            for (NSPropertySource source : factory.sourcesForProperties(this)) {
                // Load comes before values(), since sources fill their lists in load.
                source.load(errors);
                sources.addObject(source);
                // Values are gathered least important first; a later value wins the merge below.
                values.addAll(source.values());
            }
        }

        // The processors run in this order, before the merge and again after it.
        NSArray<NSPropertyProcessor> processors = new NSArray<NSPropertyProcessor>(new NSPropertyProcessor[] { new NSAbstractProcessor(), new NSAppendingProcessor() });
        for (NSPropertyProcessor processor : processors) {
            processor.preProcess(values, errors, this);
        }

        NSMutableDictionary<String, NSPropertyValue> merged = new NSMutableDictionary<String, NSPropertyValue>();
        for (NSPropertyValue value : values) {
            String key = value.currentKey();
            // The value it overrides stays reachable as the winner's previous value.
            value._setPreviousValue(merged.objectForKey(key));
            merged.setObjectForKey(value, key);
        }
        // An exception from a load or a preprocessor above leaves the earlier sources and
        // properties in place.
        _sources = sources;
        _properties = new NSMutableDictionary<String, NSCachedProperty>();
        for (String key : merged.allKeys()) {
            NSPropertyValue value = merged.objectForKey(key);
            // Abstract values never become visible keys.
            if (!value.isAbstract()) {
                _properties.setObjectForKey(new NSCachedProperty(value), key);
            }
        }
        // Run time values are applied again in the order set, so they outlive the reload.
        for (Map.Entry<String, String> entry : _runtimeValues.entrySet()) {
            _applyValueForKey(entry.getValue(), entry.getKey());
        }

        for (NSPropertyProcessor processor : processors) {
            processor.postProcess(this, errors);
        }
        if (errors.count() > 0) {
            // Validation is on unless NSValidateProperties is false; the throw comes after the new
            // properties are in place.
            if (NSValueUtilities.booleanValue(System.getProperty("NSValidateProperties", "true"))) {
                throw new RuntimeException("Invalid properties:\n" + errors.componentsJoinedByString("\n"));
            }
            for (NSPropertyValidationError error : errors) {
                log.error("Invalid property: {}", error);
            }
        }
        // Refreshes the installed adaptor so the system properties match the new values.
        if (_systemPropertiesAdaptor != null) {
            _installSystemPropertiesAdaptor();
        }
    }

    /**
     * Makes an adaptor over this coordinator the system properties, now and after every reset.
     */
    public synchronized void _installSystemPropertiesAdaptor() {
        if (_systemPropertiesAdaptor == null) {
            _systemPropertiesAdaptor = new _NSPropertiesAdaptor();
        }
        _systemPropertiesAdaptor.loadFromNSProperties(this);
        // This replaces the properties of the whole JVM.
        System.setProperties(_systemPropertiesAdaptor);
    }

    public synchronized NSArray<NSPropertySource> sources() {
        return _sources;
    }

    public synchronized NSArray<String> allKeys() {
        return _properties.allKeys();
    }

    public synchronized NSPropertyValue _getPropertyValueForKey(String key) {
        NSCachedProperty property = _properties.objectForKey(key);
        return property != null ? property.value() : null;
    }

    /**
     * The cached property of a visible key, or null; its first read is recorded.
     */
    public synchronized NSCachedProperty _cachedPropertyForKey(String key) {
        NSCachedProperty property = _properties.objectForKey(key);
        if (property != null) {
            property.logUsage();
        }
        return property;
    }

    /**
     * Sets a value at run time (null removes the key) and answers the value it had.
     */
    public synchronized String _setPropertyForKey(String value, String key) {
        NSPropertyValue old = _getPropertyValueForKey(key);
        // LinkedHashMap keeps a key's first position on put, so removing first moves a key set
        // again to the end and replays it last.
        _runtimeValues.remove(key);
        // A null is stored, not dropped, so the removal is replayed after a reset.
        _runtimeValues.put(key, value);
        _applyValueForKey(value, key);
        if (_systemPropertiesAdaptor != null) {
            _systemPropertiesAdaptor._setProperty(key, value);
        }
        // Answers the value visible before this call, loaded or set at run time.
        return old != null ? old.currentValue() : null;
    }

    private void _applyValueForKey(String value, String key) {
        if (value == null) {
            _properties.removeObjectForKey(key);
        } else {
            NSPropertyValue previous = _getPropertyValueForKey(key);
            // A run time value follows the loaded value, not an earlier run time value.
            if (previous != null && previous.source() == _runtimeSource) {
                previous = previous.previousValue();
            }
            NSPropertyValue propertyValue = new NSPropertyValue(key, value, _runtimeSource);
            propertyValue._setPreviousValue(previous);
            _properties.setObjectForKey(new NSCachedProperty(propertyValue), key);
        }
    }
}
