package com.brimemex.foundation;

/**
 * <p><code>NSThreadContext</code> allows users to store values in a dictionary available only to the current thread. It
 * basically hides a <code>ThreadLocal</code> and a dictionary used to cache values. This is handy for making
 * thread-specific information available even in the absence of explicit local variables.
 * <code>NSThreadContext</code> supports key-value coding properties for accessing values.</p>
 */
public class NSThreadContext implements NSKeyValueCodingAdditions {

    //=======================================================================
    // Class variables specific to NSThreadContext

    /**
     * Storage that holds thread-local instances of NSThreadContext per thread.
     */
    private static ThreadLocal<NSThreadContext> _defaultContext = new ThreadLocal<NSThreadContext>();

    /**
     * Initial size of the local dictionary.
     */
    private static int _defaultDictionarySize = 10;

    //=======================================================================
    // Instance variables specific to NSThreadContext

    /**
     * Dictionary used to store values for this context.
     */
    private NSMutableDictionary<Object, Object> _dictionary;

    //=======================================================================
    // Class Methods

    /**
     * This is a <code>static</code> convenience method that fetches the default thread context for the calling thread.
     * 
     * @return the default context.
     */
    public static NSThreadContext defaultContext() {
        // Each thread sees only its own instance, so no locking is needed; the instance lives
        // until the thread ends or the ThreadLocal is cleared, which this class never does.
        NSThreadContext context = _defaultContext.get();
        if (context == null) {
            // The context is created lazily on the first call from a thread, so every later call
            // on that thread returns the same instance.
            context = new NSThreadContext();
            _defaultContext.set(context);
        }
        return context;
    }

    //=======================================================================
    // Instance Methods

    /**
     * This is a convenience method that returns the contents of this context from the calling thread.
     * 
     * @return the dictionary of this context.
     */
    public NSMutableDictionary<Object, Object> dictionary() {
        // This always creates the dictionary if none exists, so callers get a non-null dictionary
        // even for a context that has only read so far.
        return dictionary(true);
    }

    /**
     * This is a convenience method that returns the object associated with
     * <b><code>key</code></b> from the dictionary of the calling thread's context.
     * 
     * @param key
     *            the key of the object to look up.
     * 
     * @return the object associated with <b><code>key</code></b> or <code>null</code> if none.
     */
    public Object objectForKey(Object key) {
        // Reads pass false so that a lookup on an empty context does not allocate a dictionary; a
        // missing dictionary answers null.
        NSMutableDictionary<Object, Object> dictionary = dictionary(false);
        return (dictionary != null) ? dictionary.objectForKey(key) : null;
    }

    /**
     * This is a convenience method that sets an object in the context of the calling thread.
     * 
     * @param object
     *            the object to set in context.
     * @param key
     *            the key of the object to set.
     */
    public void setObjectForKey(Object object, Object key) {
        // Create the dictionary only if need be
        NSMutableDictionary<Object, Object> dictionary = dictionary(true);
        // The dictionary was just created if it was missing, so this call never sees a null
        // dictionary.
        dictionary.setObjectForKey(object, key);
    }

    /**
     * This is a convenience method that removes the object corresponding to the given
     * <b><code>key</code></b> from the calling thread's context.
     * 
     * @param key
     *            the key of the object to remove.
     * 
     * @return the object that was removed or <code>null</code> if none.
     */
    public Object removeObjectForKey(Object key) {
        Object object = null;

        // Removing from a context that never stored anything must not create a dictionary, so null
        // is returned without allocating one.
        NSMutableDictionary<Object, Object> dictionary = dictionary(false);
        if (dictionary != null)
            object = dictionary.removeObjectForKey(key);

        return object;
    }

    /**
     * This is a convenience method that clears the thread context. You use this method between requests to remove
     * request-related information. Calling this method does not do any cleanup. It simply drops the dictionary
     * from this context. The dictionary will be GCed once there are no other references kept of it.
     */
    public void reset() {
        // Only the dictionary is dropped, not the context in the ThreadLocal; the next write makes
        // a fresh dictionary. Anyone still holding the old dictionary from dictionary() keeps its
        // contents, and it no longer reflects this context.
        _dictionary = null;
    }

    //=======================================================================
    // NSKeyValueCoding Methods

    /**
     * Gets the object associated with <b><code>key</code></b>.
     * 
     * @param key
     *            used to retrieve the object.
     * @return the object associated with <b><code>key</code></b>.
     */
    @Override
    public Object valueForKey(String key) {
        // Like objectForKey, this reads without creating the dictionary; an empty context answers
        // null for any key.
        NSMutableDictionary<Object, Object> dictionary = dictionary(false);
        return (dictionary != null) ? dictionary.valueForKey(key) : null;
    }

    /**
     * Sets <b><code>object</code></b>, associating it with <b><code>key</code></b>.
     * 
     * @param object
     *            to associate with <b><code>key</code></b>.
     * @param key
     *            with which to associate <b><code>object</code></b>.
     */
    @Override
    public void takeValueForKey(Object object, String key) {
        // Create the dictionary only if need be
        NSMutableDictionary<Object, Object> dictionary = dictionary(true);
        dictionary.takeValueForKey(object, key);
    }

    /**
     * Gets the object associated with <b><code>path</code></b>.
     * 
     * @param path
     *            used to retrieve the object.
     * @return the object associated with <b><code>path</code></b>.
     */
    @Override
    public Object valueForKeyPath(String path) {
        // Key paths are resolved by the dictionary; when there is no dictionary, the whole path
        // answers null.
        NSMutableDictionary<Object, Object> dictionary = dictionary(false);
        return (dictionary != null) ? dictionary.valueForKeyPath(path) : null;
    }

    /**
     * Sets <b><code>object</code></b>, associating it with <b><code>path</code></b>.
     * 
     * @param object
     *            to associate with <b><code>path</code></b>.
     * @param path
     *            with which to associate <b><code>object</code></b>.
     */
    @Override
    public void takeValueForKeyPath(Object object, String path) {
        // Create the dictionary only if need be
        NSMutableDictionary<Object, Object> dictionary = dictionary(true);
        // The dictionary resolves the path, so the first segment must name a value already stored
        // if deeper segments are to be set on it.
        dictionary.takeValueForKeyPath(object, path);
    }

    //=======================================================================
    // Utility Methods

    /**
     * Returns the dictionary associated with this context. If the <code>create</code> flag is <code>true</code>, then
     * the dictionary will be created if needed.
     * 
     * @param create
     *            if <code>true</code> then create the dictionary if need be.
     * @return the dictionary associated with this context from the calling thread.
     */
    protected NSMutableDictionary<Object, Object> dictionary(boolean create) {
        // This check is not synchronized; it relies on a context being used only by the thread
        // that owns it through the ThreadLocal.
        if ((_dictionary == null) && create)
            _dictionary = new NSMutableDictionary<Object, Object>(_defaultDictionarySize);
        return _dictionary;
    }

}
