package com.calvodex.servicedesk.v3api.utils;

/**
 * The MSP edition's place holders of the v3 API's fields, on the service desk's (PlaceHolderUtilExt), as the SCP
 * edition's extend them. The files call none of its own members.
 */
public class MSPPlaceHolderUtilExt extends PlaceHolderUtilExt {
}
