/*
 * Handles account manager API entities by adding rules around the default handler. Non-GET
 * operations require an organization admin, and list filters, add, edit and delete are delegated
 * to AccountManagerAPIUtil. Associated roles are read through a multi-table role query. Three
 * convenience operations are audited and then dispatched to the util.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AccountManagerAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManagerHandler extends DefaultEntityHandler {

	public AccountManagerHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// The original operation is checked. Any non-GET request is decided only by organization
		// admin status and never reaches the inherited role check.
		EntityOperation operation = authInfo.originalEntityOperation;
		if (EntityOperation.GET != operation) {
			return MDHSettings.getInstance().isOrganizationAdmin();
		}
		return super.isAuthorized(authInfo, definedRoles, currentBean, apiRequest);
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo listInfo, NavigationInfo navigationInfo)
			throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, listInfo, navigationInfo);
		// Any failure from the util is replaced by SDPAPIException 4004, which drops the cause.
		// Errors from the inherited filter are thrown unwrapped because that call runs outside the
		// try.
		try {
			cri = AccountManagerAPIUtil.getInstance().getCriteriaForGetList(sq, listInfo, navigationInfo, cri, entity);

		} catch (Exception e) {
			throw new SDPAPIException(4004);
		}
		return cri;
	}
	
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int searchCondition) throws Exception {
		if ("operation_type".equals(field.getName())
				&& "user_suggestions".contains(val.toString().toLowerCase())) {
			return UserAPIUtil.getInstance().getCriteriaForUserSuggestion();

		}
		return super.getCriteriaForField(field, val, searchCondition);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The util runs on the DataObject the parent already built, so it sees and can modify the
		// rows the default conversion produced.
		DataObject dObj = super.convertToDO(apiRequest);
		AccountManagerAPIUtil.getInstance().userAddHandler(dObj, apiRequest, entity);
		return dObj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		// Edits keep the same order: the inherited updates run first, then the util.
		super.updateDOForEdit(apiRequest, dObj);
		AccountManagerAPIUtil.getInstance().userUpdateHandler(apiRequest, dObj, entity);
	}

	/**
	 * This method makes no super call; removing the user is left entirely to the util.
	 */
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject currentBean)
			throws DataAccessException, Exception {
		AccountManagerAPIUtil.getInstance().deleteUser(entityDO, apiRequest, entity);
	}

	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field colField, Long entityId) throws Exception {
		SelectQuery sql = null;
		// Roles for one user are read across six tables, with a condition on AaaUser.USER_ID using
		// the entity id. Every other collection field uses the inherited query.
		if ("associated_roles".equals(colField.getName())) {
			List<String> tables = Arrays.asList("SDRoles", "AaaRole",
					"SDAuthorizedRole", "AaaAccount", "AaaLogin",
					"AaaUser");
			Criteria condition = new Criteria(Column.getColumn("AaaUser", "USER_ID"),
					entityId, 0);
			sql = QueryConstructor.get(tables, condition);
		} else {
			sql = super.getSelectQueryForCollectionField(colField, entityId);
		}
		return sql;
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws SDPAPIException, Exception {
		if (request.convenienceOperationName != null
				&& ("dissociate_from_instance".equals(request.convenienceOperationName)
						|| "associate_to_instance".equals(request.convenienceOperationName)
						|| "reset_password".equals(request.convenienceOperationName))) {
			// The audit entry is written before the operation runs, so it is recorded even when
			// the operation then throws.
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("module", "account_manager");
			userAuditObject.put("entityId", request.entityId);
			userAuditObject.put("action", request.convenienceOperationName);
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
		}

		// No null check is repeated here, because equals on a literal returns false for null.
		// Missing or unmatched names therefore reach the parent handler.
		if ("dissociate_from_instance".equals(request.convenienceOperationName)) {
			return AccountManagerAPIUtil.getInstance().dissociateAccountManager(request);
		} else if ("associate_to_instance".equals(request.convenienceOperationName)) {
			return AccountManagerAPIUtil.getInstance().associateAccountManagerToInstance(request);
		} else if ("reset_password".equals(request.convenienceOperationName)) {
			return AccountManagerAPIUtil.getInstance().resetPassword(request);
		}
		return super.handleOperation(request);
	}
}
