/*
 * Reports chat as enabled only when the parent allows it and the Chat module is on; one instance
 * is created through a holder class.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

public class SCPChatUtil extends MSPChatUtil{
	
	private static SCPChatUtil instance=null;
	private static Logger logger=Logger.getLogger(SCPChatUtil.class.getName());

	public static SCPChatUtil getInstance() {
		return ObjectHolder.instance;
	}

	private static class ObjectHolder {
		public static SCPChatUtil instance = new SCPChatUtil();
	}
	
	@Override
	public boolean getIsSDPChatEnabled() throws Exception {
		boolean isEnabled = super.getIsSDPChatEnabled();
		return  isEnabled && ServiceDeskUtil.getInstance().isModuleEnabled("Chat");
	}
	
	/**
	 * Returns true for any userId, including null.
	 */
	public boolean isChatEnabledForUserGroup(Long userId) throws Exception{
		return true;
	}

}
