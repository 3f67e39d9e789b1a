package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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

	/**
	 * Whether the user who reacted on the project may be shown (his profile picture): the project exists and the
	 * user is a technician, the ones who work on projects.
	 */
	public boolean validateProfilePicURLForProjReactedBy(Long userId, Long projectId) throws Exception {
		return getProjectDetails(projectId) != null && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}

	/** The same for a milestone's reaction: the milestone is one of the project's. */
	public boolean validateProfilePicURLForMilestoneReactedBy(Long userId, Long milestoneId, Long projectId) throws Exception {
		return projectId != null && projectId.equals(MileStoneUtil.getInstance().getParentProjectID(milestoneId))
				&& validateProfilePicURLForProjReactedBy(userId, projectId);
	}
}
