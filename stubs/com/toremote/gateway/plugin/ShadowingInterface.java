/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the hook asked when a second user joins (shadows) a running session.
 */
package com.toremote.gateway.plugin;

import com.toremote.gateway.client.ClientException;
import com.toremote.gateway.client.SessionInformation;

import java.util.Map;

public interface ShadowingInterface {

    void onExit(SessionInformation info);

    void onHandshake(Map<String, String> properties) throws ClientException;

    void onJoin(SessionInformation info);
}
