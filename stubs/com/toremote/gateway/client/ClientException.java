/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): a refusal that the gateway shows its client.
 */
package com.toremote.gateway.client;

public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }
}
