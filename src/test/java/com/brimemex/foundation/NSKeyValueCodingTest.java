/*
 * Tests key-value coding through the Utility entry points. It covers how a key binds to a public
 * method or field of an object or class, and how values are converted on write. It also checks
 * that classes supplying their own bindings, or turning off field access, are honoured. Further
 * tests bind across class loaders and for non-public members, and walk key paths through objects
 * and dictionaries. The nested classes are fixtures whose members each match one binding rule.
 */
package com.brimemex.foundation;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.brimemex.foundation.NSKeyValueCoding.Utility;
import com.brimemex.foundation.NSKeyValueCoding.ValueAccessor;
import com.brimemex.foundation.NSKeyValueCoding._KeyBinding;
import com.brimemex.foundation.NSKeyValueCoding._KeyBindingCreation._KeyBindingFactory.Callback;
import com.brimemex.foundation.NSKeyValueCodingAdditions.Statics.ClassKey;
import com.brimemex.foundation.kvctest.Guarded;
import java.sql.Timestamp;

public class NSKeyValueCodingTest {

	/**
	 * The members cover plain and underscored fields, get, is, bare and underscored accessors, and
	 * a field shadowed by a getter.
	 */
	public static class Person {
		public String city;
		public boolean isActive;
		public int _age;
		public boolean _isMember;
		public String name = "field";
		public Object next;
		/**
		 * The field is private, so title can only be reached through getTitle and setTitle.
		 */
		private String title = "t";
		/**
		 * Has a setter but no getter, so score is only written by key, through setScore.
		 */
		private Integer score;

		public String getName() {
			return "method";
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setScore(Integer score) {
			this.score = score;
		}

		public String nick() {
			return "n";
		}

		public boolean isAdult() {
			return true;
		}

		public String _getCode() {
			return "c";
		}

		public String _label() {
			return "l";
		}

		public boolean _isVip() {
			return true;
		}
	}

	/**
	 * Its members are static and are reached by wrapping the class in a ClassKey.
	 */
	public static class Registry {
		public static int total = 3;

		public static String getKind() {
			return "k";
		}
	}

	/**
	 * canAccessFieldsDirectly answers false, so the static field secret must not bind, while the
	 * getter getOpen still does.
	 */
	public static class Sealed implements NSKeyValueCoding {
		public static String secret = "s";

		public static String getOpen() {
			return "o";
		}

		public static boolean canAccessFieldsDirectly() {
			return false;
		}

		public Object valueForKey(String key) {
			return null;
		}

		public void takeValueForKey(Object value, String key) {
		}
	}

	public static class Isolated {
		public String getName() {
			return "isolated";
		}
	}

	/**
	 * The method and field callbacks return null, so, as the tests expect, keys resolve through
	 * _otherStorageBinding into the map, and getShade goes unused.
	 */
	public static class Bag implements Callback {
		public final Map<String, Object> values = new HashMap<>();

		public String getShade() {
			return "x";
		}

		public _KeyBinding _methodKeyGetBinding(String key, String methodKey) {
			return null;
		}

		public _KeyBinding _methodKeySetBinding(String key, String methodKey) {
			return null;
		}

		public _KeyBinding _fieldKeyBinding(String key, String fieldKey) {
			return null;
		}

		public _KeyBinding _otherStorageBinding(String key) {
			return new _KeyBinding(Bag.class, key) {
				@Override
				public Object valueInObject(Object object) {
					return ((Bag) object).values.get(key());
				}

				@Override
				public void setValueInObject(Object value, Object object) {
					((Bag) object).values.put(key(), value);
				}
			};
		}
	}

	@Test
	public void readsAndWritesAPlainObject() {
		Person person = new Person();
		Utility.takeValueForKey(person, "T", "title");
		assertEquals("T", Utility.valueForKey(person, "title"));
		Utility.takeValueForKey(person, "Oslo", "city");
		assertEquals("Oslo", person.city);
	}

