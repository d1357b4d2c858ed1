package com.brimemex.foundation;

/**
 * <p>A size-limited map whose values are indexed by compound keys. This implementation relies on a
 * NSSizeLimitedLinkedHashMap with a NSCompoundKey to actually store the values.</p>
 * 
 * <p> <em>Generics:</em> <em>&lt;V&gt;</em> (<em>Value</em>) specifies the class of all stored values.</p>
 * 
 * @param <V> specifies the class of all values stored into and retrieved from this CompoundKeyMap instance.
 */
public class NSSizeLimitedCompoundKeyMap<V> extends NSSizeLimitedLinkedHashMap<NSCompoundKeyMap.NSCompoundKey,V> implements NSCompoundKeyMap<V>
{
	private static final long serialVersionUID = 6444565413927403073L;

	/**
	 * maxSize, isIdentity and disposalDelegate are passed unchanged to the size-limited map, which
	 * decides eviction and how keys are compared.
	 */
	public NSSizeLimitedCompoundKeyMap(int maxSize, boolean isIdentity, NSSizeLimitedLinkedHashMap.NSDisposalDelegate disposalDelegate) {
        super(maxSize, isIdentity, disposalDelegate);
    }

    /**
     * Return the value of this map for the compound key (list of key objects).
     * 
     * @param keys
     *            An ordered list of keys used as composite index into this map.
     * 
     * @return the value associated with the compound key of <b><code>keys</code></b>.
     */
    public V objectForKeys(Object ... keys) {
        // The lookup key comes from shared key storage rather than a new instance, so a read
        // allocates no key of its own; the key is only used for this one get call and is never
        // stored in the map.
        NSCompoundKey compoundKey = NSCompoundKeyMap.SharedKeyStorage.sharedCompoundKey(keys);
        return get(compoundKey);
    }

    /**
     * Remove the value of this map for the compound key (list of key objects).
     * 
     * @param keys
     *            An ordered list of keys used as composite index into this map.
     * 
     * @return the value associated with the compound key of <b><code>keys</code></b>.
     */
    public V removeObjectForKeys(Object ... keys) {
        // As with lookup, a shared key is enough here because it is only compared against stored
        // keys and never retained by the map.
        NSCompoundKey compoundKey = NSCompoundKeyMap.SharedKeyStorage.sharedCompoundKey(keys);
        return remove(compoundKey);
    }

    /**
     * Stores the given <b><code>value</code></b> object within this CompoundKeyMap under the compound key
     * built from the given array of <b><code>keys</code></b> objects.
     * 
     * @param value
     *            the value object to be added to this map.
     * 
     * @param keys
     *            An ordered list of keys used as index or composite index into this map.
     * 
     * @return the previous value associated with the given compound key of <b><code>keys</code></b>, or <em>null</em>
     *         if there was no mapping the given <b><code>keys</code></b>.
     */
    public V setObjectForKey(V value, Object ... keys) {
        // A new key instance is built here, not the shared one, because put stores this key inside
        // the map; later reads that reuse the shared key would otherwise change a key the map
        // already holds.
        NSCompoundKey compoundKey = NSCompoundKey.newInstance(keys);
        return put(compoundKey, value);
    }

}
