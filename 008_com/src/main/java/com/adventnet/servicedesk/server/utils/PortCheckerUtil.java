package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.ServerSocket;

/** Whether a port of this machine is free for a listener that the server starts. */
public class PortCheckerUtil {

    private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

    public static PortCheckerUtil getInstance() {
        return INSTANCE;
    }

    /** True when nothing listens on the port, so that it can be bound. */
    public boolean checkPortAvailability(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
