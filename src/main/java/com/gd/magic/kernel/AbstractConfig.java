/*
 * Lazy, thread-safe loading: loadIfNeeded calls loadConf under the lock until one call completes
 * without throwing, and the volatile flag then lets callers skip the lock.
 */
package com.gd.magic.kernel;

/**
 * A configuration read on first use.
 */
public abstract class AbstractConfig {

    protected Object lock = new Object();

    private volatile boolean loaded;

    public abstract void loadConf();

    public void loadIfNeeded() {
        if (!loaded) {
            synchronized (lock) {
                if (!loaded) {
                    loadConf();
                    loaded = true;
                }
            }
        }
    }
}
