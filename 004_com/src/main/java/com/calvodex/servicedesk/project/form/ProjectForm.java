package com.calvodex.servicedesk.project.form;

/** A project's details (ProjectDetails), with the change it is associated with when a job names one. */
public class ProjectForm {

	private Long projectid;
	private String title;
	private Long changeid;

	public void setProjectid(Long projectid) {
		this.projectid = projectid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setChangeid(Long changeid) {
		this.changeid = changeid;
	}
}
