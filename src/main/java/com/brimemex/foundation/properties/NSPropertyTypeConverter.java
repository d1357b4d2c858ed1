package com.brimemex.foundation.properties;

/**
 * Converts the text of a property into a value of one type.
 */
public interface NSPropertyTypeConverter<T> {

    /**
     * Whether an already converted object is of this converter's type.
     */
    boolean matchesType(Object object);

    /**
     * Works from the raw text, while matchesType checks an object already converted.
     */
    T parse(String value);
}
