/*
 * Stand-in for the network utilities' base class of the maker's discovery library
 * (com.adventnet.manageengine.servicedesk.network.util.NetworkUtil): the product's IpUtil extends it
 * and defines every member it uses itself.
 */
package com.adventnet.manageengine.servicedesk.network.util;

public class NetworkUtil {
}
