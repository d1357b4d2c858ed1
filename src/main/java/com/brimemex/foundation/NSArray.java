/*
 * Keeps a list of elements in a backing ArrayList and offers both named accessors and the
 * java.util.List view through AbstractList. The only public changes come from NSMutableArray,
 * which writes the protected list directly.
 */
package com.brimemex.foundation;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An immutable ordered list of objects.
 *
 * @param <E> the class of the elements
 * @see NSMutableArray
 */
public class NSArray<E> extends AbstractList<E> implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Protected so that NSMutableArray can change it; the public constructors copy their argument
	 * into a fresh ArrayList.
	 */
	protected final ArrayList<E> _objects;

	public NSArray() {
		_objects = new ArrayList<E>();
	}

	public NSArray(E object) {
		_objects = new ArrayList<E>(1);
		_objects.add(object);
	}

	public NSArray(E[] objects) {
		_objects = new ArrayList<E>(Arrays.asList(objects));
	}

	public NSArray(Collection<? extends E> objects) {
		_objects = new ArrayList<E>(objects);
	}

	/**
	 * Package-private; used by NSMutableArray(int) to presize the list.
	 */
	NSArray(int capacity) {
		_objects = new ArrayList<E>(capacity);
	}

	public int count() {
		return _objects.size();
	}

	public E objectAtIndex(int index) {
		return _objects.get(index);
	}

	public boolean containsObject(Object object) {
		return _objects.contains(object);
	}

	/**
	 * Enumerates the elements from the last to the first.
	 */
	public Enumeration<E> reverseObjectEnumerator() {
		return new Enumeration<E>() {
			// Starts at the size and is decremented before each read, so three elements give
			// indexes 2, 1, 0.
			private int _index = _objects.size();

			public boolean hasMoreElements() {
				return _index > 0;
			}

			public E nextElement() {
				if (_index <= 0) {
					throw new NoSuchElementException();
				}
				return _objects.get(--_index);
			}
		};
	}

	/**
	 * The string form of each element, with the separator between them.
	 */
	public String componentsJoinedByString(String separator) {
		// The separator goes only between elements: ["a","b"] with "," gives "a,b", an empty array
		// gives "", and a null element appends "null".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _objects.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(_objects.get(i));
		}
		return sb.toString();
	}

	/**
	 * get and size back AbstractList's iterator, equals and hashCode.
	 */
	@Override
	public E get(int index) {
		return _objects.get(index);
	}

	@Override
	public int size() {
		return _objects.size();
	}
}
