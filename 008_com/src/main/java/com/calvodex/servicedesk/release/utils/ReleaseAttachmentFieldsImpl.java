package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The release's attachment fields (entity release_attachment_field, under a release's attachment_fields): a named
 * field of a release holding its files, stamped with who changed it last and when. Only who may work on the release
 * works on its fields (ReleaseAuthUtil's check of a release's child records); the fields have no history of their own,
 * and nothing more to check or do around their save.
 */
public class ReleaseAttachmentFieldsImpl extends AttachmentFieldsByModules {

	private static final Logger LOGGER = Logger.getLogger(ReleaseAttachmentFieldsImpl.class.getName());

	private static final String TABLE = "ReleaseAttachmentField";

	private static final ReleaseAttachmentFieldsImpl INSTANCE = new ReleaseAttachmentFieldsImpl();

	protected ReleaseAttachmentFieldsImpl() {
	}

	public static ReleaseAttachmentFieldsImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray attachmentFieldArray, EntityBeanObject attachmentData, APIRequest apiRequest) throws Exception {
		return authInfo.parentInfo != null && ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(authInfo, attachmentData, apiRequest);
	}

	/**
	 * The list is made under its release, which the authorization already let the user see.
	 */
	@Override
	public void scopeListData(APIRequest apiRequest, SelectQuery listdataquery, ListInfo listInfo, JSONArray attachmentFieldArr) throws Exception {
	}

	/**
	 * A field added is stamped with its adding user and time (updated_by, updated_on).
	 */
	@Override
	public void addDetailsInDO(APIRequest apiRequest, DataObject dataObj) {
		try {
			if (dataObj.containsTable(TABLE)) {
				Iterator rows = dataObj.getRows(TABLE);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					row.set("UPDATED_ON", System.currentTimeMillis());
					row.set("UPDATED_BY", apiRequest.userId);
					dataObj.updateRow(row);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The release attachment field could not be stamped", e);
		}
	}

	@Override
	public void handleHistoryForSubEntity(Long entityId, Entity entity, String parentEntityName, String attachmentFieldEntityName, EntityBeanObject attachmentFieldJSON, DataObject attachmentFieldDO, Map<String, Long> subEntityFieldsHistMap) throws Exception {
	}

	@Override
	public boolean validate(Map<String, FieldDiff> fieldsMap, EntityBeanObject attachmentData, APIRequest apiRequest) {
		return true;
	}

	@Override
	public void afterDBEvent(EntityEvent event) {
	}

	@Override
	public void beforeDBEvent(EntityEvent event) {
	}
}
