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

	/**
	 * The tags of an entity's record ({@code id}) as [{id, name}], from Tag_Mapping (ENTITY, ENTITYID, TAGID) and
	 * Tags. {@code idColumn} and the ids of the list ({@code listIds}) are how the callers name the records; a
	 * record is read alone. Null when it has none.
	 */
	public org.json.JSONArray getTags(String entityName, String idColumn, java.util.List listIds, Long id, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception {
		com.adventnet.persistence.DataObject mapped = com.adventnet.persistence.DataAccess.get("Tag_Mapping", new Criteria(Column.getColumn("Tag_Mapping", "ENTITY"), entityName, 0).and(new Criteria(Column.getColumn("Tag_Mapping", "ENTITYID"), id, 0)));
		org.json.JSONArray tags = new org.json.JSONArray();
		for (java.util.Iterator it = mapped.getRows("Tag_Mapping"); it.hasNext();) {
			Object tagId = ((Row) it.next()).get("TAGID");
			Row tag = DBUtilities.getInstance().getTheFirstRow("Tags", new Criteria(Column.getColumn("Tags", "TAGID"), tagId, 0));
			if (tag != null) {
				tags.put(new org.json.JSONObject().put("id", tagId.toString()).put("name", tag.get("NAME")));
			}
		}
		return tags.length() == 0 ? null : tags;
	}
}
