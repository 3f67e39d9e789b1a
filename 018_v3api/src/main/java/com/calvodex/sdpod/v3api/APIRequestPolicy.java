/*
 * Holds the flags that decide how strictly a request is checked and where it came from, plus a
 * list of validations to enforce even when checks are skipped. Sub-requests may receive an
 * independent copy through clone.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;

import java.util.ArrayList;
import java.util.List;

public class APIRequestPolicy implements Cloneable {
	public boolean skipBasicValidation=false;
	public boolean skipAuthorization=false;
	public boolean fromClient = false;
	public boolean isImport= false;
	public boolean isRetrospectiveImport = false;
	public boolean isCascadeDelete = false;
	public boolean fromReport = false;
	public boolean trackInputKeys = true;
	/**
	 * Default for requests built inside the program; the servlet-based factory replaces it with
	 * EXTERNAL_CLIENT.
	 */
	public RequestSourceEnum requestSource = RequestSourceEnum.INTERNAL_CALL;
	
	/** Where a request comes from: a call of the program itself, or one of its clients. */
	public enum RequestSourceEnum {
		INTERNAL_CALL, SDP_CLIENT, MOBILE_CLIENT, EXTERNAL_CLIENT
	}
	private List<APIRequestValidator.ValidationType> validations = new ArrayList<>();
	
	public void includeValidation(APIRequestValidator.ValidationType v) {
		validations.add(v);
	}
	
	public List<APIRequestValidator.ValidationType> getValidations(){
		return validations;
	}
	
	@Override
	public APIRequestPolicy clone() throws CloneNotSupportedException {
		APIRequestPolicy reqPolicy = (APIRequestPolicy)super.clone();
		// super.clone copies the flags but would share the list, so a new list is made, and
		// validations added to the copy leave the original unchanged.
		reqPolicy.validations = new ArrayList<>(this.validations);
		return reqPolicy;
	}
}
