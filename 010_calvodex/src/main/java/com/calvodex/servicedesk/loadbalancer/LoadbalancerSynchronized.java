package com.calvodex.servicedesk.loadbalancer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock held across the app servers from its making until it is closed, so that one server at a time
 * runs the work inside it. This program runs as one app server, so the lock is this server's.
 */
public class LoadbalancerSynchronized implements AutoCloseable {

    private static final ReentrantLock LOCK = new ReentrantLock();

    public LoadbalancerSynchronized() {
        LOCK.lock();
    }

    @Override
    public void close() {
        LOCK.unlock();
    }
}
