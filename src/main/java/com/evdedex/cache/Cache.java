package com.evdedex.cache;

import java.util.Collection;
import java.util.Set;

/**
 * Data cache interface
 *
 */

public interface Cache<K, V>
{
    /**
     * Retrieves the element having the key k from the
     * cache.
     */
    public V getElement(K k);
    
    /**
     * Stores v under k, replacing any earlier value.
     */
    public void addElement(K k, V v);

    /**
     * Returns true or false depending on whether the passed
     * in key is found within the cache.
     */
    public boolean containsKey(K key);

    /** Returns all values stored in the cache. */
    public Collection values();

    /**
     * Removes the element having the key k from the
     * cache.
     */
    public V removeElement(K k);

    /** Returns the keyset of the cache. */
    public Set keySet();

    /**
     * Returns the maximum number of elements stored in the
     * cache
     */
    public long getCapacity();

    /**
     * Returns the current number of elements stored in
     * the cache
     */
    public long getSize();

    /** Removes all the elements stored in the cache */
    public void clear();
    
    /**
     * Parameters to be sent to the cache for setting up
     */
    public void setAttribute(String name, Object value);

}
