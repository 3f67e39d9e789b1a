/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the hook that lists the servers a user may reach (none here).
 */
package com.toremote.gateway.connection;

public interface ServerListInterface {
}
