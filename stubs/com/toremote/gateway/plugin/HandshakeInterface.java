/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the hook that completes a connection's parameters (target, user,
 * password) before a session is opened, or refuses it.
 */
package com.toremote.gateway.plugin;

import com.toremote.gateway.client.ClientException;

import java.util.Map;

public interface HandshakeInterface {

    Map<String, String> onHandshake(Map<String, String> parameters) throws ClientException;
}
