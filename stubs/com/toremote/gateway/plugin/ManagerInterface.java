/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): the plug-in that the gateway loads by name and asks for its hooks.
 */
package com.toremote.gateway.plugin;

import com.toremote.gateway.Config;
import com.toremote.gateway.client.SessionWriterInterface;
import com.toremote.gateway.connection.ServerListInterface;
import com.toremote.gateway.connection.UserListInterface;

import net.protocol.mcs.AbstractChannel;

public interface ManagerInterface {

    AbstractChannel[] getChannels(String protocol);

    HandshakeInterface getHandshakePlugin();

    PlayerInterface getPlayerPlugin();

    RemoteAppInterface getRemoteAppPlugin();

    ServerListInterface getServersPlugin();

    SessionInterface getSessionPlugin();

    ShadowingInterface getShadowingPlugin();

    UserListInterface getUsersPlugin();

    void initialize(Config config);

    void setSessionManager(SessionWriterInterface sessionManager);
}
