/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): a session operation that the caller may not do.
 */
package com.toremote.websocket.handler;

public class AccessException extends Exception {

    public AccessException(String message) {
        super(message);
    }
}
