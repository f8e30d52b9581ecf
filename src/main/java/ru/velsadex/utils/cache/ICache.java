/*
 * Contract for a keyed cache whose lookups may take a session and throw E.
 */
package ru.velsadex.utils.cache;

public interface ICache<K, V, S, E extends Throwable> {

    V getObject(K key) throws E;

    V getObject(S session, K key) throws E;

    V getNotCached(S session, K key) throws E;

    void clear();

    boolean remove(K key);
}
