/*
 * Hides the ISCOMMON column when the ServiceCatalog module is disabled. Every other property, and
 * ISCOMMON while the module is on, is decided by the parent transformer.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

public class SCPRequestAdditionalFieldEditTransformer extends RequestAdditionalFieldEditTransformer
{
  private static Logger logger = Logger.getLogger(SCPRequestAdditionalFieldEditTransformer.class.getName());
  
  protected boolean checkIfColumnRendererable(TransformerContext transCtx)
    throws Exception
  {
    String propName = transCtx.getPropertyName();
    if ((propName != null) && ("ISCOMMON".equals(propName)) && 
      (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
      return false;
    }
    return super.checkIfColumnRendererable(transCtx);
  }
}
