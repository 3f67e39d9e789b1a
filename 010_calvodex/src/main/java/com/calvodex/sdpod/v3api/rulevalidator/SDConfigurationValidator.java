/*
 * Validates rule variables against a JSON object of configuration meta details, accepting a
 * variable only when its name is a key of that object.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;

import org.json.JSONObject;

public class SDConfigurationValidator extends EntityRuleValidator {

   protected JSONObject metaDetails=null;

   public SDConfigurationValidator(Entity entity, EntityBeanObject beanObject, JSONObject details) {
      super(entity, beanObject);
      metaDetails = details;
   }

   public SDConfigurationValidator(Entity entity, EntityBeanObject beanObject) {
      super(entity, beanObject);
   }


   @Override
   public boolean isVariableValid(Variable var) {
      if(metaDetails.has(var.getName())) {
         return true;
      }
      else if (var.getName().equals("site") && metaDetails.has("site_sys_attribute")) {
         return true;
      }
      return false;

   }
}
