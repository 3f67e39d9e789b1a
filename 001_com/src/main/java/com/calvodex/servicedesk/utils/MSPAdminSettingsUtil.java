package com.calvodex.servicedesk.utils;

/**
 * The MSP edition's administration home page, on the service desk's (AdminSettingsUtil), as the SCP edition's
 * extends it. The files call none of its own members.
 */
public class MSPAdminSettingsUtil extends AdminSettingsUtil {
}
