/*
 * Abstract contract for converters: subclasses give the conversion, its result class and
 * reversibility.
 */
package com.brimemex.foundation;

/**
 * Turns a value into another.
 */
public abstract class NSValueTransformer {

	public abstract boolean allowsReverseTransformation();

	public abstract Class<?> transformedValueClass();

	public abstract Object transformedValue(Object value);
}
