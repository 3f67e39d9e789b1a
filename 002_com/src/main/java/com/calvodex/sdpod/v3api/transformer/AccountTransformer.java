/*
 * Post-processes account JSON after the base entity transform. With no current API request it
 * stops straight after the base transform. Otherwise it strips SCP-only fields, then for non-list
 * requests trims the fields to what the user's role allows. Under MDH setup it resets a stale
 * has_attachments flag, and it hands the result to AccountAPIUtil for component handling.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountTransformer extends EntityTransformer{

	private static Logger logger = Logger.getLogger(AccountTransformer.class.getName());
	public AccountTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception 
	{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest == null) {
			return ;
		}
		if (ServiceDeskUtil.isSCPLicense()) {
			AccountAPIUtil.getInstance().removeUnwantedFieldsForSCP(entityJson,apiRequest);
		}

		final String viewAccountPerm = "ViewAccounts";
		final String viewAccountInfoPerm = "ViewAccountInfo";

		if (apiRequest!=null && (apiRequest.authInfo == null || !apiRequest.authInfo.isGetList)) 
		{			
			JSONObject inputData = (apiRequest.inputData.getInputJSON() == null) ? new JSONObject() : apiRequest.inputData.getInputJSON();
			boolean showOnlyConfFields = false;
			boolean showOnlyIdAndName = false;			
			LinkedHashSet confFields = new LinkedHashSet();			
			// Role outcomes: with ViewAccounts, every field is kept unless conf_fields is
			// requested. With only ViewAccountInfo, only configured fields are kept. With neither,
			// only id and name are kept.
			showOnlyConfFields = (!apiRequest.isUserInRole(viewAccountPerm) && apiRequest.isUserInRole(viewAccountInfoPerm));
			showOnlyIdAndName = (!apiRequest.isUserInRole(viewAccountPerm) && !apiRequest.isUserInRole(viewAccountInfoPerm));
			if (!showOnlyIdAndName) {
				// The request input may wrap account fields under an "account" key, so the
				// conf_fields flag is read from inside it when present.
				inputData = ((inputData.optJSONObject("account")!=null) ? inputData.optJSONObject("account") : inputData);
				// Configured fields apply when the role forces them, or when conf_fields is true
				// in the input or in the list_info.
				if (showOnlyConfFields || ((inputData != null)&&  (inputData.has("conf_fields") && inputData.getBoolean("conf_fields")) || (listInfo != null) && (listInfo.getListInfo().has("conf_fields") && listInfo.getListInfo().getBoolean("conf_fields"))) ) {
					confFields =  AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
				}
			}
			
			// To show ONLY configured default fields under the conf options set by MSP admin
			if ( !confFields.isEmpty() || showOnlyIdAndName )
			{
				boolean isUDFFieldsPresent = false;
				String attributeKey;
				
				// A copy is used so that keys can be removed from entityJson while the set is
				// iterated. For example, with confFields {name, phone} and keys {id, name, phone,
				// email, ciid}, only email is removed. With the id-and-name-only role, confFields
				// is empty and everything except id and name is removed.
				Set<String> jsonKeys =  entityJson.keySet();
				Set<String> jsonKeysCopy = new HashSet<>(jsonKeys);

				jsonKeysCopy.removeAll(confFields);
				jsonKeysCopy.remove("id");
				jsonKeysCopy.remove("name");
  			    // ciid and the UDF object survive only for the configured-fields case. The UDF
  			    // object is then filtered key by key below.
  			    if ( ! showOnlyIdAndName )
				{
					jsonKeysCopy.remove("ciid");
					if (entityJson.has("accountudf_fields"))
					{
						isUDFFieldsPresent = true;
						jsonKeysCopy.remove("accountudf_fields");
					}
				}

				Iterator keysIter = jsonKeysCopy.iterator();
				while(keysIter.hasNext())
				{
					attributeKey=keysIter.next().toString();
					entityJson.remove(attributeKey);
				}			
				
				// To show only the configured UDF fields, dropping the UDF object when none remain
				if (isUDFFieldsPresent)
				{
					JSONObject udfFields = entityJson.getJSONObject("accountudf_fields");
					Set<String> udfKeys =  udfFields.keySet();
					Set<String> udfKeysCopy = new HashSet<>(udfKeys);
					udfKeysCopy.removeAll(confFields);
					Iterator keysItr = udfKeysCopy.iterator();
					while(keysItr.hasNext())
					{
						attributeKey=keysItr.next().toString();
						entityJson.getJSONObject("accountudf_fields").remove(attributeKey);
					}
					// Keys are re-read after the removals. If no UDF field remains configured, the
					// whole accountudf_fields object is dropped.
					udfKeysCopy = entityJson.getJSONObject("accountudf_fields").keySet();
					if (udfKeysCopy.size() == 0)
					{
						entityJson.remove("accountudf_fields");
					}			
				}
			}
		}

		if(MDHSettings.getInstance().isMDHSetup() && "account".equalsIgnoreCase(apiRequest.entity.getName())){		
			boolean hasAttachments = entityJson.has("has_attachments") && !entityJson.isNull("has_attachments") && entityJson.getBoolean("has_attachments");
			if(hasAttachments){
				// Looks up AccountAttachments rows for this account's id. If none are found,
				// has_attachments is reported as false even though it was set to true.
				DataObject attDob = DataAccessUtil.getInstance().get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments","ACCOUNTID"),entityJson.getId(),0));
				if(attDob.isEmpty()){
					entityJson.put("has_attachments", false);
				}
			}
		}
		AccountAPIUtil.getInstance().handleResponseForAccountComponent(entityJson, apiRequest);	
	}
}
