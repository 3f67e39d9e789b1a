/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the gateway's session table, handed to the plug-in.
 */
package com.toremote.gateway.client;

public interface SessionWriterInterface {

    SessionInformation getSessionInfo(String sessionId);

    SessionInformation getSessionInfo(int numericId);
}
