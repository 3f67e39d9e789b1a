package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.project.form.ProjectForm;

/** Projects: a project's details read from ProjectDetails. */
public class ProjectUtil {

	private static final ProjectUtil INSTANCE = new ProjectUtil();

	public static ProjectUtil getInstance() {
		return INSTANCE;
	}

	/** The project's details; null when no project has that id. */
	public ProjectForm getProjectDetails(Long projectId) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, 0));
		if (row == null) {
			return null;
		}
		ProjectForm form = new ProjectForm();
		form.setProjectid((Long) row.get("PROJECTID"));
		form.setTitle((String) row.get("TITLE"));
		return form;
	}
}
