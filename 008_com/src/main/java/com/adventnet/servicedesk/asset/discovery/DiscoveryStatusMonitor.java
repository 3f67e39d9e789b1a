package com.adventnet.servicedesk.asset.discovery;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The discoveries (of a network, a domain) that are running, so that one is not run twice at once. */
public class DiscoveryStatusMonitor {

    private static final DiscoveryStatusMonitor INSTANCE = new DiscoveryStatusMonitor();

    private final Set<String> running = ConcurrentHashMap.newKeySet();

    public static DiscoveryStatusMonitor getInstance() {
        return INSTANCE;
    }

    /** Marks the entity's discovery as running. */
    public void startDiscovery(String entityKey) {
        running.add(entityKey.trim());
    }

    /** Stops the entity's discovery: it goes on with no further host. */
    public void stopDiscovery(String entityKey) {
        running.remove(entityKey.trim());
    }

    /** Whether the entity's discovery is still to go on (it has not been stopped). */
    public boolean proceedDiscovery(String entityKey) {
        return running.contains(entityKey.trim());
    }
}
