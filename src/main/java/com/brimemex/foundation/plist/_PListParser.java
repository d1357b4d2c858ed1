/*
 * Base class for plist parsers that deduplicates parsed String and Number values through an intern
 * pool, the JVM-wide INTERN_POOL while REUSE_SHARED_VALUES reads true and otherwise a private pool
 * per parser.
 */
package com.brimemex.foundation.plist;

import com.brimemex.foundation.properties.NSBooleanProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.WeakHashMap;

public abstract class _PListParser {

	public static class InternPool<T> {

		/**
		 * Values are held only weakly, as key and as reference alike, so an entry disappears once
		 * nothing else uses the value.
		 */
		private final WeakHashMap<T, Reference<T>> map = new WeakHashMap<T, Reference<T>>();

		private T get(T object) {
			Reference<T> ref = map.get(object);
			return ref != null ? ref.get() : null;
		}

		private void put(T object) {
			map.put(object, new WeakReference<T>(object));
		}

		/**
		 * Returns an earlier equal instance if it is still alive, else stores and returns the
		 * argument; equality is by equals, so Integer 1 and Long 1 stay separate.
		 */
		public synchronized T intern(T object) {
			T result = get(object);
			if (result == null) {
				put(object);
				result = object;
			}
			return result;
		}

	}

	private static final NSBooleanProperty REUSE_SHARED_VALUES = new NSBooleanProperty("NSCheckFix.reusePropertyListValues",
			true);

	protected static final InternPool<Object> INTERN_POOL = new InternPool<Object>();

	protected static final int EOT = -1;
	protected static final String DefaultSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * The pool is chosen when each parser is created, so a later change to the property affects
	 * only parsers made afterwards.
	 */
	private InternPool<Object> _sharedPool = _sharedValuePool();

	protected Object _sharedValue(Object value) {
		Object result = value;
		if ((value instanceof String) || (value instanceof Number)) {
			result = _sharedPool.intern(value);
		}
		return result;
	}

	public abstract Object propertyListWithStream(InputStream stream, Normalizer.Form normalizeWithForm);

	public abstract void writePropertyListToStream(Object plist, OutputStream stream) throws IOException;

	public static InternPool<Object> _sharedValuePool() {
		return REUSE_SHARED_VALUES.value() ? INTERN_POOL : new InternPool<Object>();
	}

}
