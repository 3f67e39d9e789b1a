/*
 * Holds a milestone's id, project id and title, which MileStoneUtil fills from MileStoneDetails.
 * The fields only have setters.
 */
package com.calvodex.servicedesk.project.form;

/** A project milestone's details (MileStoneDetails). */
public class MileStoneForm {

	private Long milestoneid;
	private Long projectid;
	private String title;

	public void setMilestoneid(Long milestoneid) {
		this.milestoneid = milestoneid;
	}

	public void setProjectid(Long projectid) {
		this.projectid = projectid;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
