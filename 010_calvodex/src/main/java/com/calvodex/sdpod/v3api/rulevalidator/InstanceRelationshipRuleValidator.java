/*
 * Resolves rule variable paths with the relationship navigation of the current request in mind. A
 * "destination." path is looked up in the relationship's source module when the navigation
 * reference field is not on the source side. Any other path loses a leading "udf_fields." prefix
 * and goes to the inherited lookup.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;

public class InstanceRelationshipRuleValidator extends DefaultRuleValidator {

	public InstanceRelationshipRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		super(entity, beanObject, ruleContext);
	}

	@Override
	public Field getFieldForXPath(String varName) {
		
	   URIParseResult uriParseResult = APIContext.getURIContext();
	   if(uriParseResult != null && uriParseResult.navigationInfo != null) {
		   // A failure while reading the relationship is printed and does not stop the lookup,
		   // which falls through to the prefix handling below.
		   try {
				ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(uriParseResult.navigationInfo);
				Boolean isFromSource = AssociationUtil.getInstance().isSource(bean, uriParseResult.navigationInfo.getRefField());
				if(varName.startsWith("destination.") && (!isFromSource)) {
				   return AssociationUtil.getInstance().getFieldFromSourceModule(bean, varName);
				}   
		   }
		   catch (Exception e) {
			e.printStackTrace();
		}
	   }	
	   if(varName.startsWith("udf_fields.")) {
			varName = varName.replaceFirst("udf_fields\\.","");
		}
		return super.getFieldForXPath(varName);
	   
	}

}
