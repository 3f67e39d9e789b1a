/*
 * Adds to EntityBeanObject a list of template field names, which starts as null.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.List;

public class DynamicEntityBean extends EntityBeanObject
{
   protected List<String> templateFields = null;

   public List<String> getTemplateFields()
   {
      return this.templateFields;
   }
}
