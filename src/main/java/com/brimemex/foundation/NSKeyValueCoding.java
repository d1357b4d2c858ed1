package com.brimemex.foundation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reading and writing the values of an object by key.
 */
public interface NSKeyValueCoding {

	Class<?> _CLASS = NSKeyValueCoding.class;

	Object valueForKey(String key);

	void takeValueForKey(Object value, String key);

	/**
	 * Key-value coding for any object: an NSKeyValueCoding object answers itself, any other object is
	 * read and written through the shared bytecode key bindings.
	 */
	public static class Utility {

		/**
		 * One factory for all callers; registering a value accessor flushes its caches.
		 */
		private static final _NSKeyBindingGenerator.BytecodeKeyBindingFactory _factory = new _NSKeyBindingGenerator.BytecodeKeyBindingFactory();

		/**
		 * Methods get/is, then methods with an underbar, then fields, then fields with an underbar,
		 * then other storage.
		 */
		private static final int[] _lookupOrder = { 0, 1, 2, 3, 4 };

		public static Object valueForKey(Object object, String key) {
			// Objects with their own key-value coding, such as NSDictionary, answer directly, and
			// no binding is searched.
			if (object instanceof NSKeyValueCoding) {
				return ((NSKeyValueCoding) object).valueForKey(key);
			}
			_KeyBinding binding = _factory._createKeyGetBindingForKey(object, key, _lookupOrder);
			// Null means no lookup in the order found the key.
			if (binding == null) {
				throw _unknownKey(object, key);
			}
			return binding.valueInObject(object);
		}

		public static void takeValueForKey(Object object, Object value, String key) {
			if (object instanceof NSKeyValueCoding) {
				((NSKeyValueCoding) object).takeValueForKey(value, key);
				return;
			}
			_KeyBinding binding = _factory._createKeySetBindingForKey(object, key, _lookupOrder);
			if (binding == null) {
				throw _unknownKey(object, key);
			}
			binding.setValueInObject(value, object);
		}

		private static IllegalArgumentException _unknownKey(Object object, String key) {
			// For a ClassKey, the error names the class it stands for rather than ClassKey.
			Class<?> objectClass = object instanceof NSKeyValueCodingAdditions.Statics.ClassKey ? ((NSKeyValueCodingAdditions.Statics.ClassKey) object).clazz() : object.getClass();
			return new IllegalArgumentException("No key binding for key '" + key + "' in class " + objectClass.getName());
		}
	}

	/**
	 * Grants key bindings access to the non-public members of the classes of one package.
	 */
	public static abstract class ValueAccessor {

		private static final Map<String, ValueAccessor> _accessorsByPackage = new ConcurrentHashMap<>();

		/**
		 * Registers the accessor for the package; cached key binding misses are dropped, since more
		 * members now qualify.
		 */
		public static void setValueAccessorForPackageNamed(ValueAccessor accessor, String packageName) {
			// A later registration for the same package replaces the earlier one.
			_accessorsByPackage.put(packageName, accessor);
			Utility._factory._flushCaches();
		}

		/**
		 * The accessor registered for the package of the class, else null.
		 */
		public static ValueAccessor _valueAccessorForClass(Class<?> objectClass) {
			// Matched on the exact package name: an accessor for "a.b" does not serve a class in
			// "a.b.c".
			return _accessorsByPackage.get(objectClass.getPackageName());
		}
	}

	/**
	 * Reads and writes one key of the objects of one class; subclasses do the binding, the base class
	 * serves as the key of binding caches.
	 */
	public static class _KeyBinding {

		/**
		 * The class and the key are all that equals and hashCode look at.
		 */
		protected final Class<?> _objectClass;
		protected final String _key;

		public _KeyBinding(Class<?> objectClass, String key) {
			_objectClass = objectClass;
			_key = key;
		}

		public Class<?> objectClass() {
			return _objectClass;
		}

		public String key() {
			return _key;
		}

		/**
		 * The base class binds nothing; only subclasses read or write.
		 */
		public Object valueInObject(Object object) {
			throw new UnsupportedOperationException("The key binding " + this + " does not bind a value");
		}

		public void setValueInObject(Object value, Object object) {
			throw new UnsupportedOperationException("The key binding " + this + " does not bind a value");
		}

		public Class<?> valueType() {
			// Null when the binding knows no value type.
			return null;
		}

