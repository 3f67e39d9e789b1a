package com.calvodex.servicedesk.project.form;

/** A project's details (ProjectDetails), with the change it is associated with when a job names one. */
public class ProjectForm {

	private Long projectid;
	private String title;
	private Long changeid;

	public Long getProjectid() {
		return projectid;
	}

	public void setProjectid(Long projectid) {
		this.projectid = projectid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getChangeid() {
		return changeid;
	}

	public void setChangeid(Long changeid) {
		this.changeid = changeid;
	}
}
