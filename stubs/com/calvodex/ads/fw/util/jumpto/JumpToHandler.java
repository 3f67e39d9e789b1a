/*
 * Stand-in for the directory framework's link to another product's server (com.calvodex.ads.fw.util.jumpto):
 * a connection test opens a socket to the server's host and port.
 */
package com.calvodex.ads.fw.util.jumpto;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class JumpToHandler {

    public static boolean testConnection(JSONObject server, boolean isProxyUsed) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getString("HOST"), server.getInt("PORT")), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
