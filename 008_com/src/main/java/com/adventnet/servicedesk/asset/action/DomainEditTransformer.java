/*
 * Renders each domain list cell through the default transformer, then adds a LINK attribute that
 * opens the edit page for that row's DOMAINID.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.HashMap;
import java.util.logging.Logger;

public class DomainEditTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(DomainTransformer.class.getName());
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName();
		if(propName == null)
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Object id = tableContext.getAssociatedPropertyValue("DOMAINID");
		// This is set after the default rendering has produced the attribute map. A null DOMAINID
		// becomes the text id=null through string concatenation.
		columnProperties.put("LINK", "/EditDomain.do?mode=edit&id="+id);
	}
}
