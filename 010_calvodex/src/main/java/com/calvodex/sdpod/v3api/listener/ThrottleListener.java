/*
 * After a throttle config is added, links existing rate limit history rows to it. The URL
 * pattern's HTTP method and operation value are read from the cached throttle configs, and every
 * throttle-exceeded URL with the same pattern id, method and value is collected. RateLimitHistory
 * rows for those URL ids then get URL_CONFIG_ID set to the new config id. An all_users config
 * targets rows with a null INTEG_KEY_ID; otherwise only rows of the current help desk are updated.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ThrottleListener implements EntityListener {
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (EventType.ADD.equals(event.getType())) {
			DataObject cache = SecurityUtil.getInstance().getThrottleURLConfigs();
			EntityBeanObject newBeanObject = event.new_beanobj;
			Long urlPatternId = newBeanObject.getLong("url_pattern_id");
			Criteria cri = new Criteria(Column.getColumn("URLPatterns", "ID"), urlPatternId, QueryConstants.EQUAL);
			// The pattern row is taken from the cache, and its method and operation value narrow
			// the exceeded URLs below.
			Row row = cache.getRow("URLPatterns", cri);
			cri = new Criteria(Column.getColumn("ThrottleExceededURLS", "URL_PATTERN_ID"), urlPatternId, QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("ThrottleExceededURLS", "HTTP_METHOD"), row.get("HTTP_METHOD"), QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("ThrottleExceededURLS", "OPERATION_VALUE"), row.get("OPERATION_VALUE"), QueryConstants.EQUAL);
			DataObject dObj = cache.getDataObject("ThrottleExceededURLS", cri);
			Iterator<Row> iter = dObj.getRows("ThrottleExceededURLS");
			ArrayList<Long> urlIdsList = new ArrayList<>();
			
			while (iter.hasNext()) {
				row = ((Row) iter.next());
				urlIdsList.add(row.getLong("ID"));
			}
			// All collected URL ids go into one IN criterion on the history table.
			cri = new Criteria(Column.getColumn("RateLimitHistory", "URL_ID"), urlIdsList.toArray(), QueryConstants.IN);
			// A missing or false all_users falls to the help desk branch.
			if (newBeanObject.has("all_users") && newBeanObject.getBoolean("all_users")) {
				cri = cri.and(Column.getColumn("RateLimitHistory", "INTEG_KEY_ID"), null , QueryConstants.EQUAL);
			} else {
				cri = cri.and(Column.getColumn("RateLimitHistory", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			}
			UpdateQuery uq = new UpdateQueryImpl("RateLimitHistory");
			uq.setUpdateColumn("URL_CONFIG_ID", newBeanObject.getLong("id"));
			uq.setCriteria(cri);
			DataAccessUtil.getInstance().update(uq);
		}
	}

}
