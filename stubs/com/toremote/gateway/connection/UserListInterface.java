/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the hook that lists the gateway's users (none here).
 */
package com.toremote.gateway.connection;

public interface UserListInterface {
}
