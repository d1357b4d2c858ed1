package com.brimemex.foundation;

import java.util.Arrays;

/**
 * A map whose values are indexed by an ordered list of keys.
 *
 * @param <V> the class of the values
 */
public interface NSCompoundKeyMap<V> {

	V objectForKeys(Object... keys);

	V removeObjectForKeys(Object... keys);

	V setObjectForKey(V value, Object... keys);

	/**
	 * A key made of components, equal to another when their components are equal, in order.
	 */
	public static class NSCompoundKey {
		protected Object[] _keys;

		protected NSCompoundKey(Object[] keys) {
			_keys = keys;
		}

		/**
		 * A key of a copy of the components, safe to store.
		 */
		public static NSCompoundKey newInstance(Object... keys) {
			// Varargs may pass the caller's own array, and changing it later would change the hash
			// of a stored key.
			return new NSCompoundKey(keys.clone());
		}

		@Override
		public boolean equals(Object other) {
			// Order counts: the keys (a, b) and (b, a) are not equal.
			return other instanceof NSCompoundKey && Arrays.equals(_keys, ((NSCompoundKey) other)._keys);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(_keys);
		}

		@Override
		public String toString() {
			return Arrays.toString(_keys);
		}
	}

	/**
	 * One lookup key per thread, for reads that store no key.
	 */
	public static class SharedKeyStorage {
		/**
		 * Starts with null components, which Arrays.equals and Arrays.hashCode accept.
		 */
		private static final ThreadLocal<NSCompoundKey> _sharedKey = ThreadLocal.withInitial(() -> new NSCompoundKey(null));

		/**
		 * This thread's shared key, its components replaced by the given ones; never to be stored.
		 */
		public static NSCompoundKey sharedCompoundKey(Object... keys) {
			NSCompoundKey key = _sharedKey.get();
			// Replaced in place with no allocation, so the next call on the same thread changes a
			// key still held from an earlier call.
			key._keys = keys;
			return key;
		}
	}
}
