/*
 * Represents a field defined at run time on a holder field, carrying the field's allowed values,
 * its type label and its id. The field's entity comes from the holder. isValidValue accepts or
 * rejects an input value by checking it against the allowed values or, when there are none,
 * against the field type's conversion.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicField extends Field {
	
	private JSONArray allowedValues	=	null;
	private Field udfHolder			=	null;
	private String udf_type			=	null;
	private JSONObject constraints	=	null;
	
	private Long id					=	null;
	
	public DynamicField( Field udfHolder,  JSONObject field,  JSONArray allowedValues, Long id,String udf_type) {
		
		super(udfHolder.getEntity(), field);
		// Sets the inherited flag so shared Field code can tell this field apart from statically
		// defined ones.
		this.isDynamicField=true;
		this.allowedValues	=	allowedValues;
		this.udfHolder	=	udfHolder;
		this.udf_type	=	udf_type;
		this.id			=	id;
	}
	
	public Long getId(){
		return id;
	}
	
	public JSONArray getAllowedValues() {
		return allowedValues;
	}
	public void setAllowedValues(JSONArray allowedValues) {
		this.allowedValues = allowedValues;
	}
	public Field getUdfHolder() {
		return udfHolder;
	}
	
	public String getUdf_type() {
		return udf_type;
	}
	
	public void setUdf_type(String udf_type) {
		this.udf_type = udf_type;
	}
	
	
	
	public static DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean) {
		
		// Construction from a bean is handed to whatever API interface implementation
		// ApiInterfaceUtil returns.
		return ApiInterfaceUtil.getApiInterfaceImpl().getDynamicField(udfHolder, udfBean);
	}
	
	public boolean isValidValue(Object obj) {	
		
		if(obj != null) {
			if(allowedValues != null) {
				
				boolean isValid	=	false;
				// For collection fields obj must be a JSONArray, and another type throws
				// ClassCastException. The check passes when every input element appears among the
				// "value" entries, e.g. allowed 1,2,3 with input [1,3] passes, and an empty input
				// always passes.
				if(isCollection()) {
					List<Object> allowedValuesList = new ArrayList<Object>();
					List<Object> inputList = new ArrayList<Object>();
					JSONArray inputArray = (JSONArray)obj;
					for( int i = 0; i < allowedValues.length(); i++) {
						allowedValuesList.add(allowedValues.getJSONObject(i).get("value"));
					}
					for( int i = 0; i < inputArray.length(); i++) {
						inputList.add(inputArray.get(i));
					}
					return allowedValuesList.containsAll(inputList);
				}
				else {
					for( int i = 0; i < allowedValues.length(); i++) {
						// Comparison uses equals, so Integer 1 and Long 1 do not match.
						if(allowedValues.getJSONObject(i).get("value").equals(obj)) {
							isValid=true;
						}
					}
					return isValid;
				}
			}
			else {
				try{
					// With no allowed list, the value is valid when the field type can convert it
					// without throwing.
					getFieldType().valueOf(this, obj);
					return true;
				}
				catch(Exception exp){
					return false;
				}
			}
		}
		else {
			// A null value is valid only when the field is nullable.
			return isNullable();
		}
	}
}
