/*
 * Hands out one ReentrantLock per id string and keeps it for the life of the JVM, so every caller
 * naming the same id contends on the same lock.
 */
package com.evvibex.payment.common.data.utils;

import com.evvibex.utils.locker.ILocker;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按标识加锁，同一 JVM 内每个标识一把锁
 */
public final class LockUtils {
    private static final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

    private LockUtils() {
    }

    public static ILocker lock(String id) {
        // computeIfAbsent is atomic, so first callers racing on one id still share one lock.
        ReentrantLock lock = locks.computeIfAbsent(id, key -> new ReentrantLock());
        lock.lock();
        // Only the thread that locked may call unlock on the result; ReentrantLock throws
        // IllegalMonitorStateException otherwise.
        return lock::unlock;
    }

    public static void unlock(ILocker locker) {
        // Null is ignored, so a finally block can pass a locker that was never obtained.
        if (locker != null) {
            locker.unlock();
        }
    }
}
