/*
 * Customizes how purchase-order list views render column headers and cells. renderHeader
 * translates the header text through a resource bundle, adds the default currency to the "Total
 * Price" header, and replaces hidden headers with a spacer image. renderCell branches on the
 * column's property name. Prices are formatted, "Status" cells are rewritten per view (with a
 * tooltip for canceled or rejected orders), and every other column gets the base rendering, an
 * optional action link and CSS renderer properties. The action link depends on actionDataObj,
 * which initLinkForActionName fills from the column row, and on the static bundle bnd, which
 * constructActionLink creates on first use.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POColumnTransformer extends SDDefaultTransformer
{
	/**
	 * Menu-item data for the column's configured action, filled by initLinkForActionName. While it
	 * is null, renderCell skips constructActionLink.
	 */
	private DataObject actionDataObj = null; 
	private DataObject columnAliasDataObj = null;
	private String udfTableName = "PurchaseOrder_Fields";
	private static Logger logger = Logger.getLogger(POColumnTransformer.class.getName());
	/**
	 * Static, so it is shared by all instances. It is built from the first request that reaches
	 * constructActionLink, and later requests reuse it. The Status branch of renderCell also reads
	 * it.
	 */
	private static SDResourceBundle bnd = null;
	private HashMap<String, DataObject> poDOHash = null;
	
	public void renderHeader(TransformerContext transCtx)
	{	
		super.renderHeader(transCtx);
		try{
			
			HashMap renAttr = transCtx.getRenderedAttributes();
			DataObject colDO = transCtx.getColumnConfiguration();
			String propName = transCtx.getPropertyName();
			// With no property name in the context, the configured column alias is used instead.
			// renderCell and constructActionLink apply the same fallback.
			if(propName == null)
			{
				propName = (String)colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
			
			HttpServletRequest req = transCtx.getViewContext().getRequest();
			String dispName = transCtx.getDisplayName();			
			// If the display name is not a resource key, the raw name stays. "&nbsp;" headers are
			// blank placeholders, so they are not logged.
			try
			{
				String transformedName = new SDResourceBundle(req).getString(dispName);
				((DefaultTransformerContext)transCtx).setDisplayName(transformedName); 
			}
			catch(Exception ex)
			{
			    if(!"&nbsp;".equals(dispName))
				{
				    	logger.log(Level.FINE, "Error !!!. Table header value not found for key - {0}", dispName);
				}
			}
			
			// The display name may already be translated at this point. The HTML-encoded default
			// currency is appended in parentheses, so with currency USD the header "Total Price"
			// becomes "Total Price(USD)".
			if("Total Price".equals(propName)){
				String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency();
				((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getDisplayName()+"("+XSSEncoder.getInstance().encodeHTML((String)(defcurr))+")");
			}
			
			// VALUE is set only after both display-name changes, so it carries the translation and
			// the currency suffix. A hidden header then overwrites it with a 16x1 spacer image.
			renAttr.put("VALUE",transCtx.getDisplayName());
			// If ISHEADERVISIBLE is null, unboxing throws. The outer catch logs at INFO and leaves
			// the VALUE already set.
			boolean isHeaderVisible = ((Boolean)colDO.getFirstValue("ACColumnConfiguration","ISHEADERVISIBLE")).booleanValue();
			if(!isHeaderVisible)
				renAttr.put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			
		}
		catch(Exception ex)
		{
		       logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
		}
	}
	
	public void renderCell(TransformerContext transCtx) throws Exception
	{
		transCtx.getViewContext().getRequest();
		HashMap columnProperties = transCtx.getRenderedAttributes();
		
		String propName = transCtx.getPropertyName();
		if(propName == null)
		{
			propName = (String)transCtx.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		// The base rendering and the formatted VALUE happen only when the value is non-null. The
		// number is formatted by POUtil.format with both digit arguments set to 2.
		if("Total Price".equals(propName)){
			Double value = (Double)transCtx.getAssociatedPropertyValue("Total Price");
			if(value != null)
			{
				super.renderCell(transCtx);
				String data = new POUtil().format(new Double(value.doubleValue()),2,2)+"";
                		columnProperties.put("VALUE",data);
			}
		}
		else if("Status".equals(propName)){
			 // Status cells never go through super.renderCell. VALUE changes only in the two named
			 // views, so in any other view the cell keeps the attributes it already had.
			 String viewName=transCtx.getViewContext().getModel().getViewName();
			 String value = (String)transCtx.getAssociatedPropertyValue("Status");
			 if(viewName !=null && "WOAssociatedPOListView".equals(viewName))
			  {
			   // In the work-order view of associated POs, "Invoice Received" and "Payment Done"
			   // are both shown as "Items Received".
			   if("Invoice Received".equals(value) || "Payment Done".equals(value))
			     value = "Items Received";
			   columnProperties.put("VALUE",value);
			  }	
			 if(viewName !=null && "PurchaseView".equals(viewName))
			 {
			 	if("Canceled".equals(value) || "Rejected".equals(value))
			 	{
			 		   // Who made the change, when and why come from POUtil.getPODetails. If it
			 		   // returns null, nothing is set for this cell, not even VALUE.
			 		   Long poId = (Long) transCtx.getAssociatedPropertyValue("PurchaseOrderID");
    		           HashMap<String,String> poDetails = new POUtil().getPODetails(poId);	
    		           if(poDetails != null)
    		           {	
    		               String message = "";
    		               String statusMsg = "";
    		               // The link is made inert with javascript:void and the cursorprevent
    		               // class, so the cell only acts as a tooltip host.
    		               columnProperties.put("LINK", "javascript:void");
    		               columnProperties.put("CSSCLASS", "cursorprevent");
    		               if("Canceled".equals(value))
    		               {
    		                   statusMsg = bnd.getString("sdp.purchase.cancelled.info.message");
    		                   columnProperties.put("VALUE", "<img align='absmiddle' src='/images/spacer.gif' class='po-cancel-info-icon-xs mright6'> "+value);
    		               }
    		               else if("Rejected".equals(value))
    		               {
    		                   statusMsg = bnd.getString("sdp.puchase.POStatusChange.title6");
    		                   columnProperties.put("VALUE", "<img align='absmiddle' src='/images/spacer.gif' class='po-reject-info-icon-xs mright6'> "+value);
    		               }
    		               // The bold and line-break tags are written pre-escaped. doneBy and
    		               // reason are HTML-encoded, and the whole message is then
    		               // attribute-encoded for the title.
    		               message = statusMsg+" &lt;b&gt;"+XSSEncoder.getInstance().encodeHTML(poDetails.get("doneBy"))+" &lt;/b&gt; "+bnd.getString("sdp.purchase.history.on")+" &lt;b&gt;"+poDetails.get("operationalTime")+"&lt;/b&gt;&lt;br&gt;&lt;b&gt; "+bnd.getString("sdp.common.comments")+" &lt;/b&gt;"+XSSEncoder.getInstance().encodeHTML(poDetails.get("reason"));
    		               columnProperties.put("LINK_ATTR", "id='tooltip' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(message)+"'");
    		           }
			 		}
			 	else if(!"Canceled".equals(value) && !"Rejected".equals(value))
					{
			 		
			 		// Every other status gets a 15-pixel spacer in front of it, so its text lines
			 		// up with the icon-prefixed canceled and rejected rows.
			 		columnProperties.put("VALUE","<img src='/images/spacer.gif' class='mright6' width='15' align='absmiddle'> " +value);
			 		
					}
			 }
		}
		else{
			// Renderer properties run last, so they can override CSSCLASS and blank the VALUE set
			// by the base rendering.
			super.renderCell(transCtx);
			if(actionDataObj != null)
				constructActionLink(transCtx);
			processRendererProps(transCtx);
		}
	}

	/**
	 * a method to process the Renderer properties of this column for the current view
	 * @param transCtx - TransformerContext to be processed
	 */
	public void processRendererProps(TransformerContext transCtx)
	{
		HashMap map = transCtx.getRendererConfigProps();
		HashMap renAttr = transCtx.getRenderedAttributes();
		if(map != null)
		{
			String type = (String)map.get("TYPE");
			// For TYPE "CSS" the cell shows only a CSS class and VALUE is emptied. With COLNAME
			// set, a null, empty or "false" value picks FAILURE_CLASS and adds NOLINK. Any other
			// value picks SUCCESS_CLASS, so "true" succeeds and Boolean.FALSE (toString "false")
			// fails.
			if(type != null && type.equals("CSS"))
			{
				String colName = (String)map.get("COLNAME");
				String successClass = (String)map.get("SUCCESS_CLASS");
				String failureClass = (String)map.get("FAILURE_CLASS");
				if(colName == null)
				{
					//Always success case . set Success css to all rows
					renAttr.put("CSSCLASS",successClass);
					renAttr.put("VALUE","");
				}
				else
				{
					Object obj = transCtx.getAssociatedPropertyValue(colName);
					if(obj == null || obj.toString().equals("") || obj.toString().equals("false"))
					{
						renAttr.put("CSSCLASS",failureClass);
						// renderCell calls this after constructActionLink, so this NOLINK is not
						// seen by that method's NOLINK check during the same call.
						renAttr.put("NOLINK","true");
						renAttr.put("VALUE","");
					}
					else
					{
						renAttr.put("CSSCLASS",successClass);
						renAttr.put("VALUE","");
					}
				}
			}
		}
	}

	
	protected void initLinkForActionName(TransformerContext transCtx,Row columnRow) throws Exception
	{
		// Column-row index 8 holds the action name. When it is null, actionDataObj keeps its
		// previous value on this instance.
		if(columnRow.get(8) != null)
		{
			String actionName = (String)columnRow.get(8);
			actionDataObj =  MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}
	
	public  void constructActionLink(TransformerContext transCtx) throws Exception
	{
		// Lazy creation of the shared bundle from the current request.
		if(bnd==null)
		{
			bnd = new SDResourceBundle(transCtx.getRequest());
		}

		HashMap renAttr = transCtx.getRenderedAttributes();
		DataObject colDO = transCtx.getColumnConfiguration();
		String propName = transCtx.getPropertyName();
		String configuredLink = (String)actionDataObj.getFirstValue("WebMenuItem","ACTIONLINK");
		String target = (String)actionDataObj.getFirstValue("WebMenuItem","TARGET");
		StringBuilder linkBuf = new StringBuilder(configuredLink);
		if(propName == null)
		{
			propName = (String)colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		// The separator is normalized before parameters are added. "a.do" becomes "a.do?",
		// "a.do?x=1" becomes "a.do?x=1&", and "a.do?x=1&" stays as it is.
		if(configuredLink.indexOf('?') == -1)
			linkBuf.append('?');
		int lastChar = linkBuf.charAt(linkBuf.length()-1);
		if(lastChar != '?' && lastChar != '&')
			linkBuf.append('&');
		Iterator ite = actionDataObj.getRows("ACParams");
		while(ite.hasNext())
		{
			Row paramDet = (Row)ite.next();
			linkBuf.append(paramDet.get("NAME"));
			linkBuf.append('=');
			// Each ACParams row adds NAME=value&, where VALUE names a property of the current row.
			// NAME "id" with VALUE "PurchaseOrderID" = 42 gives "...?id=42&".
			linkBuf.append(transCtx.getAssociatedPropertyValue((String)paramDet.get("VALUE")));
			linkBuf.append('&');
		}
		if(target == null)
			renAttr.put("TARGET","_self");
		else
			renAttr.put("TARGET",target);
		
		 // The title defaults to the view-payment text. Only the InvoiceID, EditAmountPaid and
		 // EditInvoice columns replace it.
		 String titleMsg = bnd.getString("sdp.paymentdetails.viewpayment.txt");
		 if("InvoiceID".equals(propName))
			titleMsg = bnd.getString("sdp.invoice.menu.view.title");
		 else if("EditAmountPaid".equals(propName))
			titleMsg = bnd.getString("sdp.paymentdetails.editpayment.txt");
		 else if("EditInvoice".equals(propName))
			titleMsg = bnd.getString("sdp.invoice.editdetails.txt");
				// The current time is appended as a time parameter, so each generated dialog URL
				// differs. The dialog opens 480 wide with a close button.
				String href =  "javascript:showURLInDialog('"+linkBuf.toString()+"&time="+System.currentTimeMillis()
				+"','closeButton=yes,title= "+titleMsg+" ,width=480')";
		 
		// Unless NOLINK is already set, cells with ACTUAL_VALUE get the link as ACTION_LINK and
		// lose any LINK. Other cells get it as LINK.
		if(renAttr.get("NOLINK")== null)
		{
			if(renAttr.containsKey("ACTUAL_VALUE"))
        			{
                			if(renAttr.containsKey("LINK"))
                				renAttr.remove("LINK");
        				renAttr.put("ACTION_LINK", linkBuf.toString());
        			}
        			else
				{
					renAttr.put("LINK",linkBuf.toString());
				}
		}
		// For these four columns LINK becomes the dialog href even when NOLINK is set. A
		// PaymentDate cell with no payment date then loses the link.
		if("InvoiceID".equals(propName) || "PaymentDate".equals(propName) || "EditAmountPaid".equals(propName) || "EditInvoice".equals(propName))
			transCtx.getRenderedAttributes().put("LINK", href);
		Object payDate = transCtx.getAssociatedPropertyValue("PaymentDate");
		if("PaymentDate".equals(propName) && payDate==null)
		  renAttr.remove("LINK");
		 if("DeleteInvoice".equals(propName))
		 {
		 Object invDetId = transCtx.getAssociatedPropertyValue("InvoiceDetailsID");
		 // The delete columns replace LINK with client-side calls that take the row's detail ID.
		 transCtx.getRenderedAttributes().put("LINK","javascript:deleteInvoice("+invDetId+")");
		 }
		 if("DeleteAmountPaid".equals(propName))
		 {
		 Object payId = transCtx.getAssociatedPropertyValue("PaymentDetailsID");
		 transCtx.getRenderedAttributes().put("LINK","javascript:deletePayment("+payId+")");
		 }
		 String viewName=transCtx.getViewContext().getModel().getViewName();
		 // In views whose name contains WOAssociatedPOListView, all earlier links are dropped and
		 // LINK opens the PO print view. For operation "view_associated_pos" this happens only if
		 // the user has ViewPurchaseOrder permission, so unpermitted users get no link.
		 if(viewName.contains("WOAssociatedPOListView"))
		 {
		  Long value = (Long) transCtx.getAssociatedPropertyValue("PurchaseOrderID");
		  transCtx.getRenderedAttributes().remove("ACTION_LINK");
		  transCtx.getRenderedAttributes().remove("LINK");
		    HttpServletRequest request =transCtx.getViewContext().getRequest();
		    String operation =(String) request.getAttribute("operation");
		    if("view_associated_pos".equals(operation))
		    {
		    	boolean canUserViewPO = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder");
		        if(canUserViewPO){
		    		transCtx.getRenderedAttributes().put("LINK", "javascript:openPOPrintView("+value.toString()+");");
		    		}
		    }
		    else{
		    		transCtx.getRenderedAttributes().put("LINK", "javascript:openPOPrintView("+value.toString()+");");
		    	}
		 }
	}
}
