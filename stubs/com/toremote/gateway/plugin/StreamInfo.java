/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): a recording handed to the player: its bytes and length.
 */
package com.toremote.gateway.plugin;

import java.io.InputStream;

public class StreamInfo {

    public long length;
    public InputStream input;
}
