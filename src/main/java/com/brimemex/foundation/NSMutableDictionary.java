package com.brimemex.foundation;

/**
 * A map of keys to values that can be changed.
 *
 * @param <K> the class of the keys
 * @param <V> the class of the values
 */
public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {

	static final long serialVersionUID = 1L;

	public NSMutableDictionary() {
	}

	public NSMutableDictionary(int capacity) {
		super(capacity);
	}

	/**
	 * Refuses a null key or value.
	 */
	public void setObjectForKey(V object, K key) {
		// With nulls refused, a null from objectForKey always means the key is absent.
		if (key == null || object == null) {
			throw new IllegalArgumentException("Attempt to insert null " + (key == null ? "key" : "value") + " into an NSMutableDictionary");
		}
		_map.put(key, object);
	}

	/**
	 * Answers the removed value, or null.
	 */
	public V removeObjectForKey(Object key) {
		return _map.remove(key);
	}

	/**
	 * Stores the value under the key; a null removes the key.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void takeValueForKey(Object value, String key) {
		if (value == null) {
			removeObjectForKey(key);
		} else {
			setObjectForKey((V) value, (K) key);
		}
	}

	@Override
	public NSDictionary<K, V> immutableClone() {
		// A copy, so later changes to this dictionary do not reach the clone.
		return new NSDictionary<K, V>(this);
	}

	@Override
	public V put(K key, V value) {
		// Read first to answer the old value as Map.put does; a null key or value still throws.
		V old = objectForKey(key);
		setObjectForKey(value, key);
		return old;
	}

	@Override
	public V remove(Object key) {
		return removeObjectForKey(key);
	}

	@Override
	public void clear() {
		_map.clear();
	}
}
