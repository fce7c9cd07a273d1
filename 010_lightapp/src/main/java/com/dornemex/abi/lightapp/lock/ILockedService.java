/*
 * Work that LockUtil.process runs while it holds the lock for one key.
 */
package com.dornemex.abi.lightapp.lock;

/**
 * 在锁内执行的操作
 */
public interface ILockedService {

    void process();
}
