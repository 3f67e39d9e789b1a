package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of an entity whose definition names no handler of its own ("DefaultEntityHandler"),
 * and the base of the entity handlers: the behaviour of {@link PreDefaultEntityHandler} as it is.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

	/** The longest description (rich text) an entity's row holds, in characters, as the notifications' default; a longer one is kept in a file. */
	static final long DESCRIPTION_SIZE = 7168L;

	public long getDescriptionSize() throws Exception {
		return getDescriptionSize(null);
	}

	/** The description size of the field; an entity's handler (e.g. the notifications') may set its own. */
	public long getDescriptionSize(Field field) throws Exception {
		return DESCRIPTION_SIZE;
	}

	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The dynamic (user-defined) fields that a holder field of this handler's entity holds, keyed by
	 * name: one a ColumnAliases row of the holder's table (its udf_module_name), as AssetEntityHandler
	 * reads its own; named by the row's API_NAME, else by its type and id ("udf_sline_42").
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		Map<String, Field> fields = new LinkedHashMap<>();
		Iterator<?> rows = ServiceDeskUtil.getInstance().getUDFDO(udfHolder.getUdfModuleName()).getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String fieldType = (String) row.get("FIELD_TYPE");
			CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
			String name = row.get("API_NAME") != null ? (String) row.get("API_NAME") : customType.getApiName() + "_" + row.get("COLUMNALIASESID");
			JSONObject fieldJson = new JSONObject().put("name", name).put("type", customType.getApiType()).put("display_name", row.get("ALIASNAME"))
					.put("selectable", customType.isSelectable()).put("relational_mapping", row.get("TABLENAME") + "." + row.get("COLUMNNAME"));
			fields.put(name, new DynamicField(udfHolder, fieldJson, null, (Long) row.get("COLUMNALIASESID"), fieldType));
		}
		return fields;
	}

	/**
	 * The "images" operation (".../_images/<name>", as the security rules name it, or "_images?name=",
	 * the link SDPAPIUtil writes for a record's inline image), for whoever may get the record: the
	 * image file (InlineImageUtil.getImageResponse). The "import" operation (ImportServlet's import of a file)
	 * runs the file's rows through the import's agent (ImportUtil.importFile). The "upload" operation (the import's
	 * "<entities>/upload?for=import") keeps the uploaded file as the user's attachment of the module
	 * "<entity>_<for>", as the import's check of it names it (AttachmentAPIUtil.addUploadedFile).
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if ("import".equals(apiRequest.convenienceOperationName)) {
			return com.calvodex.servicedesk.imports.ImportUtil.getInstance().importFile(apiRequest);
		}
		if ("upload".equals(apiRequest.convenienceOperationName)) {
			String[] forParam = (String[]) apiRequest.inputData.getParams().get("for");
			JSONObject input = new JSONObject().put("module", entity.getAttachmentModuleName() + (forParam == null ? "" : "_" + forParam[0]));
			return new APIResult(AttachmentAPIUtil.getInstance().addUploadedFile(apiRequest, "attachment", input, null).er);
		}
		if (!"images".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		if (!isAuthorized(APIFrameworkUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, "images", false), null, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		String name = apiRequest.convenienceOperationParam != null ? apiRequest.convenienceOperationParam : ((String[]) apiRequest.inputData.getParams().get("name"))[0];
		return InlineImageUtil.getInstance().getImageResponse(new File(name).getName(), entity, apiRequest.entityId, apiRequest.navigationInfo);
	}

	/**
	 * The add of an attachment (a record of SDeskAttachment) that carries its file, a multipart upload, keeps the
	 * file with the record (AttachmentAPIUtil.addUploadedFile); any other add is the framework's.
	 */
	@Override
	public void add(APIRequest apiRequest) {
		List<UploadedFileItem> files = apiRequest.inputData.getFileList();
		if (files == null || files.isEmpty() || !"SDeskAttachment".equals(EntityFields.getIdentifierField(entity).getTableName())) {
			super.add(apiRequest);
			return;
		}
		try {
			JSONObject input = apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
			apiRequest.er = AttachmentAPIUtil.getInstance().addUploadedFile(apiRequest, entity.getName(), input, apiRequest.navigationInfo).er;
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			apiRequest.er.addMessages(messages);
		}
	}

	/** The differences, field by field, between two states of a record of this handler's entity. */
	public List<FieldDiff> getFieldDifference(DataObject oldDO, DataObject newDO) throws Exception {
		return getDiff(oldDO, newDO);
	}

	/**
	 * Adds a workflow's history description ({"workflow", "action", "details": [{"field", "value_key",
	 * "value_params"}]}, as WorkFlowRuleUtil.appendToHistoryDescriptionJSON writes it) to the diff
	 * of its history entry: a row a detail, with the detail's text as the field and, as the current
	 * value, the value's text with its parameters put in (the parameters alone where it has none).
	 */
	public void populateWorkFlowHistory(String operation, JSONObject descJson, JSONArray diff) throws Exception {
		JSONArray details = descJson.optJSONArray("details");
		for (int i = 0; details != null && i < details.length(); i++) {
			JSONObject detail = details.getJSONObject(i);
			JSONArray params = detail.optJSONArray("value_params");
			Object[] args = params == null ? new Object[0] : params.toList().toArray();
			String valueKey = detail.optString("value_key", null);
			Object value = valueKey != null ? ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(valueKey, args)
					: params != null ? params.toList().stream().map(String::valueOf).collect(Collectors.joining(", ")) : JSONObject.NULL;
			JSONObject row = new JSONObject();
			row.put("field", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(detail.getString("field")));
			row.put("previous_value", JSONObject.NULL);
			row.put("current_value", value);
			diff.put(row);
		}
	}

	/**
	 * The key that lets a record's inline images be fetched (InlineImageUtil.getImageToken): bound to
	 * the request's user when userSpecific, else good for anyone holding it until it expires.
	 */
	public String generateImageToken(String entityName, Long id, APIRequest apiRequest, boolean userSpecific) throws Exception {
		Long userId = userSpecific && apiRequest != null ? apiRequest.userId : null;
		return InlineImageUtil.getInstance().getImageToken(entityName, id, userId);
	}

	/**
	 * Whether inline media of another record may be copied into a record of this entity: when the
	 * user may read the media where it is (InlineImageUtil.canCopyInlineMedia). Handlers narrow it.
	 */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		return InlineImageUtil.getInstance().canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	/**
	 * Whether an image of a record of this entity may be copied out to a static file
	 * (InlineImageUtil.convertAPIToStaticUrl): any media of the record that is not deleted.
	 */
	public boolean isImageAPIToStaticUrlConversionAllowed(Row mediaRow, String apiUrl, String destinationDir) throws Exception {
		return !Boolean.TRUE.equals(mediaRow.get("ISDELETED"));
	}

	/**
	 * Runs the call as the framework does; an exception that leaves it goes through {@link #handleError}
	 * first (handlers log it their own way) and is then thrown on.
	 */
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		try {
			super.handleAPICall(request);
		} catch (Exception ex) {
			handleError(request, ex);
			throw ex;
		}
	}

	/**
	 * The records of a sub entity (a module's sub form) whose definition is deleted, each with its parent's
	 * reference: every row of its table. A sub entity's own module handler may narrow them.
	 */
	protected com.adventnet.ds.query.SelectQuery getSelectQueryForSubEntityRecordsDelete(APIRequest apiRequest, com.calvodex.sdpod.v3api.bean.EntityBeanObject subEntity) {
		String tableName = subEntity.getString("table_name");
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(tableName));
		query.addSelectColumn(com.adventnet.ds.query.Column.getColumn(tableName, "*"));
		return query;
	}

	/** The record's own files are marked deleted ({@link #markAssociatedFilesAsDeleted}) once it is deleted. */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, com.calvodex.sdpod.v3api.bean.EntityBeanObject entityJSON) throws Exception {
		super.handleDelete(entityDO, apiRequest, entityJSON);
		markAssociatedFilesAsDeleted(apiRequest.inputData.getCurrentEntityID(), entity);
	}

	/** What a handler does with the files of a deleted record: nothing here; handlers add to it. */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
	}

	/** The html fields of an added or changed record are stored, then its inline media handled ({@link #processInlineMediaFiles}). */
	@Override
	protected void handleHTMLContent(com.calvodex.sdpod.v3api.bean.EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest) throws Exception {
		super.handleHTMLContent(entityJSON, dobj, apiRequest);
		Field identifier = com.calvodex.sdpod.v3api.entity.EntityFields.getIdentifierField(entity);
		Row row = dobj.getFirstRow(identifier.getTableName());
		processInlineMediaFiles(entityJSON, row == null ? null : (Long) row.get(identifier.getColumnName()), dobj, apiRequest, null);
	}

	/** What a handler does with the inline media of a record's html fields once it is saved: nothing here; handlers add to it. */
	protected void processInlineMediaFiles(com.calvodex.sdpod.v3api.bean.EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
	}

	/** The allowed values of a field that refers to this entity take what the referring entity's handler adds ({@link #includeDataInAllowedValues}). */
	@Override
	public void appendAllowedValues(Entity referringEntity, Field referringField, com.calvodex.sdpod.v3api.AllowedValues allowedValuesList, com.calvodex.sdpod.v3api.ListInfo info) {
		super.appendAllowedValues(referringEntity, referringField, allowedValuesList, info);
		try {
			Object handler = referringEntity == null ? null : referringEntity.getHandlerInstance();
			if (handler instanceof DefaultEntityHandler) {
				((DefaultEntityHandler) handler).includeDataInAllowedValues(referringEntity, referringField, allowedValuesList, info);
			}
		} catch (SDPAPIException e) {
			LOGGER.log(Level.INFO, "No handler for " + referringEntity.getName(), e);
		}
	}

	/** What a handler adds to the allowed values of one of its fields that refers to another entity: nothing here. */
	protected void includeDataInAllowedValues(Entity referringEntity, Field referringField, com.calvodex.sdpod.v3api.AllowedValues allowedValuesList, com.calvodex.sdpod.v3api.ListInfo info) {
	}

	/** What a handler does once images were uploaded to its record (MediaListener): nothing here; handlers add to it. */
	public void mediaPostDBOperation(com.calvodex.sdpod.v3api.listener.EntityEvent event, Long entityId) throws Exception {
	}

	/** What a handler does with an exception that ends its call: logged here. */
	protected void handleError(APIRequest apiRequest, Exception exception) {
		LOGGER.log(Level.FINE, "API call of " + entity.getName() + " failed", exception);
	}

	/**
	 * One entry of a history diff ({"field", "previous_value", "current_value"}) as it is answered: its
	 * field, a name as the history reads it, becomes {"name", "display_name"} (the entity's field's
	 * display name, else the name), as the handlers that change an entry after this one read it.
	 */
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		Object name = histDiff.opt("field");
		if (name instanceof String) {
			com.calvodex.sdpod.v3api.entity.Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(entity, (String) name);
			histDiff.put("field", new JSONObject().put("name", name).put("display_name", field != null ? field.getDisplayValue() : name));
		}
		return histDiff;
	}

	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row row) throws Exception {
		JSONObject diff = super.getJSONForDiffRow(fieldOrColName, curVal, prevVal, row);
		return diff == null ? null : transformHistoryDiffJson(diff);
	}
}
