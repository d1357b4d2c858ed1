package com.brimemex.foundation;

/**
 * Dictionary helpers.
 */
public class _NSDictionaryUtilities {

	/**
	 * The value of each key in the object, read with {@link NSKeyValueCoding.Utility}; null values are
	 * left out.
	 */
	public static NSDictionary<String, Object> dictionaryFromObjectWithKeys(Object object, NSArray<String> keys) {
		// The capacity is only a hint; the result may hold fewer entries.
		NSMutableDictionary<String, Object> dictionary = new NSMutableDictionary<String, Object>(keys.count());
		for (String key : keys) {
			Object value = NSKeyValueCoding.Utility.valueForKey(object, key);
			if (value != null) {
				dictionary.setObjectForKey(value, key);
			}
		}
		// Callers get an immutable copy, so the working dictionary can't be changed through the
		// result.
		return dictionary.immutableClone();
	}
}
