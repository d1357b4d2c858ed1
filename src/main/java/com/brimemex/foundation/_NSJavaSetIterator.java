/*
 * Iterates the given object array in order from index zero to its end, reading the array it was
 * given directly and refusing removal.
 */
package com.brimemex.foundation;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class _NSJavaSetIterator<E> implements Iterator<E> {

    int index = 0;
    Object [] _objects;
    
    public _NSJavaSetIterator(Object [] objects) {
       _objects = objects;
    }
    
    public boolean hasNext() {
        // A null array throws NullPointerException here, while an empty array simply yields no
        // elements.
        if (index < _objects.length) {
            return true;
        } else {
            return false;
        }
    }

    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return (E)_objects[index++];
    }

    public void remove() {
        throw new UnsupportedOperationException("remove is not a supported operation in " + _NSJavaSetIterator.class.getName());
    }

}
