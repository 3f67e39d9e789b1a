/*
 * Renders the license agreement table and changes only the ExpireIn column; every other cell keeps
 * what the default transformer produced. ExpireIn shows the days left until EXPIRYDATE, the
 * localized word for today, or a red count of days since expiry.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.logging.Logger;

public class LicenseAgreementTransformer extends SDDefaultTransformer {
		private static Logger logger = Logger.getLogger(LicenseAgreementTransformer.class.getName());
		/**
		 * Static cache, built from the request on the first renderCell and then shared by all
		 * later renderings.
		 */
		private static SDResourceBundle bnd = null;

		public void renderHeader(TransformerContext tableContext)
		{	
			super.renderHeader(tableContext);
		}
		
		@Override
		public void renderCell(TransformerContext tableContext) throws Exception
		{
			super.renderCell( tableContext );
			String propName = tableContext.getPropertyName();
			if (propName == null)
			{
				// A column without a property name is identified by its configured alias.
				propName = (String) tableContext.getColumnConfiguration().getFirstValue( "ACColumnConfiguration", "COLUMNALIAS" );
			}
			if(bnd == null)
			{
				bnd = new SDResourceBundle(tableContext.getRequest());
			}
			if ("ExpireIn".equals(propName))
			{
				Long expiryDate = (Long)tableContext.getAssociatedPropertyValue( "EXPIRYDATE" );
				if (expiryDate != null)
				{
					// 8.64E07 is the number of milliseconds in a day. Because floor rounds toward
					// negative infinity, an expiry 36 hours ahead gives 1 and one 12 hours past
					// gives -1, which is shown as 1 day ago.
					Long days = new Long(new Double(Math.floor((expiryDate - System.currentTimeMillis()) / 8.64E07)).longValue());
					if (days == 0)
					{
						tableContext.getRenderedAttributes().put( "VALUE", bnd.getString( "sdp.reports.today" ));
					}
					else if (days > 0)
					{
						tableContext.getRenderedAttributes().put( "VALUE", days + " " + bnd.getString( "sdp.contract.printView.day" ) );
					}
					else
					{
						tableContext.getRenderedAttributes().put( "VALUE", "<span style='color: rgb(255, 0, 0);' >" + (days * (-1)) + " " + bnd.getString("sdp.software.licenseagreement.expires.ndaysago")+"</span>" );
					}
				}
				else
				{
					// A row with no expiry date shows a dash.
					tableContext.getRenderedAttributes().put( "VALUE", "-" );
				}
			}
		}

		@Override
		protected boolean checkIfColumnRendererable( TransformerContext tableContext ) throws Exception
		{
			return super.checkIfColumnRendererable( tableContext );
		}
}
