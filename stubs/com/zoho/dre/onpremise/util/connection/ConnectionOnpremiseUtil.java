/*
 * Stand-in for the script engine's connection store (com.zoho.dre.onpremise.util.connection): the engine
 * names each stored connection by a link name; no connection store is rebuilt, so a connection is named
 * by its id.
 */
package com.zoho.dre.onpremise.util.connection;

public class ConnectionOnpremiseUtil {

    public static String getConnectionLinkName(Long connectionID) {
        return "connection_" + connectionID;
    }
}
