/*
 * Customizes generic dynamic-entity handling for comments and their replies. Both live in one
 * Comments table and are told apart by its PARENTID column. Listing, single fetches and scoping
 * all turn on that column: top-level comments are listed with a null PARENTID, and replies are
 * listed with the parent comment's id. When replies are in the include list, they are fetched by a
 * second query and attached to each comment through the entity transformer. Writes through a
 * replies path stamp PARENTID and add a mapping row to the grandparent record, and deletes remove
 * replies and flag their inline media as deleted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited entity field and on the per-thread request from APIContext; several
 * overrides walk navigation info two or more levels up, so they expect comment paths nested under
 * an owning record.
 */
public class CommentHandler extends DynamicEntityHandler {
	
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	protected static final String REPLY = "reply";
	
	/**
	 * Used as the sub-entity key in configuration lookups, as the field name of the owner's
	 * comment mapping, and as the cut point when rewriting request paths.
	 */
	protected static final String COMMENT = "comments";
	
	/**
	 * Serves as the include key, the configuration key, the field name and the request-path suffix
	 * that marks reply operations.
	 */
	protected static final String REPLIES = "replies";

	public CommentHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Runs before the import and skip-authorization bypass, so a mentions or replies call with
		// that feature disabled is rejected even for imports.
		validateEntityOperationMapping(apiRequest, info.referringField.getName());
		//Only delete,update,get and add comment operations on comments are accepted
		if((apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization)) {
			return true ;
		}
		// Asks the superclass to also confirm the caller may GET the parent record; read access to
		// the parent is the baseline for every comment operation.
		info.checkParent = true;
		info.parentOpertionToCheck = EntityOperation.GET;
		boolean isAuthorized= super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!isAuthorized) {
			return false;
		}
		// The bridge is loaded reflectively by class name, and a new instance is created on each
		// authorization check.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		NavigationInfo navigationInfo = info.parentInfo;
		// For non-GET operations on comments under a request, the request id is taken from the
		// path, and the operation is denied when the bridge's checkTrash returns false.
		if(navigationInfo != null && navigationInfo.getGrandParentInfo() != null && navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("request") && info.originalEntityOperation != EntityOperation.GET && !sdpBridge.checkTrash(info.parentInfo.getEntityIdInPath("request"))) {
			return false ;
		}
		if(navigationInfo != null && navigationInfo.getGrandParentInfo() != null && navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("release") && info.originalEntityOperation != EntityOperation.GET) {
				// For non-GET operations under a release, the release is fetched as the system
				// user with only deleted_time requested; any non-null result denies the operation.
				EntityBeanObject releaseObj =  sdpBridge.getReleaseBeanWithReqFields(info.parentInfo.getEntityIdInPath("release"),Collections.singletonList("deleted_time"),true,ServiceDeskUtil.getInstance().getSystemUser());
				if(releaseObj!=null) {
					return false;
				}
		}
		// oldBean is dereferenced only in the UPDATE and DELETE branches, so those operations need
		// the stored comment loaded into info.oldBean.
		CommentBean oldBean = (CommentBean) info.oldBean;
		switch (info.originalEntityOperation) {
			case ADD: 
			case GET:
				return true;
			case UPDATE:
				// A plain update is allowed only to the comment owner; a convenience operation
				// (non-null convenienceOperationName) skips the owner check.
				return apiRequest.convenienceOperationName == null ? apiRequest.userId.equals(oldBean.getCommentOwner()) : true;
			case DELETE:
				// Checks are short-circuited, so the database lookup in isOwnerOfParentEntity runs
				// only when the caller is neither the system user nor the comment owner.
				return apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) || apiRequest.userId.equals(oldBean.getCommentOwner()) || isOwnerOfParentEntity(apiRequest);
			default:
				return false;
		}
	}

	/**
	 * Decides whether the caller owns the record the comment hangs on. Solution parents never
	 * grant ownership, and custom_module parents grant it to holders of the SDAdmin or SDOrgAdmin
	 * role. Any other parent needs a row in its own table that matches both the parent id and the
	 * caller.
	 */
	protected boolean isOwnerOfParentEntity(APIRequest apiRequest) throws Exception {
		Entity parentEntity = apiRequest.authInfo.parentInfo.getParentEntity();
		if("solution".equals(parentEntity.getName())) {
			return false;
		}
		if("custom_module".equals(parentEntity.getName())) {
			return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
		}
		String parentTable = parentEntity.getIdentifierField().getTableName();
		String identifierColumn = parentEntity.getIdentifierField().getColumnName();
		Criteria crit1 = new Criteria(Column.getColumn(parentTable, identifierColumn), apiRequest.authInfo.parentInfo.getParentId(), QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn(parentTable, "OWNERID"), apiRequest.userId, QueryConstants.EQUAL);
		// Custom-module records track their owner in CREATED_BY rather than OWNERID. For example,
		// for parent id 42 and user 7 the lookup becomes id = 42 AND CREATED_BY = 7.
		if(parentEntity instanceof SDModule && ((SDModule) parentEntity).isCustomModule()) {
			crit2 = new Criteria(Column.getColumn(parentTable, "CREATED_BY"), apiRequest.userId, QueryConstants.EQUAL);
		}
		DataObject dob = DataAccessUtil.getInstance().get(parentTable, crit1.and(crit2));
		// A non-empty result means the caller owns the parent record.
		return !dob.isEmpty();
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// A reply's direct parent is a comment, so history is redirected to the grandparent, which
		// is the record that owns the thread.
		if("replies".equals(info.getRefField().getName())) {
			info = info.getGrandParentInfo();
		}
		if (info != null && info.getParentEntity() != null) {
			// Nothing is recorded when the owning entity disables history, or disables history for
			// its sub-entities.
			if (!info.getParentEntity().isHistoryNeeded() || !info.getParentEntity().isSubEntityHistoryNeeded()) {
				return;
			}
			// Adds this comment's id under the entity name to the shared id map, which is handed
			// to the history writers below.
			entityIDMap.put(entity.getName(), (Long) id);
			DefaultEntityHandler handler;
			// When a project appears anywhere in the id map, the project handler writes the entry,
			// even if the direct owner is a task or milestone.
			if (entityIDMap.containsKey("project")) {
				handler = (DefaultEntityHandler) Entity.getByName("project").getHandlerInstance();
			} else {
				handler = (DefaultEntityHandler) info.getParentEntity().getHandlerInstance();
			}
			operation = getOperationNameForHistory(entity, operation, entityIDMap);
			// The id is removed from the partial object so it is not recorded as part of the
			// history payload.
			if(partialObj != null && partialObj.has("id")) {
				partialObj.remove("id");
			}
			// When visibility is configured, the stored ISPUBLIC value is copied into the partial
			// object so the entry shows whether the comment was public.
			if(CommentUtil.getInstance().isConfigSupported("is_public", APIContext.getAPIRequest())) {
				Object isPublic = childDO.getFirstValue("Comments","ISPUBLIC");
				if(partialObj != null) {
					partialObj.put("is_public", isPublic);
				}
			}
			// Operation names containing add or delete become child-operation entries built from
			// the partial object; every other operation is recorded as field-level diffs.
			if (operation.contains("add") || operation.contains("delete")) {
				handler.addHistoryForChildOperation(info.getParentId(), entity, operation, desc, partialObj, childDO, entityIDMap);
			} else {
				handler.addHistoryForChildUpdate(info.getParentId(), entity, operation, desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory((Long) id));
			}
		}
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		String tableName = EntityFields.getIdentifierField(entity).getTableName();
		// When a comment is fetched with replies included, the criteria is widened with OR
		// PARENTID = id. The one query then returns the comment plus its replies, and addReplies
		// later picks them out of the same DataObject.
		if ("comment".equals(entity.getName()) && APIContext.getAPIRequest().inputData.isKeyInInclude(REPLIES)) {
			SelectQuery query = super.getSelectQueryForEntityGet(id);
			query.setCriteria(query.getCriteria().or(new Criteria(Column.getColumn(tableName, "PARENTID"), id, QueryConstants.EQUAL)));
			return query;
		}
		return super.getSelectQueryForEntityGet(id);
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// A non-null PARENTID marks the row as a reply, so its parent id is handed to
		// CommentUtil.setParentCommentBean before the superclass converts the row.
		Long parentId = (Long) dobj.getFirstValue("Comments", "PARENTID");
		if (parentId != null) {
			CommentUtil.getInstance().setParentCommentBean(apiRequest, parentId, entity);
		}
		EntityBeanObject comment = super.convertToJSON(apiRequest, dobj);
		// Replies are attached only for the comment entity, and only when they are both included
		// and enabled in configuration.
		if ("comment".equals(entity.getName()) && apiRequest.inputData.isKeyInInclude(REPLIES) && CommentUtil.getInstance().isConfigSupported(REPLIES, apiRequest)) {
			addReplies(comment, apiRequest, dobj);
		}
		return comment;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) {
		//GET replies of a comment should be sent only if we are performing a GET operation on the replies sub entity
		Long parentId = null;
		// parentId stays null unless the path ends in replies or the navigation field is replies.
		// A plain listing therefore matches PARENTID null, which is top-level comments only, while
		// GET .../comments/15/replies matches PARENTID = 15.
		if ((apiRequest.reqPath != null && apiRequest.reqPath.endsWith(REPLIES)) || (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null && REPLIES.equals(apiRequest.navigationInfo.getRefField().getName()))) {
			parentId = apiRequest.navigationInfo.getParentId();
		}
		query.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), "PARENTID"), parentId, QueryConstants.EQUAL));
		try {
			// The forTupleLimit transient flag turns off the visibility filter below.
			boolean forTupleLimit = (apiRequest.getTransientValue("forTupleLimit") != null) && (boolean) apiRequest.getTransientValue("forTupleLimit");
			// When visibility is configured and the user may not comment privately, results are
			// narrowed to ISPUBLIC = true and ANDed onto the PARENTID criteria.
			if (!forTupleLimit && CommentUtil.getInstance().isConfigSupported("is_public", apiRequest) && !CommentUtil.getInstance().canUserCommentPrivate(apiRequest)) { //No i18n
				Criteria publicPrivateCrit = new Criteria(Column.getColumn("Comments", "ISPUBLIC"), true, QueryConstants.EQUAL); //No i18n
				query.setCriteria(query.getCriteria().and(publicPrivateCrit));
			}
		}catch(Exception ex) {
		}
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray commentsArray = super.converToJSONArray(apiRequest, query, listInfo);
		// Replies will be included only if it is enabled on config
		if(!apiRequest.reqPath.endsWith(REPLIES) && apiRequest.inputData.isKeyInInclude(REPLIES) && CommentUtil.getInstance().isConfigSupported(REPLIES, apiRequest)) {
			includeReplies(apiRequest, query, listInfo, commentsArray);
		}
		return commentsArray;
	}
	
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		// Every field's history diff is reported under the single Comments column.
		return "Comments";
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// Reply cleanup runs before the superclass delete. The media lookup joins Comments on
		// PARENTID, so it must run while the reply rows still exist.
		Long commentId = entityJSON.getId();
		
		String tableName = EntityFields.getIdentifierField(entity).getTableName();
		//If reply module enabled
		if (CommentUtil.getInstance().isConfigSupported(REPLIES, apiRequest)) {
			// With isParent true, the media flagged as deleted are those of the comment's replies,
			// not of the comment itself.
			markMediaFilesAsDeleted(commentId, true);
			Criteria crit = new Criteria(Column.getColumn(tableName, "PARENTID"), commentId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		}

		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// For created_by with a stored value, the incoming criteria is discarded and the allowed
		// values narrow to that one user, provided the account is ACTIVE.
		if ("created_by".equals(referringField.getName()) && currentValueInDB != null) { // No i18n - as created_by filter
			criteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), currentValueInDB, QueryConstants.EQUAL));
		} else if ("mentions".equals(referringField.getName()) || "esmmentions".equals(referringField.getName())) {
			criteria = getCriteriaforMentions(apiRequest, referEnt, criteria, joins);
		}
		return criteria;
	}

	/**
	 * Builds the allowed-values criteria for mentions from the configured mention_criteria. It
	 * looks up the rule by the entity that owns the comment thread, which is the grandparent in
	 * navigation.
	 */
	protected Criteria getCriteriaforMentions(APIRequest apiRequest, Entity referEnt, Criteria criteria, ArrayList<Join> joins) throws Exception {
		String firstToken = apiRequest.firstTokenInPath;
		NavigationInfo parentInfo = apiRequest.navigationInfo.getGrandParentInfo();
		String parentEntity = parentInfo.getParentEntity().getName();
		Entity cmEntity = Entity.getByPath("/"+firstToken);
		boolean isCustomModule = cmEntity instanceof SDModule && ((SDModule) cmEntity).isCustomModule();
		// A base_task under a custom module whose path entity has its own comments field is looked
		// up under the module's name instead.
		if(isCustomModule && parentEntity.equals("base_task")) {
			parentEntity = cmEntity.getFieldByName("comments") != null ? cmEntity.getName() : parentEntity;
		}
		// Paths under projects, custom_module or any custom module mention from the referred
		// entity; every other path mentions technicians.
		Entity referEntity = "projects".equals(firstToken) || "custom_module".equals(firstToken) || isCustomModule ? referEnt : Entity.getByName("technician");
		criteria = CommonUtil.getInstance().getCriteriaFromConfig("mention_criteria", parentEntity, COMMENT, referEntity, criteria, apiRequest, isCustomModule, joins);
		return criteria;
	}
	
	protected void handleFilesDelete(APIRequest apiRequest, EntityBeanObject entityJSON, Long entityId, ArrayList<Long> htmlAttachmentIds, ArrayList<File> historyAttachments) throws Exception {
		// Not required for comment
	}
	
	/**
	 * Picks from the given DataObject the Comments rows whose PARENTID equals this comment's id.
	 * This works both with the widened single-get result and with the batched reply query. Each
	 * reply is converted by the superclass directly, bypassing this class's override and its
	 * parent-bean and nested-reply steps.
	 */
	private void addReplies(EntityBeanObject comment, APIRequest apiReq, DataObject dob) throws Exception {
		EntityTransformer transformer = entity.getTransformer();
		List tables = entity.getAllTablesForListView();
		JSONArray replies = new JSONArray();
		Iterator<Row> replyRows = dob.getRows("Comments", new Criteria(Column.getColumn("Comments", "PARENTID"), comment.getId(), QueryConstants.EQUAL));
		while (replyRows.hasNext()) {
			DataObject replyDOB = dob.getDataObject(tables, replyRows.next());
			replies.put(super.convertToJSON(apiReq, replyDOB));
		}
		// The replies array is merged into the comment through the transformer; a comment without
		// replies gets an empty array.
		transformer.transformEntityJSON(comment, null, Collections.singletonMap(REPLIES, replies), apiReq.navigationInfo);
	}
	
	@Override
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
		// Flags only the media of this one comment, matched by its own COMMENTID.
		markMediaFilesAsDeleted(id, false);
	}
	
	/**
	 * With isParent true, it finds the media of every reply under the given comment by joining
	 * Comments and matching PARENTID. With isParent false, it finds the media attached to that
	 * comment id itself.
	 */
	protected void markMediaFilesAsDeleted(Long id, boolean isParent) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CommentImages"));
		sql.addSelectColumn(Column.getColumn("CommentImages", "COMMENTID"));
		sql.addSelectColumn(Column.getColumn("CommentImages", "MEDIAID"));
		if (isParent) {
			sql.addJoin(new Join("CommentImages", "Comments", new String[] { "COMMENTID" }, new String[] { "COMMENTID" }, Join.INNER_JOIN));
			sql.setCriteria(new Criteria(Column.getColumn("Comments", "PARENTID"), id, QueryConstants.EQUAL));
		} else {
			sql.setCriteria(new Criteria(Column.getColumn("CommentImages", "COMMENTID"), id, QueryConstants.EQUAL));
		}
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator itr = dob.getRows("CommentImages");
		ArrayList<Long> mediaIDs = new ArrayList<>();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			mediaIDs.add(row.getLong("MEDIAID"));
		}
		// Without media ids there is nothing to update, and the IN criteria below would be empty.
		if (mediaIDs.isEmpty()) {
			return;
		}
		UpdateQuery s = new UpdateQueryImpl("MediaDetails");
		// A single update flags every collected media row as ISDELETED; the rows themselves are
		// kept.
		Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), mediaIDs.toArray(), QueryConstants.IN);
		s.setCriteria(c);
		s.setUpdateColumn("ISDELETED", true);
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(s);
	}
	
	@Override
	public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
		// Only the reacted_by relation gets custom validation; every other relation follows the
		// inherited rules.
		if (!refField.getName().equals("reacted_by")){
			super.validateRelationship(parentEntity, parentEntityId, refField, childEntityIds, navigationInfo);
			return;
		}
		// navigationInfo's parent id is the reacting user, and the record that owns the commented
		// thread sits two grandparent hops above it.
		NavigationInfo parentEntityInfo = navigationInfo.getGrandParentInfo().getGrandParentInfo();
		String parentEntityName = parentEntityInfo.getParentEntity().getName();
		Long userID = navigationInfo.getParentId();
		Long milestoneID = null;
		Long parentID = parentEntityInfo.getParentId();
		Long taskID = null;
		String grandParentEntityName = null;
		boolean isValid = false;
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		// For a milestone, the milestone id is recorded and parentID moves up to the milestone's
		// own parent.
		if(parentEntityName.equals("milestone")) {
			milestoneID = parentID;
			parentID = parentEntityInfo.getGrandParentInfo().getParentId();
		}else if(parentEntityName.contains("task")) {
			NavigationInfo grandParentNavInfo = parentEntityInfo.getGrandParentInfo();
			// A task with no enclosing record is treated as a standalone general task.
			grandParentEntityName = "general";
			if(grandParentNavInfo != null) {
				grandParentEntityName = grandParentNavInfo.getParentEntity().getName();
			}
			taskID = parentID;
			// Tasks under a project or a dynamic entity use that owner's id. Tasks under a
			// milestone record the milestone and its parent. Any other task passes a null
			// parentID.
			if(grandParentEntityName.equals("project") || Entity.getByName(grandParentEntityName).isDynamicEntity()) {
				parentID = grandParentNavInfo.getParentId();
			} else if (grandParentEntityName.equals("milestone")) {
				milestoneID = grandParentNavInfo.getParentId();
				parentID =  grandParentNavInfo.getGrandParentInfo().getParentId();
			}
			else {
				parentID = null;
			}
		}
		if("custom_module".equals(parentEntityName)) {
			// For custom_module owners, the check is whether the reacting user, not the caller,
			// holds an admin role.
			isValid = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID) || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin", userID);
		}else {
			isValid = sdpBridge.validateProfilePicURLForReactedBy(parentEntityName, userID, milestoneID, parentID, taskID, grandParentEntityName);
		}
		// An invalid reaction raises error 4007; otherwise the URL chain above the owning record
		// is validated as well.
		if (!isValid) throw new SDPAPIException(4007);
		APIFrameworkUtil.validateURL(parentEntityInfo, parentEntity, null);
	}
	
	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		// Copying is considered only when the destination path contains the normalized source path
		// or the media belongs to a comment. Even then the superclass may still refuse; every
		// other case returns false.
		String sourceReqPath = CommentUtil.getInstance().getNormalizedSourceReqPath(imageUrl);
		if (destinationReqPath.contains(sourceReqPath) || mediaNavigationInfo.getParentEntity().getName().equals("comment")) {
			return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
		}
		return false;
	}
	
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		// Turns the plain field name into an object. For example, "field":"description" becomes
		// {"name":"description","display_name":<localized comments label>}.
		JSONObject fieldObject = new JSONObject();
		String fieldName = histDiff.getString("field"); 
		fieldObject.put("name", fieldName); // No i18n
		fieldObject.put("display_name", SDPAPIUtil.getI18NString("sdp.common.comments")); // No i18n
		histDiff.put("field", fieldObject);
		return histDiff;
	}
	
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		Entity commentEntity = Entity.getByName("comment");
		// Any reference to the comment entity or one of its descendants, such as replies, joins
		// through PARENTID rather than the inherited column.
		if(refField.getRefEntity().equals(commentEntity) || refField.getRefEntity().isDescendantOf(commentEntity)) {
			return "PARENTID"; // No i18n
		}
		return super.getReferringColumnName(refField);
	}
	
	@Override
	protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Under a dynamic parent, a tuple-limit pass whose substitution object names a parent
		// reports a total of 0 without running the superclass count.
		if (apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity().isDynamicEntity()) {
			JSONObject ebo = apiRequest.getTransientValue("_total_count_subsitution") != null ? (JSONObject) apiRequest.getTransientValue("_total_count_subsitution") : null; // No i18n
			Boolean forTupleLimit = apiRequest.getTransientValue("forTupleLimit") != null ? (boolean) apiRequest.getTransientValue("forTupleLimit") : false; // No i18n
			if (forTupleLimit && ebo != null && ebo.opt("parent") != null) {
				return 0;
			}
		}
		return super.getTotalCount(sq);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dob = super.convertToDO(apiRequest);
		// A reply added through a replies path takes the comment id from navigation as its
		// PARENTID and is also linked to the record owning the thread.
		if (apiRequest.reqPath != null && apiRequest.reqPath.endsWith(REPLIES)) {
			Row row = dob.getRow("Comments");
			row.set("PARENTID", apiRequest.navigationInfo.getParentId());
			dob.updateRow(row);
			insertMappingRow(apiRequest, dob);
		}
		return dob;
	}
	
	/**
	 * Adds a row linking the new comment to the grandparent record. The table and column come from
	 * that entity's comments field, and COMMENTID is read from the comment row already in the
	 * DataObject.
	 */
	protected void insertMappingRow(APIRequest apiRequest, DataObject dob) throws Exception {
		Row row = dob.getRow("Comments");
		NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
		Entity grandParentEntity = grandParentInfo.getParentEntity();
		Field commentField = grandParentEntity.getFieldByName(COMMENT);
		// Custom-module records link through INSTANCE_ID_P_REF instead of their identifier column.
		String idColumnName = grandParentEntity instanceof SDModule && ((SDModule) grandParentEntity).isCustomModule() ? "INSTANCE_ID_P_REF" : grandParentEntity.getIdentifierField().getColumnName();
		Row mappingRow = new Row(commentField.getTableName());
		mappingRow.set(commentField.getColumnName(), row.get("COMMENTID"));
		mappingRow.set(idColumnName, grandParentInfo.getParentId());
		dob.addRow(mappingRow);
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		Boolean canBeIncluded = super.includeFieldInMetainfo(field, inputData, parentInfo);
		String fieldName = field.getName();
		String[] supportedFields = new String[] {REPLIES,"mentions","is_public","reactions"};
		// The contains check on the replies constant lets replies through even when the superclass
		// excluded it. The exact-name match then limits this branch to the four listed fields,
		// which configuration decides; lookup errors hide the field.
		if((canBeIncluded || REPLIES.contains(fieldName)) && Arrays.stream(supportedFields).anyMatch(i -> i.equals(fieldName))) {
			try {
				return CommentUtil.getInstance().isConfigSupported(fieldName, parentInfo.getParentEntity().getName(), COMMENT, null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e, () -> String.format("Exception while checking configuration for the field : %s", fieldName));
				return false;
			}
		}
		return canBeIncluded;
	}
	
	@Override
		protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
			JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
			JSONObject fields = metaInfo.getJSONObject("fields");
			// The default for is_public comes from the ispublic_default_value setting of the
			// comments sub-entity configuration.
			if(fields.has("is_public")) {
				JSONObject ispublicfield = fields.getJSONObject("is_public");
				JSONObject configJSON = SDConfigurationUtil.getSubEntityConfigurations(CommentUtil.getInstance().getParentEntity(apiRequest),COMMENT);
				ispublicfield.put("default_value",configJSON.get("ispublic_default_value")); //No i18n
			}
			// In an ESM directory, every occurrence of mentions in the href is rewritten to
			// esmmentions, so clients fetch the ESM mention list.
			if(fields.has("mentions") && MDHThreadLocal.isESMDirectory()) {
				JSONObject mentionField = fields.getJSONObject("mentions");
				String oldHref = mentionField.getString("href");
				mentionField.put("href", RegExUtils.replaceAll(oldHref, "mentions", "esmmentions"));
			}
			return metaInfo;
		}
	
	/**
	 * Fetches replies for a whole page in one query and reuses the caller's query object, saving
	 * and restoring its criteria, range and sort. It runs only when the page has comment ids in
	 * the idsList transient and the required fields are empty or include replies.
	 */
	protected void includeReplies(APIRequest apiRequest, SelectQuery query, ListInfo listInfo, JSONArray commentsArray) throws Exception {
		Object[] commentIds = (Object[]) apiRequest.getTransientValue("idsList");
		List fields_required = listInfo.getRequiredFields();
		if (((fields_required == null) || (fields_required.size() == 0) || fields_required.contains(REPLIES)) && (commentIds != null && commentIds.length != 0)) {
			Criteria origCrit = query.getCriteria();
			Range origRange = query.getRange();
			SortColumn origSort = null;
			List<SortColumn> sortColumns = query.getSortColumns();
			// Only the first sort column is saved and removed, so the reply sort can take its
			// place.
			if (sortColumns != null && sortColumns.size() > 0) {
				origSort = (SortColumn) query.getSortColumns().get(0);
				query.removeSortColumn(0);
			}
			
			CommentUtil.getInstance().addSelectColumnsForReplies(entity, query);
			query.setCriteria(new Criteria(Column.getColumn("Comments", "PARENTID"), commentIds, QueryConstants.IN));
			// The range applies to the whole batch of replies across every comment on the page,
			// not to each comment separately.
			DataAccessUtil.setRangeWithSort(query, new Range(1, 101),
					new SortColumn(Column.getColumn("Comments", "CREATEDTIME"), true));
			DataObject replyDOB = DataAccessUtil.getInstance().get(query);
			int cmtAryLen = commentsArray.length();
			// Each comment picks out its own replies by PARENTID from the shared result.
			for (int i = 0; i < cmtAryLen; i++) {
				EntityBeanObject comment = (EntityBeanObject) commentsArray.getJSONObject(i);
				addReplies(comment, apiRequest, replyDOB);
			}
			query.removeSortColumn(0);
			// With no original sort, the query is restored with a CREATEDTIME sort.
			if (origSort == null) {
				origSort = new SortColumn(Column.getColumn("Comments", "CREATEDTIME"), true);
			}
			query.setCriteria(origCrit);
			DataAccessUtil.setRangeWithSort(query, origRange, origSort);
		}
	}
	
	@Override
	protected void includeDataInAllowedValues(Entity referringEntity, Field referringField,	AllowedValues allowedValuesList, ListInfo info) {
		try {
			// Any failure is logged at INFO, and the allowed values are left as they were.
			includePlaceholders(referringField,allowedValuesList,info, APIContext.getAPIRequest());
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while including placeholders in mentions list", e); //No i18n
		}
	}
	/**
	 * Adds owner placeholders (task, solution, milestone, project owner) to the mention list when
	 * the owning record has that owner set and the label matches the search.
	 */
	protected void includePlaceholders(Field referringField,AllowedValues allowedValuesList,ListInfo info, APIRequest apiRequest) throws Exception {
		// Internal calls never receive placeholders.
		if(apiRequest.isInternalCall()) return;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		String parent = navInfo.getGrandParentInfo().getParentEntity().getName();
		Long parentID = navInfo.getGrandParentInfo().getParentId();
		// The search value is upper-cased and must occur in the localized label. For example,
		// searching task only matches a label containing TASK in that case.
		String searchTerm = info.getListInfo().has("search_criteria") ? ((String) info.getListInfo().getJSONObject("search_criteria").get("value")).toUpperCase() : null; //No i18n
		String taskPlaceholder = SDPAPIUtil.getI18NString("mentions.taskowner"); //No i18n
		String milestonePlaceholder = SDPAPIUtil.getI18NString("mentions.milestoneowner"); //No i18n
		String projectPlaceholder = SDPAPIUtil.getI18NString("mentions.projectowner"); //No i18n
		String solutionPlaceholder = SDPAPIUtil.getI18NString("mentions.solutionowner"); //No i18n

		if(parent.endsWith("task") && (searchTerm == null || taskPlaceholder.contains(searchTerm)) && CommentUtil.getInstance().getOwnerId("task",parentID)[0] != null) { //No i18n
			CommentUtil.getInstance().includeInMentionsList(taskPlaceholder,allowedValuesList);
		}
		if(("solution").equalsIgnoreCase(parent) &&  (searchTerm == null || solutionPlaceholder.contains(searchTerm)) && CommentUtil.getInstance().getOwnerId("solution",parentID)[0] != null) { //No i18n
			CommentUtil.getInstance().includeInMentionsList(solutionPlaceholder,allowedValuesList);
		}
		if(apiRequest.firstTokenInPath.equals("projects")) {
			// A project_task reached through a milestones path is checked as its milestone, using
			// the milestone id from the path.
			if("project_task".equals(parent) && apiRequest.reqPath.contains("milestones")) {
				parent = "milestone";
				parentID = navInfo.getEntityIdInPath("milestone");
			}
			if("milestone".equals(parent) && (searchTerm == null || milestonePlaceholder.contains(searchTerm)) && CommentUtil.getInstance().getOwnerId("milestone",parentID)[0] != null) {
				CommentUtil.getInstance().includeInMentionsList(milestonePlaceholder,allowedValuesList);
			}
			// The project placeholder always checks the project id in the path, whatever the
			// direct parent is.
			if((searchTerm == null || projectPlaceholder.contains(searchTerm))) {
				parentID = navInfo.getEntityIdInPath("project");
				if(CommentUtil.getInstance().getOwnerId("project",parentID)[0] != null) {
					CommentUtil.getInstance().includeInMentionsList(projectPlaceholder,allowedValuesList);
				}
			}
		}
	}
	/**
	 * Only mentions and replies are gated; other operation names pass through unchecked.
	 */
	protected void validateEntityOperationMapping(APIRequest apiRequest, String operationName) throws Exception {
		if (("mentions".equals(operationName) || (REPLIES.equals(operationName))) && !CommentUtil.getInstance().isConfigSupported(operationName, apiRequest)) {
			throw new SDPAPIException("mdh.unsupported.operation", APICodes.CodeEnum.UNSUPPORTED_OPERATION.getCode(), operationName);
		}
	}

	// different behaviour from default implementation for replies in comments existing flow
	@Override
	protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		String reqPath = null;
		// While a reply is added, reqPath is cut back to its comments segment so the superclass
		// handles inline media as it does for a comment. For example,
		// /requests/5/comments/9/replies becomes /requests/5/comments, and the full path is put
		// back after the call.
		if (apiRequest.reqPath.endsWith(REPLIES) && apiRequest.operation.equals(EntityOperation.ADD)) {
			reqPath = apiRequest.reqPath;
			apiRequest.reqPath = reqPath.split(COMMENT)[0] + COMMENT;
		}
		super.processInlineMediaFiles(entityJSON, entityId, dobj, apiRequest, fieldDiff);
		if (reqPath != null && !apiRequest.reqPath.equals(reqPath)) {
			apiRequest.reqPath = reqPath;
		}
	}
	
	@Override
	protected SelectQuery getSelectQueryForSubEntityRecordsDelete(APIRequest apiRequest, EntityBeanObject entityJSON) {
		// Left-joins the parent's mapping table to Comments on its comment column and sorts by
		// Comments.CREATEDTIME with the sort flag false, the opposite of the reply listing.
		SelectQuery selectQuery = super.getSelectQueryForSubEntityRecordsDelete(apiRequest, entityJSON);
		Field identifierField = entity.getIdentifierField();
		selectQuery.addJoin(new Join(entityJSON.getString("table_name"), identifierField.getTableName(), new String[] {entityJSON.getString("column_name")},
				new String[] {identifierField.getColumnName()}, Join.LEFT_JOIN));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn(identifierField.getTableName(), "CREATEDTIME"), false));
		
		return selectQuery;
	}
	
}
