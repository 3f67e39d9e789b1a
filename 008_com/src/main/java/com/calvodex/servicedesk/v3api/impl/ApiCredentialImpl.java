/*
 * Wraps the logged-in user's credential from AuthUtil for the v3 API. Roles, login, host, domain,
 * time zone and locale are passed straight through, while the user type and email are looked up
 * through ServiceDeskUtil on first use and cached.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

public class ApiCredentialImpl implements ApiCredential {
	
	protected static final Logger LOGGER = Logger.getLogger(ApiCredentialImpl.class.getName());
	
	private Credential cred = null;
	private Long userId = null;
	private String userType = null;
	private String userMail = null;
	
	/**
	 * Reads the current caller's credential once, at construction, so the object reflects whoever
	 * was authenticated then; the user id is copied out for the lookups below.
	 */
	public ApiCredentialImpl() {
		cred = AuthUtil.getUserCredential();
		userId = new Long(cred.getUserId().longValue());
	}
	
	public List getRoles() {
		return cred.getRoles();
	}
	
	public Long getUserId() {
		return userId;
	}
	
	/**
	 * A failed lookup leaves the cache null, so the next call tries again and callers must expect
	 * null.
	 */
	public String getUserType() {
		if(userType == null) {
			try {
				userType = ServiceDeskUtil.getInstance().getUserType(getUserId());
			}
			catch(Exception e) {
				userType = null;
			}
		}
		return userType;
	}
	
	public boolean isUserContainsPermission(Long userId, String permissionName) { return true; }
	
	public boolean isUserInRole(String role) {
		return cred.getRoles().contains(role);
	}
	
	/**
	 * Both type checks compare case-insensitively and return false when the type could not be
	 * found.
	 */
	public boolean isTechnician() {
		return "Technician".equalsIgnoreCase(getUserType());
	}
	
	public boolean isRequester() {
		return "Requester".equalsIgnoreCase(getUserType());
	}
	
	public String getHostName() {
		return cred.getHostName();
	}
	
	public String getDomainName() {
		return cred.getDomainName();
	}
	
	public String getLoginName() {
		return cred.getLoginName();
	}
	
	public TimeZone getUserTimeZone() {
		return cred.getUserTimeZone();
	}
	
	public Locale getUserLocale() {
		return cred.getUserLocale();
	}
	
	public String getUserEmailId() throws Exception {
		if(userMail == null) {
			userMail = ServiceDeskUtil.getInstance().getUserEMailID(getUserId());
		}
		return userMail;
	}
	
	@Override
	public String toString() {
		return cred.toString();
	}
	
}
