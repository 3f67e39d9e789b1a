package com.calvodex.sdpod.v3api.listener;

/**
 * The MSP edition's listener of the help desks (portals), which no file of the tree held: the help desks'
 * listener, as the SCP edition's SCPMDHApiListener extends it. The files call none of its own members.
 */
public class MSPMDHApiListener extends MDHApiListener {
}
