package com.brimemex.foundation;

import com.brimemex.foundation.plist.impl.NSPListTextImpl;

import java.math.BigDecimal;
import java.util.List;

/**
 * Converts property values, mostly text, into typed values. The readers with a default answer it
 * for null or empty text; other text they cannot read is an IllegalArgumentException (a
 * NumberFormatException for numbers).
 */
public class NSValueUtilities {

	/**
	 * The value as a boolean, false for null or empty text.
	 */
	public static boolean booleanValue(Object object) {
		return BooleanValueWithDefault(object, Boolean.FALSE);
	}

	/**
	 * true/yes and false/no in any case, or a number that is not zero.
	 */
	public static Boolean BooleanValueWithDefault(Object object, Boolean defaultValue) {
		if (object instanceof Boolean) {
			return (Boolean) object;
		}
		if (object instanceof Number) {
			// intValue truncates and can wrap, so 0.5 is false and the long 4294967296 is also
			// false, since its int value is 0.
			return ((Number) object).intValue() != 0;
		}
		String text = _text(object);
		if (text == null) {
			return defaultValue;
		}
		// The text is already trimmed, so " Yes " is true.
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
			return Boolean.TRUE;
		}
		if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no")) {
			return Boolean.FALSE;
		}
		try {
			// "2" is true and "0" is false; "1.5" is not an integer and fails.
			return Integer.parseInt(text) != 0;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Failed to parse a boolean from the value '" + text + "'.");
		}
	}

	public static Integer IntegerValueWithDefault(Object object, Integer defaultValue) {
		if (object instanceof Number) {
			// Other numbers are truncated, so 3.9 gives 3; unreadable text throws
			// NumberFormatException.
			return ((Number) object).intValue();
		}
		String text = _text(object);
		return text == null ? defaultValue : Integer.valueOf(text);
	}

	public static Long LongValueWithDefault(Object object, Long defaultValue) {
		if (object instanceof Number) {
			return ((Number) object).longValue();
		}
		String text = _text(object);
		return text == null ? defaultValue : Long.valueOf(text);
	}

	public static Float FloatValueWithDefault(Object object, Float defaultValue) {
		if (object instanceof Number) {
			return ((Number) object).floatValue();
		}
		String text = _text(object);
		return text == null ? defaultValue : Float.valueOf(text);
	}

	public static Double DoubleValueWithDefault(Object object, Double defaultValue) {
		if (object instanceof Number) {
			return ((Number) object).doubleValue();
		}
		String text = _text(object);
		return text == null ? defaultValue : Double.valueOf(text);
	}

	/**
	 * The value as a BigDecimal, null for null or empty text.
	 */
	public static BigDecimal bigDecimalValue(Object object) {
		if (object instanceof BigDecimal) {
			return (BigDecimal) object;
		}
		if (object instanceof Number) {
			// Goes through toString, so the Double 0.1 becomes exactly 0.1 rather than its binary
			// expansion; NaN and the infinities throw NumberFormatException.
			return new BigDecimal(object.toString());
		}
		String text = _text(object);
		return text == null ? null : new BigDecimal(text);
	}

	public static NSArray<?> arrayValue(Object object) {
		Object plist = _propertyList(object);
		// A null property list passes through the cast as null.
		if (plist == null || plist instanceof NSArray) {
			return (NSArray<?>) plist;
		}
		if (plist instanceof List) {
			// Any other List is copied into an NSArray.
			return new NSArray<Object>((List<?>) plist);
		}
		throw new IllegalArgumentException("The value '" + object + "' is not an array.");
	}

	/**
	 * A set from an array property list.
	 */
	public static NSSet<?> setValue(Object object) {
		if (object instanceof NSSet) {
			return (NSSet<?>) object;
		}
		NSArray<?> array = arrayValue(object);
		// Duplicates in the array collapse into one element.
		return array == null ? null : new NSSet<Object>(array);
	}

	public static NSDictionary<?, ?> dictionaryValue(Object object) {
		Object plist = _propertyList(object);
		if (plist == null || plist instanceof NSDictionary) {
			return (NSDictionary<?, ?>) plist;
		}
		throw new IllegalArgumentException("The value '" + object + "' is not a dictionary.");
	}

	public static NSData dataValue(Object object) {
		Object plist = _propertyList(object);
		if (plist == null || plist instanceof NSData) {
			return (NSData) plist;
		}
		throw new IllegalArgumentException("The value '" + object + "' is not data.");
	}

	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}

	/**
	 * Parses the old-style text property list format.
	 */
	public static Object _propertyListFromString(String text) {
		return new NSPListTextImpl().propertyListFromString(text, null);
	}

	/**
	 * Writes a property list in the old-style text format, null for null.
	 */
	public static String _stringFromPropertyList(Object plist) {
		return plist == null ? null : new NSPListTextImpl().stringFromPropertyList(plist, false);
	}

	/**
	 * A string is parsed; empty text is null; anything else is answered as it is.
	 */
	private static Object _propertyList(Object object) {
		if (object instanceof String) {
			String text = _text(object);
			// Blank text answers null without being parsed.
			return text == null ? null : _propertyListFromString(text);
		}
		return object;
	}

	/**
	 * The trimmed text of the object, null when it is null or empty.
	 */
	private static String _text(Object object) {
		if (object == null) {
			return null;
		}
		// trim strips leading and trailing characters up to the space character, line breaks
		// included.
		String text = object.toString().trim();
		return text.length() == 0 ? null : text;
	}
}
