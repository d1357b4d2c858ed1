package com.brimemex.foundation;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An immutable map of keys to values. Its keys are its key-value coding keys.
 *
 * @param <K> the class of the keys
 * @param <V> the class of the values
 * @see NSMutableDictionary
 */
public class NSDictionary<K, V> extends AbstractMap<K, V> implements Serializable, NSKeyValueCodingAdditions {

	static final long serialVersionUID = 1L;

	protected final HashMap<K, V> _map;

	public NSDictionary() {
		_map = new HashMap<K, V>();
	}

	public NSDictionary(Map<? extends K, ? extends V> map) {
		// A copy, so later changes to the source map do not reach this dictionary.
		_map = new HashMap<K, V>(map);
	}

	NSDictionary(int capacity) {
		_map = new HashMap<K, V>(capacity);
	}

	public V objectForKey(Object key) {
		return _map.get(key);
	}

	public NSArray<K> allKeys() {
		return new NSArray<K>(_map.keySet());
	}

	public int count() {
		return _map.size();
	}

	public NSDictionary<K, V> immutableClone() {
		// An immutable dictionary can serve as its own clone; NSMutableDictionary overrides this
		// to copy.
		return this;
	}

	@Override
	public Object valueForKey(String key) {
		return objectForKey(key);
	}

	/**
	 * Refused: the dictionary cannot be changed.
	 */
	@Override
	public void takeValueForKey(Object value, String key) {
		throw new UnsupportedOperationException("Attempt to change an immutable NSDictionary");
	}

	/**
	 * The first key is read here, the rest of the path on its value.
	 */
	@Override
	public Object valueForKeyPath(String keyPath) {
		// Only the first dot splits: "a.b.c" reads "a" here and "b.c" on its value, and a null
		// value answers null.
		int dot = keyPath.indexOf('.');
		if (dot < 0) {
			return valueForKey(keyPath);
		}
		return NSKeyValueCodingAdditions.Utility.valueForKeyPath(valueForKey(keyPath.substring(0, dot)), keyPath.substring(dot + 1));
	}

	/**
	 * A single key is set here, a longer path on the value of its first key.
	 */
	@Override
	public void takeValueForKeyPath(Object value, String keyPath) {
		int dot = keyPath.indexOf('.');
		if (dot < 0) {
			takeValueForKey(value, keyPath);
		} else {
			// A single key is refused here, but a longer path is set on the value, which can be a
			// mutable object held by this dictionary.
			NSKeyValueCodingAdditions.Utility.takeValueForKeyPath(valueForKey(keyPath.substring(0, dot)), value, keyPath.substring(dot + 1));
		}
	}

	@Override
	public V get(Object key) {
		return objectForKey(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	/**
	 * The entries of a snapshot of the keys, iterated with {@link _NSJavaMapKeySetIterator}.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				// Iterates a snapshot of the keys, so keys added during iteration are not seen;
				// the last argument tells the iterator whether the dictionary is mutable.
				return new _NSJavaMapKeySetIterator<K, V>(NSDictionary.this, _map.keySet().toArray(), NSDictionary.this instanceof NSMutableDictionary);
			}

			@Override
			public int size() {
				return count();
			}
		};
	}
}
