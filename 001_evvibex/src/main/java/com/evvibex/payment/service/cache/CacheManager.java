/*
 * Keeps one lazily built instance per cache class, made by its no-argument constructor, in a map
 * shared by the whole JVM.
 */
package com.evvibex.payment.service.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 每个缓存类一个实例
 */
public final class CacheManager {
    private static final Map<Class<?>, Object> caches = new HashMap<Class<?>, Object>();

    private CacheManager() {
    }

    /**
     * Synchronized, so the constructor runs once per class; if it throws, nothing is stored and
     * the next call tries again.
     */
    public static synchronized <T> T get(Class<T> cacheClass) {
        Object cache = caches.get(cacheClass);
        if (cache == null) {
            try {
                cache = cacheClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create cache " + cacheClass.getName(), e);
            }
            caches.put(cacheClass, cache);
        }
        return cacheClass.cast(cache);
    }
}
