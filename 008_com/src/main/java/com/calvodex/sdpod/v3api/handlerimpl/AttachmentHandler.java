/*
 * Implements the attachment entity for the v3 API. On add, it builds a stored file path from the
 * module, the attach month and the attachment id. On edit, it links an attachment that is not yet
 * associated to the parent entity in the navigation info. It also serves the "download"
 * convenience operation as a file response. A download with no parent id is allowed only to the
 * user who attached the file, and sub-requests skip the check. Edits record only the change of the
 * is_entity_associated flag, which reaches the parent's history as an "add". List and single-get
 * queries both leave out rows whose ISDELETED is true, and delete removes no rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentHandler extends DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(AttachmentHandler.class.getName());

	public AttachmentHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception{
		// sub request does not need authorization separately, can inherit
		// permissions from parent
		if (apiRequest.isSubRequest()) {
			return true;
		}

		// only condition where below things are set is during get single
		// attachment
		if ("download".equals(apiRequest.convenienceOperationName)
				&& apiRequest.navigationInfo.getParentId() == null) {
			// The attached_by object of the fetched bean must hold an id equal to the requesting
			// user's id. A null bean, as when the request has no entity id, is refused.
			if (eob != null && apiRequest.userId.equals(((JSONObject) eob.getJSONObject("attached_by")).getLong("id"))) { // attached
																															// by
																															// only
																															// should
																															// be
																															// allowed
																															// to
																															// download.
																															// id
																															// should
																															// be
																															// the
																															// same
																															// as
																															// requester
																															// id
				return true;
			}
			return false;
		}

		// Every other non-sub-request falls back to the role-based check of the parent handler.
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject superDO = super.convertToDO(apiRequest);

		// used to generate entity id since run-time generated only after Data
		// Access APIs are called
		superDO = DataAccessUtil.getInstance().fillGeneratedValues(superDO);

		Row row = superDO.getRow("SDeskAttachment");

		// setting path here as module based path is needed.
		Long time = (Long) row.get("ATTACHEDON");
		String module = (String) row.get("MODULE");

		// Locale.US fixes the month abbreviation, so folder names are three English letters plus
		// the four-digit year whatever the server locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMyyyy", Locale.US);
		String date = sdf.format(new Date(time));

		String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
		// The result has the form ../fileAttachments/<portal path><module folder>/<month
		// folder>/<attachment id>/. The portal path and module folder are joined with no
		// separator, so any separator between them has to come from the utilities' values. The
		// attachment id is present only because generated values were filled first.
		String path = ".." + File.separator + "fileAttachments" + File.separator + portalBasedPath
				+ AttachmentUtil.getInstance().getFolderNameForModule(module) + File.separator + date + File.separator
				+ row.get("ATTACHMENTID") + File.separator;

		// The utility may return a different file name for this directory. That returned name is
		// both appended to the path and stored as ATTACHMENTNAME, so the two columns always agree.
		String updatedFileName = AttachmentUtil.getInstance()
				.checkAndUpdateFileNameGivenRelativepath(path, (String) row.get("ATTACHMENTNAME"));

		path += updatedFileName;

		row.set("ATTACHMENTPATH", path);
		row.set("ATTACHMENTNAME", updatedFileName);
		superDO.updateRow(row);

		return superDO;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject attachDO) throws Exception {
		EntityBeanObject attachmentBean = apiRequest.inputData.getCurrentBeanObject();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		Field referField = navigationInfo.getRefField();
		boolean isSubRequest = apiRequest.isSubRequest();

		// An attachment that is already associated is only checked against this parent, failing
		// with 4001 on "id" if it does not belong, and nothing is written.
		if (attachmentBean.optBoolean("is_entity_associated")) {
			EntityBeanObject parentBean = null;
			if (isSubRequest) {
				// A sub-request takes the parent bean from the parent request's auth info. A
				// direct request relies on a "parentBean" transient value set earlier in the
				// request.
				parentBean = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().authInfo.oldBean;
			} else {
				parentBean = (EntityBeanObject) apiRequest.getTransientValue("parentBean");
			}

			if (!AttachmentUtil.getInstance().isAssociatedToParent(attachmentBean.getId(), parentBean, referField)) {
				throw new SDPAPIException(4001, "id");
			}
			return;
		}
		AttachmentUtil.getInstance().isValidAssociation(navigationInfo, attachmentBean, apiRequest.userId); // sets the
																											// refField
																											// too
		attachmentBean.put("is_entity_associated", Boolean.TRUE);
		super.updateDOForEdit(apiRequest, attachDO);

		// Past this point only direct requests and sub-requests of a parent UPDATE create the
		// association row.
		if (isSubRequest && ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation != EntityOperation.UPDATE) { // for
																													// hop
																													// apis,
																													// update+add
																													// associates,
																													// update+attach
																													// does
																													// not
			return;
		}

		String tableName = referField.getTableName();
		String columnName = referField.getColumnName();
		Long parentEntityId = navigationInfo.getParentId();
		String parentTable = navigationInfo.getParentEntity().getIdentifierField().getTableName();

		Row attachmentRow = attachDO.getFirstRow("SDeskAttachment");

		// The association row gets the parent's id columns through the parent identifier table,
		// and its refer column points at this attachment's ATTACHMENTID.
		Row associationRow = new Row(tableName);
		APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, associationRow);
		associationRow.set(columnName, attachmentRow.get("ATTACHMENTID"));
		// For a dynamic field the association is written at once by a separate blind update
		// outside attachDO. Otherwise it is added to attachDO and persisted together with the
		// attachment edit.
		if (referField.isDynamicField()) {
			DataObject writableDataObject = new WritableDataObject();
			writableDataObject.updateBlindly(associationRow);
			DataAccessUtil.getInstance().update(writableDataObject);
		} else {
			attachDO.addRow(associationRow);
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if ("download".equals(apiRequest.convenienceOperationName)) {
			// The auth info is built for a GET carrying the download operation name, and
			// isAuthorized below takes its "download" branch when the request has no parent id.
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET,
					apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			EntityBeanObject entityBeanObject = null;

			if (apiRequest.entityId != null) {
				entityBeanObject = get(apiRequest.entityId);
			}
			else if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField()!=null && apiRequest.navigationInfo.getRefField().isDynamicField())
			{
				//association query
			}

			// A refused download fails with 4002 before any file details are read.
			if (!isAuthorized(authInfo, null, entityBeanObject, apiRequest)) {
				throw new SDPAPIException(4002);
			}

			FileResponse fileResponse = new FileResponse(entity.getName());
			if(apiRequest.entityId == null && entityBeanObject == null){
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
				EntityMessages entityMessages = new EntityMessages();
				entityMessages.addMessageInEnglish(MessageType.SUCCESS, "operation yet to be implemented");
				er.addMessages(entityMessages);
				return new APIResult(er);
			}
			fileResponse.setFileName(entityBeanObject.getString("name"));
			// actual absolute path
			fileResponse.setFilePath(AttachmentUtil.getInstance().getAbsolutePath(entityBeanObject.getString("path")));
			fileResponse.setAuthenticationID(entityBeanObject.optLong("authentication_id"));
			return new APIResult(fileResponse);
		}

		// A request reaching this handler with no convenience operation, or with any other one,
		// fails with 4007.
		throw new SDPAPIException(4007);
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();

		// When either data object is null, the result is an empty list, so no history is recorded.
		if (olddo != null && newdo != null) {
			Field field = EntityFields.getFieldByName(entity, "is_entity_associated");

			Boolean oldVal = (Boolean) olddo.getFirstValue(field.getTableName(), field.getColumnName());
			Boolean newVal = (Boolean) newdo.getFirstValue(field.getTableName(), field.getColumnName());

			// Only is_entity_associated is compared, so changes to other fields never show up in
			// this history.
			if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
				historyDiffValues.add(new FieldDiff(field.getName(), oldVal, newVal));
			}
		}

		return historyDiffValues;
	}

	@Override
	protected void propagateHistoryToParent(final Object id, String operation, final String desc,
			final DataObject childDO, final NavigationInfo info, final List<FieldDiff> historyDiffValues,
			EntityBeanObject partialObj, final Map<String, Long> entityIDMap, final JSONObject additionalInfo)
			throws Exception {

		// For an attachment an edit is its association to the parent, so the parent's history
		// records it as an attachment added.
		if (operation.equals("edit")) {
			operation = "add";

			// fill partialObj from historyDiffValues
			if (partialObj == null && (historyDiffValues != null && !historyDiffValues.isEmpty())) {
				// A partial object is built from the child data object only when there are diffs
				// and none was passed in.
				partialObj = getPartialFieldsForParentHistory(childDO);
			}
		}

		// Without a parent id or a partial object nothing is propagated, so an edit that changed
		// no diffed field leaves the parent's history alone.
		if (info != null && info.getParentId() != null && partialObj != null) {
			super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		}
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws Exception {
		// do nothing. row deletion should not happen since will keep track of
		// renamed attachments
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest)
			throws Exception {
		Criteria criteria = query.getCriteria();
		// The ISDELETED = false condition is merged into whatever criteria the query already
		// carries, so scoped list queries never return deleted attachments.
		criteria = APIFrameworkUtil.mergeCriteria(criteria,
				new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), Boolean.valueOf(false),
						QueryConstants.EQUAL));

		query.setCriteria(criteria);
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception 
	{
		// The same filter is added to the single-entity query, because that query does not go
		// through the scoping method above.
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		Criteria criteria = query.getCriteria();
		criteria = APIFrameworkUtil.mergeCriteria(criteria,
				new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), Boolean.valueOf(false),
						QueryConstants.EQUAL));

		query.setCriteria(criteria);
		return query;
	}
}
