/*
 * Loads a value for a key, given a session, possibly throwing E.
 */
package ru.velsadex.utils.cache;

public interface ICacheFactory<K, V, S, E extends Throwable> {

    V getObject(S session, K key) throws E;

}
