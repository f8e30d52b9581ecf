/*
 * Keeps each non-null value the factory loads in a concurrent map until removed or cleared;
 * getObject reads the map first and calls the factory only on a miss.
 */
package ru.velsadex.utils.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PermanentCache<K, V, S, E extends Throwable> implements ICache<K, V, S, E> {

    private final ConcurrentMap<K, V> _cache;
    private final ICacheFactory<K, V, S, E> _cacheFactory;

    public PermanentCache(ICacheFactory<K, V, S, E> cacheFactory) {
        _cacheFactory = cacheFactory;
        _cache = new ConcurrentHashMap<K, V>();
    }

    @Override
    public V getObject(K key) throws E {
        // Passes a null session, so the factory receives null for it.
        return getObject(null, key);
    }

    @Override
    public V getObject(S session, K key) throws E {
        if (key == null)
            return null;
        return doGetData(session, key);
    }

    @Override
    public V getNotCached(S session, K key) throws E {
        if (key == null)
            return null;

        // Skips the map: nothing is read from it or stored.
        return _cacheFactory.getObject(session, key);
    }

    /**
     * Miss-path hook that doGetData calls, so subclasses can change loading.
     */
    protected V getUnCached(S session, K key) throws E {
        return _cacheFactory.getObject(session, key);
    }

    protected V doGetData(S session, K key) throws E {
        V data = _cache.get(key);
        // Two threads missing one key may both load it; the later put wins.
        if (data == null) {
            // Without a factory, a miss returns null.
            if (_cacheFactory == null)
                return null;
            data = getUnCached(session, key);
            // ConcurrentHashMap rejects null values, so a factory miss is returned, not stored.
            if (data != null)
                _cache.put(key, data);
        }
        return data;
    }

    @Override
    public void clear() {
        _cache.clear();
    }

    @Override
    public boolean remove(K key) {
        // True only when a value was stored for the key.
        return (_cache.remove(key) != null);
    }

    @Override
    public String toString() {
        return _cache.toString();
    }
}