	@Test
	public void keysBindToMethodsBeforeFields() {
		Person person = new Person();
		assertEquals("n", Utility.valueForKey(person, "nick"));
		// adult binds isAdult, code binds _getCode, label binds _label and vip binds _isVip.
		// member and age fall back to the underscored fields.
		assertEquals(true, Utility.valueForKey(person, "adult"));
		assertEquals("c", Utility.valueForKey(person, "code"));
		assertEquals("l", Utility.valueForKey(person, "label"));
		assertEquals(true, Utility.valueForKey(person, "vip"));
		person._isMember = true;
		assertEquals(true, Utility.valueForKey(person, "member"));
		person._age = 4;
		assertEquals(4, Utility.valueForKey(person, "age"));
		// a getter wins over the field; without a setter the field is written
		assertEquals("method", Utility.valueForKey(person, "name"));
		Utility.takeValueForKey(person, "new", "name");
		assertEquals("new", person.name);
		// Unknown keys throw on both read and write, and the message names the key and the class.
		IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> Utility.valueForKey(person, "nope"));
		assertTrue(unknown.getMessage().contains("nope") && unknown.getMessage().contains(Person.class.getName()));
		assertThrows(IllegalArgumentException.class, () -> Utility.takeValueForKey(person, 1, "nope"));
	}

	@Test
	public void valuesAreConvertedToTheMemberType() {
		Person person = new Person();
		// A Long is narrowed into the int field, and the string 42 is parsed for the Integer
		// setter.
		Utility.takeValueForKey(person, 7L, "age");
		assertEquals(7, person._age);
		Utility.takeValueForKey(person, "42", "score");
		assertEquals(42, person.score);
		// Numbers become booleans by being non-zero, so 2 is true and 0.0 is false; the string
		// true also converts.
		Utility.takeValueForKey(person, 2, "active");
		assertTrue(person.isActive);
		Utility.takeValueForKey(person, 0.0, "active");
		assertFalse(person.isActive);
		Utility.takeValueForKey(person, "true", "member");
		assertTrue(person._isMember);
		// Null cannot go into a primitive, a number is not turned into a String, and unparsable
		// text throws NumberFormatException.
		assertThrows(IllegalArgumentException.class, () -> Utility.takeValueForKey(person, null, "age"));
		assertThrows(IllegalArgumentException.class, () -> Utility.takeValueForKey(person, 5, "city"));
		assertThrows(NumberFormatException.class, () -> Utility.takeValueForKey(person, "many", "score"));
	}

	@Test
	public void classKeysBindToStaticMembers() {
		ClassKey registry = new ClassKey(Registry.class);
		assertEquals("k", Utility.valueForKey(registry, "kind"));
		// total is static, so finally restores 3 and other tests do not see 5.
		try {
			Utility.takeValueForKey(registry, 5, "total");
			assertEquals(5, Utility.valueForKey(registry, "total"));
		} finally {
			Registry.total = 3;
		}
		ClassKey sealed = new ClassKey(Sealed.class);
		assertEquals("o", Utility.valueForKey(sealed, "open"));
		// The getter binds, but secret is refused because Sealed turns off direct field access.
		assertThrows(IllegalArgumentException.class, () -> Utility.valueForKey(sealed, "secret"));
	}

	@Test
	public void callbackObjectsSupplyTheirBindings() {
		Bag bag = new Bag();
		Utility.takeValueForKey(bag, "red", "color");
		assertEquals("red", bag.values.get("color"));
		assertEquals("red", Utility.valueForKey(bag, "color"));
		// shade resolves through the empty map, giving null rather than the x from getShade.
		assertNull(Utility.valueForKey(bag, "shade"));
	}

	@Test
	public void bindsMembersOfAClassInAChildLoader() throws Exception {
		String name = Isolated.class.getName();
		// The class bytes are defined again in a fresh child loader, giving a second class of the
		// same name.
		byte[] bytes = getClass().getResourceAsStream("/" + name.replace('.', '/') + ".class").readAllBytes();
		Class<?> isolated = new ClassLoader(getClass().getClassLoader()) {
			Class<?> define() {
				return defineClass(name, bytes, 0, bytes.length);
			}
		}.define();
		assertEquals("isolated", Utility.valueForKey(isolated.getConstructor().newInstance(), "name"));
	}

