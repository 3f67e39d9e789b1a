/*
 * Adds visibility-status rules to attachment handling for modules that support them. In such
 * modules, users who cannot view restricted attachments are denied single attachments whose
 * visibility_status is false, and their list queries are filtered on
 * SDeskAttachment.VISIBILITY_STATUS. Under an SCP license, attachment lists under account or
 * subaccount parents are also passed to AccountAPIUtil. On edit, the parent record's bean is put
 * on the request before the base update runs. Every one of these decisions depends on the parent
 * entity taken from the request's navigation info.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPAttachmentHandler extends AttachmentHandler {
    protected static final Logger LOGGER = Logger.getLogger(MSPAttachmentHandler.class.getName());

	public MSPAttachmentHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		// The restriction applies only when the request has a parent entity, that parent's module
		// supports visibility status, and the user lacks rights to restricted attachments. All
		// other requests go straight to the base check.
		if(apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(apiRequest.navigationInfo.getParentEntity().getName()) && !MSPAttachmentUtil.getInstance().canUserViewRestrictedAttachments(apiRequest)){
			// A null bean, or a bean without the visibility_status key, is not refused here and
			// falls through to the base check.
			if(eob != null && eob.has("visibility_status") && !eob.getBoolean("visibility_status")){
				return false;//No I18N
			}
		}
		return super.isAuthorized(info,definedRoles,eob,apiRequest);
	}


	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		return super.convertToDO(apiRequest);
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return super.getSelectQueryWithoutSelectColumns();
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

		super.applyScopingRulesForSelectQuery(query, apiRequest);

		// This uses the same module and permission test as isAuthorized, so list results agree
		// with single-record checks. The visibility criterion, which carries the value true, is
		// ANDed onto any existing criteria.
		if(apiRequest.navigationInfo.getParentEntity() != null && MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(apiRequest.navigationInfo.getParentEntity().getName()) && !MSPAttachmentUtil.getInstance().canUserViewRestrictedAttachments(apiRequest)){

			Criteria crit = query.getCriteria();

			Criteria visibility_status_crit =new Criteria(Column.getColumn("SDeskAttachment", "VISIBILITY_STATUS"), true, 0);

			if (crit != null) {
				crit = crit.and(visibility_status_crit);
			} else {
				crit = visibility_status_crit;
			}
			query.setCriteria(crit);
		}
		Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
		// The account query change runs after the visibility filter, so the query passed to
		// AccountAPIUtil already carries that criterion.
		if(ServiceDeskUtil.isSCPLicense() && parentEntity != null){
			String parentEntityName = parentEntity.getName();
			if("account".equalsIgnoreCase(parentEntityName) || "subaccount".equalsIgnoreCase(parentEntityName)) { //No I18N
				AccountAPIUtil.getInstance().getModifiedGlobalAttachmentQuery(query, apiRequest);
			}
		}
	}

	/**
	 * When updates are allowed for the parent module, the parent's bean is stored as the transient
	 * value parentBean before the base edit. It is therefore on the request for the rest of that
	 * edit.
	 */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject attachDO) throws Exception {

        if(allowAttachmentUpdate(apiRequest)){

            NavigationInfo navigationInfo = apiRequest.navigationInfo;

            EntityBeanObject beanObject = EntityBeanUtil.getTempObject(navigationInfo.getParentEntity(),navigationInfo.getParentId());

            apiRequest.setTransientValue("parentBean",beanObject);

        }
		super.updateDOForEdit(apiRequest, attachDO);
	}

	/**
	 * Returns false when there is no parent entity. Otherwise it returns true only for parents
	 * whose module supports visibility status, the same module test used by scoping and
	 * authorization.
	 */
	protected Boolean allowAttachmentUpdate(APIRequest apiRequest) throws Exception
    {

        Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
        if(parentEntity!=null) {

            //Note: Add any other MODULES in which the visibility_status update on attachment is allowed

            return MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(parentEntity.getName());
        }

        return false;
    }
}
