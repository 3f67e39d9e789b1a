/*
 * Shows the localized "unlimited" text for CPU and memory reservation or limit cells whose value
 * is -1, after the default rendering.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class VMTransformer extends SDDefaultTransformer {
	private static Logger logger = Logger.getLogger(VMTransformer.class.getName());
    public void renderCell(TransformerContext transCtx) throws Exception {

		
		super.renderCell(transCtx);
		String propName = transCtx.getPropertyName();
		logger.log(Level.INFO, "DEBUG : propName {0}",propName );
		if("CPURESERVATION".equals(propName) || "CPULIMIT".equals(propName) || "MEMORYRESERVATION".equals(propName) || "MEMORYLIMIT".equals(propName)){
			// A null value is left as rendered; the cast assumes these four properties hold Long
			// values.
			Long value = (Long)transCtx.getAssociatedPropertyValue(propName);
			logger.log(Level.INFO, "DEBUG : value {0}",value );
			if(value != null && value==-1){
				HttpServletRequest  request = transCtx.getRequest();
				
				transCtx.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.register.umlimited") );
			}
		}
	}



}
