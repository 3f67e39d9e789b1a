/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the hook told of a session's life.
 */
package com.toremote.gateway.plugin;

import com.toremote.gateway.client.SessionInformation;
import com.toremote.gateway.client.SessionReaderInterface;

public interface SessionInterface {

    void onSessionCreated(String sessionId, SessionInformation info, SessionReaderInterface reader);

    void onSessionLogin(String sessionId, SessionInformation info);

    void onSessionTerminated(String sessionId, SessionReaderInterface reader);
}
