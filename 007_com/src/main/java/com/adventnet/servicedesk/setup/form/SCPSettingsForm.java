/*
 * Form bean that adds the account-based product setting and the contact topic-group code to the
 * MSP settings form, read and written by the settings action.
 */
package com.adventnet.servicedesk.setup.form;

public class SCPSettingsForm extends MSPSettingsForm{
	String productSettings;
	String contactTopicGroups;	//[-1-ALL_SOLUTIONS][-2-NO_SOLUTIONS][-3-SELECTED_TOPICGROUPS]

	public String getProductSettings() {
		return productSettings;
	}

	public void setProductSettings(String productSettings) {
		this.productSettings = productSettings;
	}

	public String getContactTopicGroups() {
		return contactTopicGroups;
	}

	public void setContactTopicGroups(String contactTopicGroups) {
		this.contactTopicGroups = contactTopicGroups;
	}
}
