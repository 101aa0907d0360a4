/*
 * A single-method handle, so LockUtils can return lock::unlock as one.
 */
package com.evvibex.utils.locker;

/**
 * 已取得的锁
 */
public interface ILocker {
    void unlock();
}
