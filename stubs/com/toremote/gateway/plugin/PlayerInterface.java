/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the hook that hands the player a recorded session to replay.
 */
package com.toremote.gateway.plugin;

import java.util.Map;

public interface PlayerInterface {

    StreamInfo getInputStream(Map<String, String> properties);
}
