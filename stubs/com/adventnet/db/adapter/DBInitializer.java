/*
 * Stand-in for the maker's data platform (the database server's starter): the address that a host
 * name of the database's settings stands for.
 */
package com.adventnet.db.adapter;

import java.net.InetAddress;

public class DBInitializer {

    /** The address of the host ("localhost" gives this machine's loopback address). */
    public String getHostAddressName(String hostName) throws Exception {
        return InetAddress.getByName(hostName).getHostAddress();
    }
}
