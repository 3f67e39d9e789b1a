package com.calvodex.servicedesk.project.form;

/** A project milestone's details (MileStoneDetails). */
public class MileStoneForm {

	private Long milestoneid;
	private Long projectid;
	private String title;

	public Long getMilestoneid() {
		return milestoneid;
	}

	public void setMilestoneid(Long milestoneid) {
		this.milestoneid = milestoneid;
	}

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
}
