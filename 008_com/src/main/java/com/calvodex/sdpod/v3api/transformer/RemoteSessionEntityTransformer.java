/*
 * For a successful remote session, finds the recording row whose summary id equals the session id.
 * When the current user holds the remote control role, it adds an href to the recording player,
 * built from that row's record id. Failed sessions and users without the role get no href.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Map;

public class RemoteSessionEntityTransformer extends EntityTransformer {

	public RemoteSessionEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if (entityJSON.getBoolean("is_success")) {
			// The id must be a string; it is matched against SUMMARYID to find the session's
			// recording.
			String id = (String)entityJSON.get("id");
			SelectQuery sql = new SelectQueryImpl(Table.getTable("RDPSessionRecordInfo"));
			sql.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"));
			sql.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "SUMMARYID"));
			sql.setCriteria(new Criteria(Column.getColumn("RDPSessionRecordInfo", "SUMMARYID"), (Object)id, 0));
			DataObject sessionDOB = DataAccessUtil.getInstance().get(sql);
			// Only the first row is read if several recordings share the same summary id.
			Row sessionRow = sessionDOB.getFirstRow("RDPSessionRecordInfo");
			Long auditID = (Long)sessionRow.get("RDPSESSIONRECORDID");
			if (ServiceDeskUtil.getInstance().isUserContainsRole(" AERemoteControl ")) {

				// Example: record id 42 gives WebRemote.do?action=player&protocol=rdp&auditId=42.
				String href = "WebRemote.do?action=player&protocol=rdp&auditId=" + auditID;
				entityJSON.put("href", href);
			}
		}
	}
}
