/*
 * Hides some task-list columns when the list is shown from the account tab, and otherwise leaves
 * the choice to the MSP transformer's rule.
 */
package com.adventnet.servicedesk.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.tasks.transformer.MSPShowTaskDetailsListTransformer;

public class SCPShowTaskDetailsListTransformer extends MSPShowTaskDetailsListTransformer{
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
		String from = tableContext.getRequest().getParameter("from");
		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		// The column alias decides: DUMMY, MODULE, TASKINDEX and GROUPID are not rendered on the
		// account tab.
		if("account_tab".equals(from) && ("DUMMY".equals(propName) || "MODULE".equals(propName) || "TASKINDEX".equals(propName) || "GROUPID".equals(propName))){
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}

}
