/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): a session's reading side, handed to the session hooks.
 */
package com.toremote.gateway.client;

public interface SessionReaderInterface {
}
