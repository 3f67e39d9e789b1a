/*
 * Supplies the user_account placeholder value: for sales-rep users, a JSON array of the ids of
 * their accounts, and for other users the parent's value. One instance is held in a nested holder
 * and is null if construction threw.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SCPPlaceHolderUtilExt extends MSPPlaceHolderUtilExt {
	
	private static Logger logger = Logger.getLogger(SCPPlaceHolderUtilExt.class.getName());

	private static class ObjectHolder {
		public static SCPPlaceHolderUtilExt instance;

		static {
			try {
				instance = new SCPPlaceHolderUtilExt();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for SCPPlaceHolderUtilExt:", e);
			}
		}
	}

	public static SCPPlaceHolderUtilExt getInstance() {
		return ObjectHolder.instance;
	}
	
	@Override
	public Object getUserAccount(Field field) {
		
		JSONArray returnArr = new JSONArray();
		try {
			if(ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
				Long userId = SDPAPIUtil.getLoggedInUser();
				Set<Long> salesRepAccounts = AccountUtil.getInstance().getSalesRepAccounts(userId).keySet();
				for(Long accId : salesRepAccounts) {
					returnArr.put(accId);
				}
				// A sales rep with no accounts gets null instead of an empty array.
				returnArr = returnArr.isEmpty()?null:returnArr;
			} else {
				// The parent's value is cast to JSONArray; if that or a lookup fails, the error is
				// logged and the array built so far, possibly empty, is returned.
				returnArr = (JSONArray) super.getUserAccount(field);
			}
		}catch (Exception e) {
			logger.severe("Error while fetching requester getUserAccount user_account");
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return returnArr;
	}
}
