package com.brimemex.foundation;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Simple Iterator result of calling entrySet() on the {@code NSDictionary}.
 *
 */
public class _NSJavaMapKeySetIterator<K, V> implements Iterator<Map.Entry<K, V>> {

	private NSDictionary<K, V> _dict;
	/**
	 * The keys are a snapshot; removals through the dictionary do not shorten this array or change
	 * _limit.
	 */
	private Object[] _keys;
	private int _limit;
	private int _index;
	private boolean _mutable;
	
	public _NSJavaMapKeySetIterator(NSDictionary<K, V> dict, Object[] keys, boolean mutable) {
		_dict = dict;
		_keys = keys;
		// A null key array is treated as empty, so hasNext() is false at once and next() throws.
		_limit = keys == null ? 0 : keys.length;
		_index = 0;
		_mutable = mutable;
	}

	/**
	 * Returns true if there is an element later in the enumeration.
	 * 
	 * @return true if there is an element later in the enumeration
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		if (_index < _limit) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the next element in the enumeration.
	 * 
	 * @return the next element in the enumeration
	 * 
	 * @see java.util.Iterator#next()
	 */
	public Map.Entry<K, V> next() {
		if (_index < _limit) {
			K k = (K)_keys[_index++];
			// The value is looked up when next() is called, not when the iterator was built, so a
			// key removed from the dictionary meanwhile yields a null value rather than an error.
			return new _NSJavaMapEntry<K, V>(k, _dict.objectForKey(k));
		}
		throw new NoSuchElementException("Dictionary enumerator is already exhausted");
	}

	/**
	 * Removes an entry from the NSMutableDictionary. This should not be called
	 * if you can help it.
	 * 
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		// As the Iterator contract asks, remove() acts on the key last returned by next().
		if (_index > 0) {
	      if (_mutable) {
			  K k = (K)_keys[_index - 1];
			  ((NSMutableDictionary<K, V>)_dict).removeObjectForKey(k);
		  }
	      else {
	    	  throw new UnsupportedOperationException("You can not remove from an NSDictionary.");
	      }
	    }
		else {
			throw new IllegalStateException("next() has not been called");
		}
	}
	
	/**
	 * Support class implementation of the Map.Entry interface.
	 */
	public static class _NSJavaMapEntry<K, V> implements Map.Entry<K, V> {
		
		private V _entryValue;
		private K _entryKey;
		
		public _NSJavaMapEntry(K key, V value) {
		  _entryKey = key;
		  _entryValue = value;
		}
		/**
		 * @see java.util.Map.Entry#getKey()
		 */
		public K getKey() {
			return _entryKey;
		}

		/**
		 * @see java.util.Map.Entry#getValue()
		 */
		public V getValue() {
		  return _entryValue;
		}

		/**
		 * This is not allowed in an NSMutableDictionary.
		 * 
		 * @see java.util.Map.Entry#setValue(java.lang.Object)
		 */
		public V setValue(V o) {
		  // Entries are detached copies, so a write here could never reach the dictionary.
		  throw new UnsupportedOperationException("setValue is not a supported operation in _JavaNSDictionaryMapEntry");
		}

		/**
		 * Compares the specified object with this entry for equality.  Checks that the objects are equal using the equality of the key and value.
		 * 
		 * @param o object to be compared for equality with this map entry
		 * 
		 * @return true if the specified object is equal to this map entry
		 * 
		 * @see java.util.Map.Entry#equals(java.lang.Object)
		 */
		public boolean equals(Object o) {
		    if (!(o instanceof Map.Entry)) {
		       return false;
		    }
		    Object otherKey = ((Map.Entry)o).getKey();
		    Object otherValue = ((Map.Entry)o).getValue();
		    if ((_entryKey == null ? otherKey == null : _entryKey.equals(otherKey)) &&
		       (_entryValue == null ? otherValue == null : _entryValue.equals(otherValue))) {
		       return true;
			}
		    return false;
		}

		/**
		 * The hash code is the key's hash code, or the identity hash code
		 * when the key is null.
		 * 
		 * @see java.util.Map.Entry#hashCode()
		 */
		public int hashCode() {
		    // Equal entries with non-null keys share the key's hash, but since equals() also
		    // compares values, two entries with a null key that compare equal may still hash
		    // differently.
		    return _entryKey == null ? System.identityHashCode(this) : _entryKey.hashCode();
		}
		public String toString() {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("[_NSJavaMapKeySetIterator._NSJavaMapEntry: key=");
			strBuilder.append(_entryKey);
			strBuilder.append(", value=");
			strBuilder.append(_entryValue);
			strBuilder.append("]");
			return strBuilder.toString();
		}
	}
}
