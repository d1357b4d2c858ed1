package com.brimemex.foundation;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * An immutable set of objects.
 *
 * @param <E> the class of the elements
 */
public class NSSet<E> extends AbstractSet<E> implements Serializable {

	static final long serialVersionUID = 1L;

	private final LinkedHashSet<E> _objects;

	public NSSet() {
		_objects = new LinkedHashSet<E>();
	}

	public NSSet(Collection<? extends E> objects) {
		// The LinkedHashSet keeps first-seen order and drops duplicates; a null collection throws
		// NullPointerException.
		_objects = new LinkedHashSet<E>(objects);
	}

	public int count() {
		return _objects.size();
	}

	/**
	 * Iterates over a snapshot of the elements with {@link _NSJavaSetIterator}.
	 */
	@Override
	public Iterator<E> iterator() {
		// Iterates over an array copy of the elements, so the backing set is never walked
		// directly.
		return new _NSJavaSetIterator<E>(_objects.toArray());
	}

	@Override
	public boolean contains(Object object) {
		return _objects.contains(object);
	}

	@Override
	public int size() {
		return count();
	}
}
