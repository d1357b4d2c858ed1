/*
 * Wraps one lazily built coordinator that merges five property sources. Typed getters turn its
 * cached property into a value, or the caller's default. Setters turn values into text, hand them
 * to the coordinator and move a loading timestamp forward. Every entry point calls _coordinator()
 * first, so the first call of any kind triggers loading.
 */
package com.brimemex.foundation;

import com.brimemex.foundation.properties.NSBundleSourceFactory;
import com.brimemex.foundation.properties.NSCachedProperty;
import com.brimemex.foundation.properties.NSCommandLineSource;
import com.brimemex.foundation.properties.NSCommandLineSourceFactory;
import com.brimemex.foundation.properties.NSDefaultWOPropertiesSourceFactory;
import com.brimemex.foundation.properties.NSPropertiesCoordinator;
import com.brimemex.foundation.properties.NSSourceFactory;
import com.brimemex.foundation.properties.NSSystemPropertiesSource;
import com.brimemex.foundation.properties.NSSystemPropertiesSourceFactory;
import com.brimemex.foundation.properties.NSWOPropertiesFileSourceFactory;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static access to the application's properties, held by one shared coordinator that is made on
 * first use.
 */
public class NSProperties {

	/**
	 * The property holding the Base64 AES key that decrypts secure values.
	 */
	public static final String DecryptionKeyKey = "NSProperties.decryptionKey";

	/**
	 * Guarded by the class lock; only _coordinator() assigns it.
	 */
	private static NSPropertiesCoordinator _coordinator;
	/**
	 * Milliseconds, kept strictly increasing by _touch().
	 */
	private static long _loadingTimestamp;

	/**
	 * The shared coordinator; the first call takes the system properties and loads.
	 */
	private static synchronized NSPropertiesCoordinator _coordinator() {
		// The system properties are registered before any source factory is built, and the adaptor
		// is installed before the coordinator is published. Later callers therefore never see a
		// half-set-up coordinator.
		if (_coordinator == null) {
			NSSystemPropertiesSource.registerSystemProperties();
			NSPropertiesCoordinator coordinator = new NSPropertiesCoordinator(new NSArray<NSSourceFactory>(new NSSourceFactory[] { new NSDefaultWOPropertiesSourceFactory(), new NSBundleSourceFactory(), new NSWOPropertiesFileSourceFactory(), new NSSystemPropertiesSourceFactory(), new NSCommandLineSourceFactory() }));
			coordinator._installSystemPropertiesAdaptor();
			_coordinator = coordinator;
			// Both methods are static synchronized, so this nested call re-enters the lock it
			// already holds.
			_touch();
		}
		return _coordinator;
	}

	/**
	 * Moves the loading timestamp forward, by at least one millisecond.
	 */
	private static synchronized void _touch() {
		// If the clock reads 1000 and the last stamp was 1000, the stamp becomes 1001. Two changes
		// in one millisecond, or a clock that steps back, still give distinct and rising stamps.
		_loadingTimestamp = Math.max(System.currentTimeMillis(), _loadingTimestamp + 1);
	}

	/**
	 * When the properties were last loaded or changed.
	 */
	public static synchronized Date loadingTimestamp() {
		// Forces the first load; without it the stamp would still be 0.
		_coordinator();
		return new Date(_loadingTimestamp);
	}

	private static NSCachedProperty _cachedPropertyForKey(String key) {
		return _coordinator()._cachedPropertyForKey(key);
	}

	public static String stringForKeyWithDefault(String key, String defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		// Both an absent property and a property with no string value fall back to the default.
		String value = property != null ? property.stringValue() : null;
		return value != null ? value : defaultValue;
	}

	public static void setStringForKey(String value, String key) {
		_setPropertyForKey(value, key);
	}

	public static Boolean BooleanForKeyWithDefault(String key, Boolean defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		Boolean value = property != null ? property.booleanValue() : null;
		return value != null ? value : defaultValue;
	}

	public static boolean booleanForKeyWithDefault(String key, boolean defaultValue) {
		// Unboxing is safe: with a non-null default the call never answers null.
		return BooleanForKeyWithDefault(key, defaultValue);
	}

	public static boolean booleanForKey(String key) {
		return booleanForKeyWithDefault(key, false);
	}

	public static void setBooleanForKey(Boolean value, String key) {
		// A null value passes null on, which removes the key.
		_setPropertyForKey(value != null ? value.toString() : null, key);
	}

	public static int intForKeyWithDefault(String key, int defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		// Unboxed on return, and safe because the int default is boxed to a non-null Integer.
		Integer value = property != null ? property.intValue() : null;
		return value != null ? value : defaultValue;
	}

	public static Double DoubleForKeyWithDefault(String key, Double defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		Double value = property != null ? property.doubleValue() : null;
		return value != null ? value : defaultValue;
	}

	public static void setDoubleForKey(Double value, String key) {
		_setPropertyForKey(value != null ? value.toString() : null, key);
	}

