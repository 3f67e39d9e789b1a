/*
 * Stand-in for the maker's start-up hand-shake (whether the server already runs): a socket to the
 * server's port on this machine (setting sdp.port, default 8080, as SDServer's start uses it).
 */
package com.zoho.net.handshake;

import java.net.InetSocketAddress;
import java.net.Socket;

public class HandShakeUtil {

    public static boolean isServerListening() {
        int port = Integer.parseInt(System.getProperty("sdp.port", "8080"));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