	@Test
	public void bindsMembersOfAParentLoaderWhenTheLibraryIsInAChildLoader() throws Exception {
		URL library = Utility.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader child = new URLClassLoader(new URL[] { library }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					try {
						return loaded != null ? loaded : findClass(name);
					} catch (ClassNotFoundException e) {
						return super.loadClass(name, resolve);
					}
				}
			}
		}) {
			// Reflection is needed because the child's Utility is a different class from the one
			// this test imports, while the object passed in comes from the test's own loader.
			Method valueForKey = child.loadClass(Utility.class.getName()).getMethod("valueForKey", Object.class, String.class);
			assertEquals("isolated", valueForKey.invoke(null, new Isolated(), "name"));
		}
	}

	@Test
	public void nonPublicMembersNeedAValueAccessor() {
		Guarded guarded = new Guarded();
		// With no ValueAccessor for Guarded's package, reading code throws. After one is
		// registered, code can be written and read and level read, while hidden still throws.
		assertThrows(IllegalArgumentException.class, () -> Utility.valueForKey(guarded, "code"));
		ValueAccessor.setValueAccessorForPackageNamed(new ValueAccessor() {
		}, Guarded.class.getPackageName());
		Utility.takeValueForKey(guarded, "d", "code");
		assertEquals("d", Utility.valueForKey(guarded, "code"));
		assertEquals(2, Utility.valueForKey(guarded, "level"));
		assertThrows(IllegalArgumentException.class, () -> Utility.valueForKey(guarded, "hidden"));
	}

	@Test
	public void keyPathsWalkObjectsAndDictionaries() {
		Person person = new Person();
		person.city = "Oslo";
		NSMutableDictionary<String, Object> inner = new NSMutableDictionary<>();
		inner.setObjectForKey(person, "person");
		NSMutableDictionary<String, Object> outer = new NSMutableDictionary<>();
		outer.takeValueForKey(inner, "inner");
		Person root = new Person();
		root.next = outer;
		// The path crosses a field, two dictionaries and the field of another Person; a missing
		// dictionary key gives null rather than throwing.
		assertEquals("Oslo", NSKeyValueCodingAdditions.Utility.valueForKeyPath(root, "next.inner.person.city"));
		NSKeyValueCodingAdditions.Utility.takeValueForKeyPath(root, "Rome", "next.inner.person.city");
		assertEquals("Rome", person.city);
		assertNull(NSKeyValueCodingAdditions.Utility.valueForKeyPath(root, "next.missing.city"));
		outer.takeValueForKeyPath("v", "inner.k");
		assertEquals("v", inner.objectForKey("k"));
		// Taking null through a dictionary path removes the key rather than storing null.
		outer.takeValueForKeyPath(null, "inner.k");
		assertFalse(inner.containsKey("k"));
		NSDictionary<String, Object> fixed = outer.immutableClone();
		assertEquals("Rome", fixed.valueForKeyPath("inner.person.city"));
		// The immutable clone still reads paths but refuses writes.
		assertThrows(UnsupportedOperationException.class, () -> fixed.takeValueForKey("v", "k"));
	}

	@Test
	public void dictionaryFromObjectLeavesOutNulls() {
		NSDictionary<String, Object> dictionary = _NSDictionaryUtilities.dictionaryFromObjectWithKeys(new Person(), new NSArray<>(new String[] { "title", "city" }));
		// city is null on a new Person, so only title appears.
		assertEquals(Map.of("title", "t"), dictionary);
	}


	public static class BaseKind {
		public static String getKind() {
			return "base";
		}

		/**
		 * Private, so the public getLabel of DerivedKind does not override it.
		 */
		private String getLabel() {
			return "private";
		}
	}

	public static class DerivedKind extends BaseKind {
		public static String getKind() {
			return "derived";
		}

		public String getLabel() {
			return "public";
		}
	}

	@Test
	public void bindsMembersOfJdkClassesOutsideTheBootLoader() {
		// java.sql.Timestamp is loaded by the platform loader, which cannot see the binding classes
		assertEquals(5000000, Utility.valueForKey(new Timestamp(5), "nanos"));
	}

	@Test
	public void methodsBindToTheDeclarationOfTheObjectsClass() {
		// a static method hides, and a public method does not override, a superclass method of that name
		assertEquals("derived", Utility.valueForKey(new ClassKey(DerivedKind.class), "kind"));
		assertEquals("base", Utility.valueForKey(new ClassKey(BaseKind.class), "kind"));
		// The private getLabel of the base class does not stop the public one of DerivedKind from
		// binding.
		assertEquals("public", Utility.valueForKey(new DerivedKind(), "label"));
	}
}
