/*
 * Adjusts site output for MSP accounts on top of SiteEntityTransformer. For external requests made
 * while an account id is set in AccountThreadLocal, each site name is prefixed with its account's
 * name. Blank created_time values are stored as "0".
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Map;

import org.json.JSONObject;

public class MSPSiteEntityTransformer extends SiteEntityTransformer {

	public MSPSiteEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		String siteId = entityJSON.optString("id");
		boolean appendAccountName = false;
		Long accountID = AccountThreadLocal.getAccountId();
		
		APIRequest request = APIContext.getAPIRequest();
		if (request != null && !request.isInternalReq) {
			
			// Any non-null account id in the thread-local enables the prefix, including 0.
			if ((accountID != null) || (Long.valueOf(0L)).equals(accountID)) {
				appendAccountName = true;
			}
			
			// The id is skipped when it is the text "null". The account is looked up among active
			// sites first and then among deleted sites, so deleted sites still get a prefix. For
			// example, account "North" and site "Main" give "North » Main".
			if ((appendAccountName) && (siteId != null) && !"null".equals(siteId)) {
				Long accountId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteId));
				if(accountId == null){
					accountId = AccountUtil.getInstance().getAccountForDeletedSite(Long.parseLong(siteId));
				}
				String accountName = AccountUtil.getInstance().getAccountName(accountId);
				
				String siteName = entityJSON.optString("name");
				siteName = accountName+" "+'\u00BB'+" "+siteName;
				
				entityJSON.put("name",siteName);
			}
		}	
	}
	
	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception  {
		// A null, JSON null or blank created_time is stored as "0" rather than being parsed by the
		// superclass.
		if("created_time".equals(field.getName()) && (jsonValue == null || (jsonValue == (JSONObject.NULL)) || (jsonValue.toString().trim()).equals(""))){
			return "0";
		}
		return super.getValueToStore(field, jsonValue);
	}
}
