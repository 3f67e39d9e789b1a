/*
 * Decides whether the current user may view a solution. Technicians always may, and requesters
 * with an account are judged by the parent class. Requesters without an account are judged by the
 * global SOLUTION / DEFAULT_TOPICGROUP setting.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

public class SCPSolutionPermissionUtil extends MSPSolutionPermissionUtil 
{

	/**
	 * The holder class is loaded only on the first getInstance call, so the singleton is created
	 * lazily and once.
	 */
	private static class ObjectHolder {
		public static SCPSolutionPermissionUtil instance = new SCPSolutionPermissionUtil();
	}

	public static SCPSolutionPermissionUtil getInstance(){
		return ObjectHolder.instance;
	}

	@Override
	public boolean checkSolutionAvailability4User(Long solID) throws Exception {

		if("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
			return true;
		}
		else 
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();

			Long accId =AccountUtil.getInstance().getRequesterAccount(userId);

			// Without an account, the setting is checked for NO_SOLUTIONS and ALL_SOLUTIONS and
			// otherwise read as comma-separated topic group ids; for example "3,7" yields ids 3
			// and 7, and a non-numeric entry throws NumberFormatException.
			if(accId == null) {

				String defTopicGroup = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SOLUTION", "DEFAULT_TOPICGROUP").toString();

				if(defTopicGroup.equals("NO_SOLUTIONS")){
					return false;
				}

				if(defTopicGroup.equals("ALL_SOLUTIONS")){
					return true;
				}

				ArrayList tgIds = new ArrayList();

				String[] defTgrps = defTopicGroup.split(",");

				for(int i=0;i<defTgrps.length;i++){

					tgIds.add(new Long(defTgrps[i]));
				}

				if(!tgIds.isEmpty()) {

					ArrayList tgrpSols = SCPTopicUtil.getInstance().getSolutionsForTopicGroup(tgIds.toArray());

					if(tgrpSols.contains(solID)){

						return true;
					}
				}	
				return false;
			}
			else {
				return super.checkSolutionAvailability4User(solID);
			}
		}
	}

}
