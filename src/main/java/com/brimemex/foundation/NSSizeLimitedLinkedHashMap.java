package com.brimemex.foundation;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map in insertion order whose eldest entry leaves once the size passes a limit, handed to a
 * disposal delegate. Keys are compared with {@code ==} when the map is an identity map, and so are
 * the components of a compound key.
 *
 * @param <K> the class of the keys
 * @param <V> the class of the values
 */
public class NSSizeLimitedLinkedHashMap<K, V> extends AbstractMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Told of each entry that leaves the map past its size limit.
	 */
	public interface NSDisposalDelegate {
		void disposeEntry(Object key, Object value);
	}

	private final int _maxSize;
	private final boolean _isIdentity;
	private final NSDisposalDelegate _disposalDelegate;
	/**
	 * Holds _IdentityKey wrappers when the map is an identity map, else the keys themselves, hence
	 * the Object key type.
	 */
	private final LinkedHashMap<Object, V> _map;

	/**
	 * A negative maxSize means no limit.
	 */
	public NSSizeLimitedLinkedHashMap(int maxSize, boolean isIdentity, NSDisposalDelegate disposalDelegate) {
		_maxSize = maxSize;
		_isIdentity = isIdentity;
		_disposalDelegate = disposalDelegate;
		// The default constructor keeps insertion order, so a get does not refresh an entry's age.
		_map = new LinkedHashMap<Object, V>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, V> eldest) {
				// LinkedHashMap calls this after each insertion, so the size briefly reaches
				// maxSize + 1 and one eldest entry leaves per put. With maxSize 0, every new entry
				// is removed at once, being both eldest and over the limit.
				if (_maxSize < 0 || size() <= _maxSize) {
					return false;
				}
				if (_disposalDelegate != null) {
					// The delegate receives the caller's key, unwrapped from any _IdentityKey.
					_disposalDelegate.disposeEntry(_keyOf(eldest.getKey()), eldest.getValue());
				}
				return true;
			}
		};
	}

	private Object _storedKey(Object key) {
		// Each lookup wraps the key anew; wrappers match by the identity of what they hold, not by
		// being the same wrapper.
		return _isIdentity ? new _IdentityKey(key) : key;
	}

	@SuppressWarnings("unchecked")
	private K _keyOf(Object storedKey) {
		return (K) (_isIdentity ? ((_IdentityKey) storedKey)._key : storedKey);
	}

	@Override
	public V get(Object key) {
		return _map.get(_storedKey(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return _map.containsKey(_storedKey(key));
	}

	@Override
	public V put(K key, V value) {
		return _map.put(_storedKey(key), value);
	}

	@Override
	public V remove(Object key) {
		return _map.remove(_storedKey(key));
	}

	@Override
	public void clear() {
		_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Object, V>> iterator = _map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					public boolean hasNext() {
						return iterator.hasNext();
					}

					public Map.Entry<K, V> next() {
						final Map.Entry<Object, V> entry = iterator.next();
						return new AbstractMap.SimpleEntry<K, V>(_keyOf(entry.getKey()), entry.getValue()) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								// Writes through to the stored entry so the map sees the change,
								// and answers the old value.
								return entry.setValue(value);
							}
						};
					}

					public void remove() {
						// Removes through the backing iterator, so no disposal delegate is told.
						iterator.remove();
					}
				};
			}

			@Override
			public int size() {
				return _map.size();
			}
		};
	}

	/**
	 * Wraps a key so that it equals only itself, or, for a compound key, one whose components are
	 * the same objects in the same order.
	 */
	private static final class _IdentityKey implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Object _key;

		_IdentityKey(Object key) {
			_key = key;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof _IdentityKey)) {
				return false;
			}
			Object key = ((_IdentityKey) other)._key;
			if (_key instanceof NSCompoundKeyMap.NSCompoundKey && key instanceof NSCompoundKeyMap.NSCompoundKey) {
				// The comparator answers 0 only for the same object, so the arrays must have equal
				// length and identical components in order.
				return Arrays.equals(((NSCompoundKeyMap.NSCompoundKey) _key)._keys, ((NSCompoundKeyMap.NSCompoundKey) key)._keys, (a, b) -> a == b ? 0 : 1);
			}
			// Two wrappers of null are equal, and both hash to System.identityHashCode(null),
			// which is 0.
			return key == _key;
		}

		@Override
		public int hashCode() {
			if (_key instanceof NSCompoundKeyMap.NSCompoundKey) {
				// Agrees with equals by folding identity hashes in order: for components a and b,
				// the hash is 31 * (31 + hash(a)) + hash(b).
				return Arrays.stream(((NSCompoundKeyMap.NSCompoundKey) _key)._keys).mapToInt(System::identityHashCode).reduce(1, (hash, part) -> 31 * hash + part);
			}
			return System.identityHashCode(_key);
		}
	}
}
