package com.adventnet.servicedesk.utils;

/**
 * Whether users sign in with their directory (Active Directory) password instead of the one kept
 * here: the global setting ADAuthentication of category Authentication (ADUtil turns it on when a
 * domain is set up for it, and back to the default sign-in when the last one goes).
 */
public class ADAuthenticationUtil {

	private static final String PARAMETER = "ADAuthentication";//No I18N
	private static final String CATEGORY = "Authentication";//No I18N
	private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

	public static ADAuthenticationUtil getInstance() {
		return INSTANCE;
	}

	public boolean isADAuthenticationEnabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(PARAMETER, CATEGORY, "false"));
	}

	public void enableADAuthentication() throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(PARAMETER, CATEGORY, "true");//No I18N
	}

	public void enableDefaultAuthentication() throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(PARAMETER, CATEGORY, "false");//No I18N
	}
}
