package com.brimemex.foundation;

/**
 * Key-value coding along key paths: keys separated by dots, each read on the value of the one
 * before.
 */
public interface NSKeyValueCodingAdditions extends NSKeyValueCoding {

	Object valueForKeyPath(String keyPath);

	void takeValueForKeyPath(Object value, String keyPath);

	/**
	 * Key paths for any object, walked key by key with {@link NSKeyValueCoding.Utility}.
	 */
	public static class Utility {

		/**
		 * The value at the end of the path; a null on the way answers null.
		 */
		public static Object valueForKeyPath(Object object, String keyPath) {
			// A null anywhere along the path answers null rather than throwing.
			if (object == null) {
				return null;
			}
			if (object instanceof NSKeyValueCodingAdditions) {
				// An object that walks paths itself gets the whole remaining path.
				return ((NSKeyValueCodingAdditions) object).valueForKeyPath(keyPath);
			}
			// Split at the first dot: "a.b.c" reads "a", then walks "b.c" on its value.
			int dot = keyPath.indexOf('.');
			if (dot < 0) {
				return NSKeyValueCoding.Utility.valueForKey(object, keyPath);
			}
			return valueForKeyPath(NSKeyValueCoding.Utility.valueForKey(object, keyPath.substring(0, dot)), keyPath.substring(dot + 1));
		}

		/**
		 * Sets the last key of the path on the value of the keys before it; a null on the way sets
		 * nothing.
		 */
		public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
			// A null anywhere along the path sets nothing and reports nothing.
			if (object == null) {
				return;
			}
			if (object instanceof NSKeyValueCodingAdditions) {
				((NSKeyValueCodingAdditions) object).takeValueForKeyPath(value, keyPath);
				return;
			}
			int dot = keyPath.indexOf('.');
			if (dot < 0) {
				NSKeyValueCoding.Utility.takeValueForKey(object, value, keyPath);
			} else {
				// The earlier keys are only read; only the last key is written.
				takeValueForKeyPath(NSKeyValueCoding.Utility.valueForKey(object, keyPath.substring(0, dot)), value, keyPath.substring(dot + 1));
			}
		}
	}

	public static class Statics {

		/**
		 * Stands for a class, so that a key binds to the static members of that class.
		 */
		public static class ClassKey {

			private final Class<?> _clazz;

			public ClassKey(Class<?> clazz) {
				_clazz = clazz;
			}

			public Class<?> clazz() {
				return _clazz;
			}
		}
	}
}