	public static BigDecimal bigDecimalForKeyWithDefault(String key, BigDecimal defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		BigDecimal value = property != null ? property.bigDecimalValue() : null;
		return value != null ? value : defaultValue;
	}

	public static void setBigDecimalForKey(BigDecimal value, String key) {
		_setPropertyForKey(value != null ? value.toString() : null, key);
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<? extends T> classForKeyWithDefault(String key, Class<? extends T> defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		// The cast is not checked against T, so a class of the wrong kind fails only where the
		// caller uses it.
		Class<? extends T> value = property != null ? (Class<? extends T>) property.classValue() : null;
		return value != null ? value : defaultValue;
	}

	public static void setClassForKey(Class<?> value, String key) {
		_setPropertyForKey(value != null ? value.getName() : null, key);
	}

	public static <T extends Enum<T>> T enumForKeyWithDefault(String key, T defaultValue, Class<T> enumClass) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		T value = property != null ? property.enumValueForEnum(enumClass) : null;
		return value != null ? value : defaultValue;
	}

	public static void setEnumForKey(Enum<?> value, String key) {
		_setPropertyForKey(value != null ? value.name() : null, key);
	}

	public static <T> NSArray<T> arrayForKey(String key) {
		// With a null default the answer is null when the key is absent.
		return arrayForKeyWithDefault(key, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> NSArray<T> arrayForKeyWithDefault(String key, NSArray<T> defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		NSArray<T> value = property != null ? (NSArray<T>) property.arrayValue() : null;
		return value != null ? value : defaultValue;
	}

	public static void setArrayForKey(NSArray<?> value, String key) {
		// The array is stored as its property-list text, which arrayValue() parses when read.
		_setPropertyForKey(NSValueUtilities._stringFromPropertyList(value), key);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> NSDictionary<K, V> dictionaryForKeyWithDefault(String key, NSDictionary<K, V> defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		NSDictionary<K, V> value = property != null ? (NSDictionary<K, V>) property.dictionaryValue() : null;
		return value != null ? value : defaultValue;
	}

	public static void setDictionaryForKey(NSDictionary<?, ?> value, String key) {
		_setPropertyForKey(NSValueUtilities._stringFromPropertyList(value), key);
	}

	public static NSData dataForKeyWithDefault(String key, NSData defaultValue) {
		NSCachedProperty property = _cachedPropertyForKey(key);
		NSData value = property != null ? property.dataValue() : null;
		return value != null ? value : defaultValue;
	}

	public static void setDataForKey(NSData value, String key) {
		_setPropertyForKey(NSValueUtilities._stringFromPropertyList(value), key);
	}

	/**
	 * The value, Base64 of AES, decrypted with the key under {@value #DecryptionKeyKey}.
	 */
	public static String decryptedStringForKeyWithDefault(String key, String defaultValue) {
		String encrypted = stringForKeyWithDefault(key, null);
		// An absent or empty value answers the default without needing a decryption key.
		if (encrypted == null || encrypted.length() == 0) {
			return defaultValue;
		}
		String decryptionKey = stringForKeyWithDefault(DecryptionKeyKey, null);
		// A value that is present but has no key to decrypt it is an error, not a fallback to the
		// default.
		if (decryptionKey == null) {
			throw new IllegalStateException("No decryption key set in '" + DecryptionKeyKey + "' to decrypt '" + key + "'.");
		}
		try {
			// Plain "AES" leaves the mode and padding to the provider's defaults.
			Cipher cipher = Cipher.getInstance("AES");
			// Both strings are trimmed before decoding; the decoded key must be 16, 24 or 32
			// bytes, or init throws.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(decryptionKey.trim()), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to decrypt the value of '" + key + "'.", e);
		}
	}

	/**
	 * Sets a value at run time, null removing the key, and answers the value it had.
	 */
	public static String _setPropertyForKey(String value, String key) {
		// The coordinator answers the previous value; the stamp moves only after the change is
		// made.
		String oldValue = _coordinator()._setPropertyForKey(value, key);
		_touch();
		return oldValue;
	}

	public static void _putAll(Map<?, ?> properties) {
		for (Map.Entry<?, ?> entry : properties.entrySet()) {
			// Each entry is set and stamped on its own, and a null key or value would throw
			// NullPointerException at toString().
			_setPropertyForKey(entry.getValue().toString(), entry.getKey().toString());
		}
	}

	/**
	 * Read from the system properties, since it is asked while loading.
	 */
	public static boolean _shouldRequireSymlinkedGlobalAndIncludeProperties() {
		// Any text other than "true", ignoring case, reads as false.
		return Boolean.parseBoolean(System.getProperty("NSProperties.requireSymlinkedGlobalAndIncludeProperties", "false"));
	}

	/**
	 * Takes the "-key value" pairs of the arguments and loads the properties again.
	 */
	public static void setPropertiesFromArgv(String[] argv) {
		// The arguments must be stored before reset() so that reloading picks them up. On a first
		// call, _coordinator() loads once and reset() loads again.
		NSCommandLineSource.setArguments(argv);
		_coordinator().reset();
		_touch();
	}
}
