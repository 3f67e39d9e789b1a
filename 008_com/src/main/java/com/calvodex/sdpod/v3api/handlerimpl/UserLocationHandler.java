package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONArray;

public class UserLocationHandler extends DefaultEntityHandler {

	/**
	 * Logger for this handler
	 */
	private static Logger logger = Logger.getLogger(UserLocationHandler.class.getName());
	/**
	 * @param entity
	 */
	public UserLocationHandler(Entity entity) {
		super(entity);
	}
	/**
	 * This only narrows the base check: a denial from it is never turned into access. Requests
	 * without an entity id keep the base result and rely on the query restriction.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(apiRequest.entityId != null && isAuthorized && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
			//For a non admin user could edit, delete, read only on his record only
			isAuthorized = apiRequest.entityId.equals(ServiceDeskUtil.getInstance().getUserId()) ? Boolean.TRUE:Boolean.FALSE;
		}
		return isAuthorized;
	}

	/**
	 * Restricts non-admin users to their own record unless maps are enabled in MSP/SCP mode
	 */
	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
			// In MSP or SCP mode a non-admin with the EnableMaps role sees every row. All other
			// non-admins see only their own.
			if((!ServiceDeskUtil.getInstance().isMSPOrSCP() || !ServiceDeskUtil.getInstance().isUserContainsRole("EnableMaps"))) {
				//For a non admin user could read only his record
				Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getUserId(), 0);
				sql.setCriteria(userCrit);
			}
		}
		return sql;
	}
}
