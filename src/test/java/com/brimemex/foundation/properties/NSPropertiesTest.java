/*
 * Exercises the typed property classes and the static NSProperties accessors. Each test writes
 * text or typed values under keys, reads them back through a property object or a static accessor,
 * and checks defaults, parse errors, decryption, System property sync, argv parsing and caching.
 * All tests share one NSProperties store and the JVM's System properties, so removeKeys clears
 * every key in KEYS after each test. The argv test clears props.cl itself by resetting from an
 * empty argv.
 */
package com.brimemex.foundation.properties;

import static org.junit.jupiter.api.Assertions.*;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSProperties;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class NSPropertiesTest {

	/**
	 * Target enum for NSEnumProperty and enumValueForEnum; values match by constant name, as the
	 * text "OFF" shows below.
	 */
	enum Mode { ON, OFF }

	/**
	 * Every key a test writes that must not leak into the next one; DecryptionKeyKey is listed so
	 * a later test starts without a decryption key.
	 */
	private static final String[] KEYS = { "props.string", "props.boolean", "props.double", "props.decimal", "props.class", "props.enum", "props.array",
			"props.dictionary", "props.data", "props.secret", NSProperties.DecryptionKeyKey, "props.sys" };

	@AfterEach
	public void removeKeys() {
		for (String key : KEYS) {
			// Writing null removes a key, as the end of the first test shows, so each listed key
			// goes back to unset.
			NSProperties._setPropertyForKey(null, key);
		}
	}

	@Test
	public void typedPropertiesReadTheirDefaultAndWriteBack() {
		// Each typed property takes its key and an optional default; value() returns the default
		// only while the key is unset, and setValue stores under the key.
		NSStringProperty string = new NSStringProperty("props.string", "d");
		assertEquals("d", string.value());
		string.setValue("x");
		assertEquals("x", string.value());
		NSBooleanProperty bool = new NSBooleanProperty("props.boolean", true);
		assertTrue(bool.value());
		bool.setValue(false);
		assertFalse(bool.value());
		NSDoubleProperty dbl = new NSDoubleProperty("props.double", 1.5);
		assertEquals(1.5, dbl.value());
		dbl.setValue(2.25);
		assertEquals(2.25, dbl.value());
		// Without a default, an unset key reads as null.
		NSBigDecimalProperty decimal = new NSBigDecimalProperty("props.decimal");
		assertNull(decimal.value());
		decimal.setValue(new BigDecimal("1.10"));
		assertEquals(new BigDecimal("1.10"), decimal.value());
		NSClassProperty<Object> clazz = new NSClassProperty<>("props.class", String.class);
		assertEquals(String.class, clazz.value());
		clazz.setValue(Integer.class);
		assertEquals(Integer.class, clazz.value());
		NSEnumProperty<Mode> mode = new NSEnumProperty<>("props.enum", Mode.ON, Mode.class);
		assertEquals(Mode.ON, mode.value());
		mode.setValue(Mode.OFF);
		assertEquals(Mode.OFF, mode.value());

		NSArrayProperty<String> array = new NSArrayProperty<>("props.array");
		assertNull(array.value());
		// An element holding a space comes back as one element, not split in two.
		array.setValue(new NSArray<>(new String[] { "a", "b c" }));
		assertEquals(List.of("a", "b c"), array.value());
		NSDictionaryProperty<String, Object> dictionary = new NSDictionaryProperty<>("props.dictionary");
		// Nesting survives the round trip: the NSArray inside the dictionary compares equal to a
		// plain List, so equality here is by content.
		dictionary.setValue(new NSDictionary<>(Map.of("k", new NSArray<>("v"), "l", "w")));
		assertEquals(Map.of("k", List.of("v"), "l", "w"), dictionary.value());
		NSDataProperty data = new NSDataProperty("props.data");
		// A byte above 0x7f such as 0xfe must come back unchanged.
		data.setValue(new NSData(new byte[] { 1, (byte) 0xfe }));
		assertEquals(new NSData(new byte[] { 1, (byte) 0xfe }), data.value());

		// A null write removes the key, so the default answers again.
		string.setValue(null);
		assertEquals("d", string.value());
	}

	@Test
	public void unreadableTextIsAnErrorAndEmptyTextTheDefault() {
		// Text that is no boolean word throws instead of falling back to false.
		NSProperties.setStringForKey("maybe", "props.boolean");
		assertThrows(IllegalArgumentException.class, new NSBooleanProperty("props.boolean")::value);
		// Blank text, a single space here, counts as unset, so the default true is returned.
		NSProperties.setStringForKey(" ", "props.boolean");
		assertTrue(new NSBooleanProperty("props.boolean", true).value());
		// A comma as decimal separator is not accepted.
		NSProperties.setStringForKey("1,5", "props.double");
		assertThrows(IllegalArgumentException.class, new NSDoubleProperty("props.double")::value);
		// Array text must be in parenthesised form like "(a)"; bare text throws, and the message
		// names the key so the bad property can be found.
		NSProperties.setStringForKey("plain", "props.array");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, new NSArrayProperty<String>("props.array")::value);
		assertTrue(e.getMessage().contains("props.array"), e.getMessage());
		NSProperties.setStringForKey("", "props.array");
		NSArray<String> fallback = new NSArray<>("d");
		// Empty text yields the exact default instance, not a copy.
		assertSame(fallback, NSProperties.arrayForKeyWithDefault("props.array", fallback));
		NSProperties.setStringForKey("(unclosed", "props.dictionary");
		assertThrows(IllegalArgumentException.class, new NSDictionaryProperty<String, String>("props.dictionary")::value);
		// A class name that cannot be loaded surfaces as IllegalArgumentException.
		NSProperties.setStringForKey("no.such.Clazz", "props.class");
		assertThrows(IllegalArgumentException.class, new NSClassProperty<Object>("props.class")::value);
	}

	@Test
	public void decryptedStringPropertyDecryptsAndRefusesWrite() throws Exception {
		// A fresh AES key per run, so no key is kept in the source.
		SecretKey key = KeyGenerator.getInstance("AES").generateKey();
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// The stored value is the Base64 text of the ciphertext; the key itself goes, also in
		// Base64, under DecryptionKeyKey.
		NSProperties.setStringForKey(Base64.getEncoder().encodeToString(cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8))), "props.secret");
		NSDecryptedStringProperty secret = new NSDecryptedStringProperty("props.secret", "none");
		// With ciphertext present but no decryption key, reading fails rather than returning the
		// default.
		assertThrows(IllegalStateException.class, secret::value);
		// The same property object decrypts once the key is set, so the key is looked up on each
		// read.
		NSProperties.setStringForKey(Base64.getEncoder().encodeToString(key.getEncoded()), NSProperties.DecryptionKeyKey);
		assertEquals("secret", secret.value());
		// An unset key returns the default without any decryption.
		assertEquals("none", new NSDecryptedStringProperty("props.unset", "none").value());
		// Writing is refused and the stored ciphertext stays, as the next read shows.
		assertThrows(RuntimeException.class, () -> secret.setValue("x"));
		assertEquals("secret", secret.value());
	}

	@Test
	public void systemPropertiesAndNSPropertiesStayInStep() {
		// Captured so the next checks show that a direct System.setProperty counts as a change.
		long before = NSProperties.loadingTimestamp().getTime();
		System.setProperty("props.sys", "1");
		assertEquals("1", NSProperties.stringForKeyWithDefault("props.sys", null));
		assertTrue(NSProperties.loadingTimestamp().getTime() > before);
		// Removal also syncs: taking the key out of System properties removes it from
		// NSProperties.
		System.getProperties().remove("props.sys");
		assertNull(NSProperties.stringForKeyWithDefault("props.sys", null));
		assertNull(System.getProperty("props.sys"));
		// Writes through NSProperties reach System properties.
		NSProperties.setStringForKey("2", "props.sys");
		assertEquals("2", System.getProperty("props.sys"));
		// A bulk putAll on System properties is seen too, not only single setProperty calls.
		System.getProperties().putAll(Map.of("props.string", "3"));
		assertEquals("3", NSProperties.stringForKeyWithDefault("props.string", null));
		// Run time values outlive a reset.
		NSProperties.setPropertiesFromArgv(new String[0]);
		assertEquals("2", System.getProperty("props.sys"));
	}

	@Test
	public void commandLineArgumentsBecomeProperties() {
		try {
			// Arguments pair as "-key value"; "stray" has no leading dash and is skipped, and
			// "-props.last" has no value after it, so neither becomes a property.
			NSProperties.setPropertiesFromArgv(new String[] { "-props.cl", "v", "stray", "-props.last" });
			assertEquals("v", NSProperties.stringForKeyWithDefault("props.cl", null));
			assertEquals("v", System.getProperty("props.cl"));
			assertNull(NSProperties.stringForKeyWithDefault("stray", null));
			assertNull(NSProperties.stringForKeyWithDefault("props.last", null));
		} finally {
			// An empty argv resets argument-derived properties; doing it in finally keeps props.cl
			// from leaking when an assertion fails.
			NSProperties.setPropertiesFromArgv(new String[0]);
		}
		assertNull(NSProperties.stringForKeyWithDefault("props.cl", null));
	}

	@Test
	public void cachedAccessorReloadsWhenTheTimestampMoves() {
		// The accessor keeps the wrapped property's parsed value until
		// NSProperties.loadingTimestamp moves.
		NSCachedPropertyAccessor<NSArray<String>> cached = new NSCachedPropertyAccessor<>(new NSArrayProperty<String>("props.array"));
		// An unset key caches null.
		assertNull(cached.value());
		NSProperties.setStringForKey("(a)", "props.array");
		NSArray<String> first = cached.value();
		assertEquals(List.of("a"), first);
		// No write in between, so the same instance comes back.
		assertSame(first, cached.value());
		// Each write moves the timestamp, so the next read parses "(b)" anew.
		NSProperties.setStringForKey("(b)", "props.array");
		assertEquals(List.of("b"), cached.value());
		// The value it set itself is kept, not parsed again.
		NSArray<String> own = new NSArray<>("c");
		cached.setValue(own);
		assertSame(own, cached.value());
		// setValue also writes through, so a fresh uncached property reads "c".
		assertEquals(List.of("c"), new NSArrayProperty<String>("props.array").value());
	}

	@Test
	public void cachedPropertyConvertsAndCachesOneType() {
		// NSCachedProperty converts one raw text on demand; the third NSPropertyValue argument is
		// null in every use here.
		NSCachedProperty property = new NSCachedProperty(new NSPropertyValue("k", "(a, b, a)", null));
		NSArray<?> array = property.arrayValue();
		assertEquals(List.of("a", "b", "a"), array);
		assertSame(array, property.arrayValue());
		// The set drops the duplicate a; asking for another type replaces the cached value, so
		// arrayValue then builds a new array.
		assertEquals(Set.of("a", "b"), property.setValue());
		assertNotSame(array, property.arrayValue());
		// The same text read as a dictionary or an int throws.
		assertThrows(IllegalArgumentException.class, property::dictionaryValue);
		assertThrows(IllegalArgumentException.class, property::intValue);

		NSCachedProperty number = new NSCachedProperty(new NSPropertyValue("n", "12", null));
		assertEquals(12, number.intValue());
		assertEquals(12L, number.longVaue());
		assertEquals(12f, number.floatValue());
		assertEquals(new BigDecimal("12"), number.bigDecimalValue());
		// The numeric text 12 reads as true.
		assertEquals(Boolean.TRUE, number.booleanValue());
		assertEquals(Mode.OFF, new NSCachedProperty(new NSPropertyValue("e", "OFF", null)).enumValueForEnum(Mode.class));
		// Empty class text gives null rather than an error.
		assertNull(new NSCachedProperty(new NSPropertyValue("c", "", null)).classValue());
	}
}
