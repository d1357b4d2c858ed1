/*
 * Names the kinds of value a property list can hold and classifies a Java object into one of them
 * by its runtime type.
 */
package com.brimemex.foundation.plist;

import com.brimemex.foundation.NSData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Describes the type of a property list value.
 */
public enum PListType {
    ARRAY, SET, BOOLEAN, DATA, DATE, DICTIONARY, FLOAT, INTEGER, STRING, NULL, FILL, UUID, UNKNOWN;

    /**
     * Checks run in order, so an object that is both a Map and a List counts as DICTIONARY; for
     * example 5L gives INTEGER, a BigDecimal gives FLOAT, null gives NULL and a Short gives
     * UNKNOWN. An argument whose static type is String selects the enum's built-in valueOf(String)
     * instead, which looks a constant up by name.
     */
    public static PListType valueOf(Object object) {
        if (object == null) {
            return NULL;
        }
        if (object instanceof String) {
            return STRING;
        }
        if (object instanceof Integer) {
            return INTEGER;
        }
        if (object instanceof Long) {
            return INTEGER;
        }
        if (object instanceof BigInteger) {
            return INTEGER;
        }
        if (object instanceof Float) {
            return FLOAT;
        }
        if (object instanceof Double) {
            return FLOAT;
        }
        if (object instanceof BigDecimal) {
            return FLOAT;
        }
        if (object instanceof Boolean) {
            return BOOLEAN;
        }
        if (object instanceof byte[]) {
            return DATA;
        }
        if (object instanceof NSData) {
            return DATA;
        }
        if (object instanceof Date) {
            return DATE;
        }
        if (object instanceof Map) {
            return DICTIONARY;
        }
        if (object instanceof List) {
            return ARRAY;
        }
        if (object instanceof Set) {
            return SET;
        }
        if (object instanceof UUID) {
            return UUID;
        }
        return UNKNOWN;
    }
}
