/*
 * Resolves rule variable paths for the entity by dropping a leading "cm_fields." prefix before the
 * inherited lookup runs.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class DynamicEntityRuleValidator extends EntityRuleValidator {
   public DynamicEntityRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
      super(entity, beanObject, ruleContext);
   }

   @Override
   public Field getFieldForXPath(String varName) {
      // Only the leading prefix is removed, and only once, so "cm_fields.priority" is looked up as
      // "priority".
      if (varName.startsWith("cm_fields.")) {
         varName = varName.replaceFirst("cm_fields\\.","");
      }
      return super.getFieldForXPath(varName);
   }
}
