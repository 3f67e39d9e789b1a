/*
 * Adds readable report names to each scheduled-report record. The record's id is matched against
 * ReportScheduleTask.INSTANCE_ID, and the TASKID from that row is passed to ReportUtil to get the
 * names. The result is written as report_name, and the report field is removed.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.Map;

public class ScheduledReportTransformer extends EntityTransformer{
	
	public ScheduledReportTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		//check selected row for schedule report (0 is the EQUAL comparator)
		Criteria cri= new Criteria(Column.getColumn("ReportScheduleTask", "INSTANCE_ID"), new Long(entityJson.get("id").toString()), 0);
		DataObject dObj=ResourcesUtil.getInstance().get("ReportScheduleTask",cri);
		if(dObj.containsTable("ReportScheduleTask")) {
		Iterator it=dObj.getRows("ReportScheduleTask");
		// Only the first matching row is read; if no row matches, the record keeps its base
		// transform output, including the report field.
		Row row=(Row)it.next();
		Long inst_id=row.getLong("TASKID");
		String reportNames=ReportUtil.getInstance().getReportNames(inst_id);
		entityJson.put("report_name", reportNames);
		entityJson.remove("report");
		}
	}
	

}
