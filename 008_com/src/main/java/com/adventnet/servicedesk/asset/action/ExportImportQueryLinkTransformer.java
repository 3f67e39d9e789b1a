/*
 * Cell transformer for the export and import list view that lets the parent transformer render the
 * cell and then resolves the column's property name, falling back to the configured column alias;
 * the File Name column gets nothing beyond the default output.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.logging.Logger;

public class ExportImportQueryLinkTransformer extends SDDefaultTransformer
{
	
	DataObject actionDataObj;
	
	private static Logger logger = Logger.getLogger(ExportImportQueryLinkTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		
		String propName = tableContext.getPropertyName();
		
		tableContext.getRenderedAttributes();
		
		tableContext.getAssociatedPropertyValue("File Name");
		
		if(propName == null) 
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		
		if("File Name".equals(propName))
		{
		}

	}
}
