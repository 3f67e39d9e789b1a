/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the gateway's entry point. init loads the plug-in class that the
 * properties name ("plugin", a ManagerInterface) and hands it the gateway's settings and its session
 * table; start and stop only mark it running, as no desktop sessions are relayed here.
 */
package com.toremote.gateway;

import com.toremote.gateway.client.SessionInformation;
import com.toremote.gateway.client.SessionWriterInterface;
import com.toremote.gateway.plugin.ManagerInterface;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class SparkGateway {

    private static Config config;
    private static ManagerInterface plugin;
    private static volatile boolean running;
    private static final Sessions SESSIONS = new Sessions();

    private SparkGateway() {
    }

    public static synchronized void init(Properties props) throws Exception {
        config = new Config(props);
        plugin = null;
        String pluginClass = props.getProperty("plugin");
        if (pluginClass != null) {
            plugin = (ManagerInterface) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            plugin.initialize(config);
            plugin.setSessionManager(SESSIONS);
        }
    }

    public static synchronized void start() {
        if (config == null) {
            throw new IllegalStateException("SparkGateway.init was not called");
        }
        running = true;
    }

    public static synchronized void stop() {
        running = false;
        SESSIONS.byId.clear();
    }

    /** The sessions the gateway holds, by id and by numeric id. */
    static final class Sessions implements SessionWriterInterface {
        final Map<String, SessionInformation> byId = new ConcurrentHashMap<>();

        public SessionInformation getSessionInfo(String sessionId) {
            return byId.get(sessionId);
        }

        public SessionInformation getSessionInfo(int numericId) {
            for (SessionInformation s : byId.values()) {
                if (s.getNumericId() == numericId) {
                    return s;
                }
            }
            return null;
        }
    }
}
