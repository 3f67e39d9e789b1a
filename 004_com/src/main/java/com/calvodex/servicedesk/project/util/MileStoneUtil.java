package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.project.form.MileStoneForm;

/** Project milestones: a milestone's details read from MileStoneDetails. */
public class MileStoneUtil {

	private static final MileStoneUtil INSTANCE = new MileStoneUtil();

	public static MileStoneUtil getInstance() {
		return INSTANCE;
	}

	/** The milestone's details; null when no milestone has that id. */
	public MileStoneForm getMileStoneDetails(Long milestoneId) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneId, 0));
		if (row == null) {
			return null;
		}
		MileStoneForm form = new MileStoneForm();
		form.setMilestoneid((Long) row.get("MILESTONEID"));
		form.setProjectid((Long) row.get("PROJECTID"));
		form.setTitle((String) row.get("TITLE"));
		return form;
	}

	/** The id of the project the milestone belongs to; null for an unknown milestone. */
	public Long getParentProjectID(Long milestoneId) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneId, 0));
		return row == null ? null : (Long) row.get("PROJECTID");
	}
}
