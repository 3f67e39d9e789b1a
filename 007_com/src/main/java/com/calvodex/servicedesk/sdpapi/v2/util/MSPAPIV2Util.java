package com.calvodex.servicedesk.sdpapi.v2.util;

/**
 * The MSP edition's helpers of the older API, which no file of the tree held: the older API's helpers
 * (SDPAPIV2Util), as the SCP edition's SCPAPIV2Util extends them. The files call none of its own members.
 */
public class MSPAPIV2Util extends SDPAPIV2Util {
}