		public boolean isScalarProperty() {
			return false;
		}

		public void _unableToSetNull(Object object) {
			// The object class may be null and is then written as <NULL>.
			throw new IllegalArgumentException("Cannot set null for the scalar key '" + _key + "' in class " + (_objectClass != null ? _objectClass.getName() : "<NULL>"));
		}

		/**
		 * A number is true when not zero, text as {@link Boolean#parseBoolean(String)}; anything else
		 * is answered as it is.
		 */
		public static Object _convertValueIntoBoolean(Object value) {
			if (value instanceof Number) {
				// Compared as a double: 0.5 and -1 are true, 0 and 0.0 false, and NaN true.
				return ((Number) value).doubleValue() != 0;
			}
			if (value instanceof String) {
				// Only "true", in any case, is true; "yes" and "1" are false.
				return Boolean.parseBoolean((String) value);
			}
			return value;
		}

		/**
		 * A number or numeric text as the wanted Number class; anything else is answered as it is.
		 */
		public static Object _convertValueIntoNumberOfValueType(Object value, Class<?> valueType) {
			Number number;
			if (value instanceof Number) {
				number = (Number) value;
			} else if (value instanceof String) {
				// Surrounding spaces are trimmed; text that is not a number throws
				// NumberFormatException.
				number = new BigDecimal(((String) value).trim());
			} else {
				return value;
			}
			if (valueType == Integer.class) {
				// The narrowing conversions truncate or wrap: 3.9 as Integer is 3, and 300 as Byte
				// is 44.
				return number.intValue();
			} else if (valueType == Long.class) {
				return number.longValue();
			} else if (valueType == Double.class) {
				return number.doubleValue();
			} else if (valueType == Float.class) {
				return number.floatValue();
			} else if (valueType == Short.class) {
				return number.shortValue();
			} else if (valueType == Byte.class) {
				return number.byteValue();
			} else if (valueType == BigDecimal.class) {
				// Going through toString keeps the decimal form, so a Double 0.1 becomes 0.1 and
				// not its binary expansion.
				return number instanceof BigDecimal ? number : new BigDecimal(number.toString());
			} else if (valueType == BigInteger.class) {
				// The fraction is dropped: 2.7 becomes 2.
				return number instanceof BigInteger ? number : new BigDecimal(number.toString()).toBigInteger();
			}
			// Any other wanted class gets the number unconverted; text stays a BigDecimal.
			return number;
		}

		@Override
		public boolean equals(Object object) {
			// Equality ignores the binding's own subclass, so a base binding can look up a cached
			// subclass binding.
			return object instanceof _KeyBinding && Objects.equals(_objectClass, ((_KeyBinding) object)._objectClass) && Objects.equals(_key, ((_KeyBinding) object)._key);
		}

		@Override
		public int hashCode() {
			return Objects.hash(_objectClass, _key);
		}

		@Override
		public String toString() {
			return getClass().getName() + ": object class = " + (_objectClass != null ? _objectClass.getName() : "<NULL>") + ", key = " + _key;
		}
	}

	/**
	 * The creation of key bindings.
	 */
	public static interface _KeyBindingCreation {

		/**
		 * Creates the get and set bindings of a key, trying the lookups in the order given.
		 */
		public static interface _KeyBindingFactory {

			_KeyBinding _createKeyGetBindingForKey(Object object, String key, int[] keyBindingCreationOrdering);

			_KeyBinding _createKeySetBindingForKey(Object object, String key, int[] keyBindingCreationOrdering);

			/**
			 * An object that supplies its own key bindings; the factory asks it instead of
			 * searching its class.
			 */
			public static interface Callback {

				_KeyBinding _methodKeyGetBinding(String key, String methodKey);

				_KeyBinding _methodKeySetBinding(String key, String methodKey);

				_KeyBinding _fieldKeyBinding(String key, String fieldKey);

				_KeyBinding _otherStorageBinding(String key);
			}

			/**
			 * The cached get and set bindings of one class and key, one slot for each of the
			 * lookups 0 to 3.
			 */
			public static class _BindingStorage {

				public final _KeyBinding[] _keyGetBindings = new _KeyBinding[4];
				public final _KeyBinding[] _keySetBindings = new _KeyBinding[4];
			}
		}
	}
}
