/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the hook for published remote applications (none here).
 */
package com.toremote.gateway.plugin;

public interface RemoteAppInterface {
}
