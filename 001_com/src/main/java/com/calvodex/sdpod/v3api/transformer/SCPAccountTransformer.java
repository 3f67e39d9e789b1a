/*
 * Extends the account transformer so that, after the base transformation, an account's attachments
 * can be split into two extra arrays. The split happens only when MDH is set up and the request
 * input has split_attachments set to true. The account's AccountAttachments rows are fetched once,
 * and each attachment is classified by finding its row in that DataObject: a null HELPDESKID makes
 * it global, and any other value makes it a portal attachment. The original attachments array
 * stays in place, and the two new arrays are added beside it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPAccountTransformer extends AccountTransformer {

	private static Logger logger = Logger.getLogger(SCPAccountTransformer.class.getName());

	public SCPAccountTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The base transformation runs first, so the attachments field it builds is what gets
		// split here.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

		if (MDHSettings.getInstance().isMDHSetup()) {
			//Adding portal attachments and global attachments
			APIRequest apiRequest = APIContext.getAPIRequest();

			// Each link of the request, input data and input JSON chain is checked before
			// split_attachments is read; a missing or false flag leaves the JSON unchanged.
			if (entityJson.has("attachments") && apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null
					&& APIContext.getAPIRequest().inputData.getInputJSON().has("split_attachments") && APIContext.getAPIRequest().inputData.getInputJSON().getBoolean("split_attachments")) {
				JSONArray attachments = entityJson.getJSONArray("attachments");
				// An empty array skips the query, so neither portal_attachments nor
				// global_attachments is added in that case.
				if (!attachments.isEmpty()) {
					// A single query loads all of this account's attachment rows, and the loop
					// below only looks them up in memory.
					DataObject dob = getAccountAttachmentsDob(entityJson.getId());
					JSONArray portalAttachments = new JSONArray();
					JSONArray globalAttachments = new JSONArray();
					for (int i = 0; i < attachments.length(); i++) {
						JSONObject attObj = attachments.getJSONObject(i);
						// Example: for attachments 5 and 7 where only 7's row has a HELPDESKID, 5
						// goes to global_attachments and 7 to portal_attachments, each array
						// keeping the input order.
						if (isGlobalAttachment(attObj.getLong("id") , dob)) {
							globalAttachments.put(attObj);
						} else {
							portalAttachments.put(attObj);
						}
					}

					entityJson.put("portal_attachments", portalAttachments);
					entityJson.put("global_attachments", globalAttachments);
				}
			}
		}
	}

	/**
	 * Finds the row whose ATTACHMENTID equals attId in the already-loaded DataObject and reports
	 * the attachment as global when that row's HELPDESKID is null.
	 */
	private boolean isGlobalAttachment(Long attId, DataObject dob) throws Exception {
		Row r = dob.getRow("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ATTACHMENTID"), attId, QueryConstants.EQUAL));
		Long helpDeskId = r.getLong("HELPDESKID");
		return helpDeskId == null;
	}

	/**
	 * Loads every AccountAttachments row whose ACCOUNTID matches the account being transformed.
	 */
	private DataObject getAccountAttachmentsDob(Long accId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), accId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("AccountAttachments", criteria);
	}
}
