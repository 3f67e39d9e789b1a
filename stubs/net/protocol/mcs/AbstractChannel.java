/*
 * Stand-in for the remote-desktop gateway (com.toremote.gateway, a host program that relays RDP/SSH
 * sessions to other machines; not rebuilt): a virtual channel of an RDP session (net.protocol.mcs).
 */
package net.protocol.mcs;

public abstract class AbstractChannel {
}
