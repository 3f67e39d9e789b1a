/*
 * Removes the department and domainName columns from the parent's user-merge layout, which is held
 * as three parallel lists of headers, keys and column lengths.
 */
package com.calvodex.servicedesk.usermerge;

import java.util.ArrayList;
import java.util.logging.Logger;

public class SCPUserMergeUtil extends MSPUserMergeUtil {
	
	private static Logger logger = Logger.getLogger(SCPUserMergeUtil.class.getName());

	private static class ObjectHolder {
		public static SCPUserMergeUtil instance = new SCPUserMergeUtil();
	}

	public static SCPUserMergeUtil getInstance() {
		return ObjectHolder.instance;
	}
	
	@Override
	protected void modifyHeadersAndKeysList(ArrayList headerList, ArrayList keyList, ArrayList columnLenList) throws Exception{
		super.modifyHeadersAndKeysList(headerList, keyList, columnLenList);
		removeFromHeadersAndKeysList("department", headerList, keyList, columnLenList);
		removeFromHeadersAndKeysList("domainName", headerList, keyList, columnLenList);
	}
	
	private void removeFromHeadersAndKeysList(String fieldKey, ArrayList headerList, ArrayList keyList, ArrayList columnLenList){
		// Only the first occurrence of the key is found, and that one index is removed from all
		// three lists, so the lists must stay aligned; an absent key changes nothing.
		int indexToRemove = keyList.indexOf(fieldKey);
		if(indexToRemove != -1){
			keyList.remove(indexToRemove);
			headerList.remove(indexToRemove);
			columnLenList.remove(indexToRemove);
		}
	}
}
