package com.brimemex.foundation;

/**
 * An ordered list of objects that can be changed.
 *
 * @param <E> the class of the elements
 */
public class NSMutableArray<E> extends NSArray<E> {

	static final long serialVersionUID = 1L;

	public NSMutableArray() {
	}

	public NSMutableArray(int capacity) {
		super(capacity);
	}

	public void addObject(E object) {
		add(object);
	}

	public void insertObjectAtIndex(E object, int index) {
		add(index, object);
	}

	@Override
	public void add(int index, E object) {
		_objects.add(index, object);
		// modCount lets AbstractList iterators notice a structural change and throw
		// ConcurrentModificationException.
		modCount++;
	}

	@Override
	public E set(int index, E object) {
		// The size stays the same, so modCount is left alone.
		return _objects.set(index, object);
	}

	@Override
	public E remove(int index) {
		modCount++;
		return _objects.remove(index);
	}
}
