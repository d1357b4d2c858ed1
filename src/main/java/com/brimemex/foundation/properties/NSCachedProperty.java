/*
 * Holds one NSPropertyValue and turns its current string into typed results, keeping the last
 * converted object in a single slot so that repeated reads of the same type skip conversion. Each
 * typed getter first checks whether the slot holds an instance of the requested type. On a miss it
 * converts currentValue, overwrites the slot and returns the result. Because there is only one
 * slot, alternating calls such as intValue then booleanValue reconvert every time. A null result
 * is stored but never matches, so null values are reconverted on each call.
 */
package com.brimemex.foundation.properties;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSSet;
import com.brimemex.foundation.NSValueUtilities;
import com.brimemex.foundation._NSUtilities;

import java.math.BigDecimal;

/**
 * Caches the property value to prevent multiple conversions.
 */
public class NSCachedProperty {
    private final NSPropertyValue _value;
    /**
     * Single cache slot shared by every typed getter; whichever getter ran last decides what it
     * holds.
     */
    private Object _cachedValue;
    /**
     * Guards logUsage so the usage tracker hears about this value at most once per instance.
     */
    private boolean hasLoggedUsage = false;

    public NSCachedProperty(NSPropertyValue value) {
        // A null value is refused up front, so every getter can call value() without a null check.
        if (value == null) {
            throw new IllegalArgumentException("Value to cache can't be null");
        }
        _value = value;
    }

    public NSPropertyValue value() {
        return _value;
    }

    /**
     * Only the first call per instance reaches NSPropertyUsageTracker; later calls return at once.
     */
    protected final void logUsage() {

        if (hasLoggedUsage == false) {
            hasLoggedUsage = true;
            NSPropertyUsageTracker.recordPropertyReference(_value);
        }
    }

    /**
     * Not cached: the string is read from the value on each call.
     */
    public String stringValue() {
        return this.value().currentValue();
    }

    /**
     * Generic form of the getters below: the formatter decides both whether the cached object
     * fits, through matchesType, and how the string is parsed.
     */
    @SuppressWarnings("unchecked")
    public <T> T genericValueForClassWithFormatter(NSPropertyTypeConverter<? extends T> formatter) {

        Object cachedValue = _cachedValue;

        if (cachedValue != null) {

            if (formatter.matchesType(cachedValue)) {
                return (T) cachedValue;
            }
        }
        String currentValue = this.value().currentValue();
        // A null current value gives null without consulting the formatter.
        T value = (currentValue != null)? formatter.parse(this.value().currentValue()): null;

        // The slot is replaced even by null, which drops whatever another getter had cached.
        _cachedValue = value;

        return value;
    }

    public Integer intValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof Integer) {
            return (Integer)cachedValue;
        }

        // The null default is passed through, so the result may be null rather than a primitive
        // fallback.
        Integer value = NSValueUtilities.IntegerValueWithDefault(this.value().currentValue(), null);

        _cachedValue = value;

        return value;
    }

    public NSArray<?> arrayValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof NSArray<?>) {
            return (NSArray<?>)cachedValue;
        }

        // The array, set, data and dictionary getters validate the value for the requested type
        // before converting; the scalar getters skip this step.
        this.value().validateForType(NSArray.class);
        NSArray<?> value = NSValueUtilities.arrayValue(this.value().currentValue());

        _cachedValue = value;

        return value;
    }

    public NSSet<?> setValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof NSSet<?>) {
            return (NSSet<?>)cachedValue;
        }

        this.value().validateForType(NSSet.class);
        NSSet<?> value = NSValueUtilities.setValue(this.value().currentValue());

        _cachedValue = value;

        return value;
    }

    public Boolean booleanValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof Boolean) {
            return (Boolean)cachedValue;
        }

        Boolean value = NSValueUtilities.BooleanValueWithDefault(this.value().currentValue(), null);

        _cachedValue = value;

        return value;
    }

    public NSData dataValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof NSData) {
            return (NSData)cachedValue;
        }

        this.value().validateForType(NSData.class);
        NSData value = NSValueUtilities.dataValue(this.value().currentValue());

        _cachedValue = value;

        return value;
    }

    public NSDictionary<?, ?> dictionaryValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof NSDictionary<?, ?>) {
            return (NSDictionary<?, ?>)cachedValue;
        }

        this.value().validateForType(NSDictionary.class);
        NSDictionary<?, ?> value = NSValueUtilities.dictionaryValue(this.value().currentValue());

        _cachedValue = value;

        return value;
    }

    public Double doubleValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof Double) {
            return (Double)cachedValue;
        }

        Double value = NSValueUtilities.DoubleValueWithDefault(this.value().currentValue(), null);

        _cachedValue = value;

        return value;
    }

    public Float floatValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof Float) {
            return (Float)cachedValue;
        }

        Float value = NSValueUtilities.FloatValueWithDefault(this.value().currentValue(), null);

        _cachedValue = value;

        return value;
    }

    public Class<?> classValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof Class<?>) {
            return (Class<?>)cachedValue;
        }

        String stringValue = this.value().currentValue();
        Class<?> value = null;

        // A null or empty string means no class and yields null; any other string must name a
        // loadable class.
        if ((stringValue != null) && (stringValue.length() > 0)) {

            value = _NSUtilities.classWithName(stringValue);

            // A name that _NSUtilities cannot resolve is an error rather than a null result,
            // unlike the empty case.
            if (value == null) {
                throw new IllegalArgumentException("Failed to load the class named '" + stringValue + "'.");
            }
        }
        _cachedValue = value;

        return value;
    }

    public Long longVaue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof Long) {
            return (Long)cachedValue;
        }

        Long value = NSValueUtilities.LongValueWithDefault(this.value().currentValue(), null);

        _cachedValue = value;

        return value;
    }

    public BigDecimal bigDecimalValue() {
        Object cachedValue = _cachedValue;

        if (cachedValue != null && cachedValue instanceof BigDecimal) {
            return (BigDecimal)cachedValue;
        }

        BigDecimal value = NSValueUtilities.bigDecimalValue(this.value().currentValue());

        _cachedValue = value;

        return value;
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T enumValueForEnum(Class<T> enumerationClass) {
        Object cachedValue = _cachedValue;

        // The hit test uses the given enum class, so a cached constant of another enum type is
        // reconverted.
        if (cachedValue != null && (enumerationClass.isInstance(cachedValue))) {
            return enumerationClass.cast(cachedValue);
        }

        String currentValue = this.value().currentValue();
        // Enum.valueOf needs the exact constant name; a string such as "red" for a constant RED
        // throws IllegalArgumentException.
        T enumValue = (currentValue != null)? Enum.<T>valueOf(enumerationClass, this.value().currentValue()): null;

        _cachedValue = enumValue;

        return enumValue;
    }

    /**
     * The trace makes it easy to see which key actually gave the value.
     * 
     * @return a string identifying the key and source for the value
     */
    public String trace() {
        return this.value().trace();
    }
}
