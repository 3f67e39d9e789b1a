/*
 * Customises each cell of the network discovery list view after the default rendering has run. It
 * turns the edit, scan, status and name columns into links, icons and labels. Each branch reads
 * sibling values of the same row through getAssociatedPropertyValue, using the aliases that the
 * list query gives its columns. It writes the result into the cell's rendered-attribute map under
 * keys such as VALUE, LINK and CSSCLASS. Text bound for HTML goes through escapeHtml, and text
 * placed inside a JavaScript string literal goes through escapeJs.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class NetworkTransformer extends SDDefaultTransformer {


	private static Logger logger = Logger.getLogger(NetworkTransformer.class.getName());


	@Override
	public void renderCell( TransformerContext tableContext )
	throws Exception
	{
		// The base rendering runs first, so every put and remove below overrides what it left in
		// the rendered-attribute map.
		super.renderCell(tableContext);

		String propName = tableContext.getPropertyName();
		if (propName != null)
		{
			// Both values are read once for every column; the editNetwork alias carries the row's
			// network id. The name is still raw here, and each use escapes it for its own context.
			Long networkId = (Long)tableContext.getAssociatedPropertyValue("editNetwork");
			String nwName  = (String)tableContext.getAssociatedPropertyValue("Name");
			if ("editNetwork".equals(propName))
			{
				// For example, network id 5 gives /EditNetwork.do?action=edit&networkId=5. A null
				// id would produce networkId=null.
				String href = "/EditNetwork.do?action=edit&networkId="+networkId;
				// An empty VALUE leaves the editicon CSS class as the cell's only visible content.
				tableContext.getRenderedAttributes().put("VALUE",""); 
				tableContext.getRenderedAttributes().put("LINK",href);
				tableContext.getRenderedAttributes().put("CSSCLASS","editicon");
			}
			else if ("scanNetwork".equals(propName))
			{
				// The scan_icon_ class carries the network id, for example scan_icon_5, so each
				// row's icon can be picked out by network.
				tableContext.getRenderedAttributes().put("CSSCLASS","admin_scannowicon scan_icon_"+networkId);
				// A scan that is already running gets the stop icon and a popup preview of that
				// scan instead of a start link.
				if("IN_PROGRESS".equalsIgnoreCase((String)tableContext.getAssociatedPropertyValue("status"))){
					// The network name is HTML-escaped because the formatted title is placed
					// inside a double-quoted title attribute.
					String title = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.asset.scan.lastscan.details"),escapeHtml(nwName));
					String siteIdStr = "-1";
					// The latest running scan's id is sent as audit_token_id; if none is found,
					// the URL carries the text null.
					Long lastAuditId=DiscoveryUtil.getInstance().getLatestRunningScanForNetwork(networkId);
					String href = "javascript:void window.open('/AssetScan.do?is_preview=true&type=networks&id="+networkId+"&audit_token_id="+lastAuditId+"','Scan','width=900,height=900');";
					tableContext.getRenderedAttributes().put("VALUE",  "<img width=\"15\" height=\"13\" title=\"" + title + "\" src=\"/images/admin_stopscanicon.gif\" border=\"0\" vspace=\"0\" hspace=\"4\" complete=\"complete\"/>");
					tableContext.getRenderedAttributes().put("LINK",href);
				}else{
					// Unboxing requires a non-null IsRangeScan value; a null would throw
					// NullPointerException here.
					boolean isRangeScan = (Boolean)tableContext.getAssociatedPropertyValue("IsRangeScan");
					// The title is built before nwName may be replaced below, so it always shows
					// the network name, even for a range scan.
					String title = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.nwscan.start"),escapeHtml(nwName));
					String siteIdStr = "-1";
					if(isRangeScan){
						nwName = (tableContext.getAssociatedPropertyValue("FromIP") +" - "+ tableContext.getAssociatedPropertyValue("ToIP"));
					}
					// The label is escaped with escapeJs because it goes inside a single-quoted
					// JavaScript argument.
					String jsName = escapeJs(nwName);
					// For id 5 and name Lab this gives javascript:void
					// scanNetwork(5,'Lab','-1',false).
					String href = "javascript:void scanNetwork("+tableContext.getAssociatedPropertyValue("scanNetwork") + ",'"+jsName+"','"+siteIdStr+"',false)";
					// The last argument becomes true only when sites are enabled and
					// AssetUtil.isRemote is false.
					if (ServiceDeskUtil.getInstance().isSiteEnabled() && !AssetUtil.isRemote ){
						href = "javascript:void scanNetwork("+tableContext.getAssociatedPropertyValue("scanNetwork") + ",'"+jsName+"','"+siteIdStr+"',true)";
					}
					tableContext.getRenderedAttributes().put("VALUE","<img width=\"19\" height=\"13\" vspace=\"0\" hspace=\"4\" border=\"0\" title=\""+ title + "\" class=\"admin_scannowicon\" src=\"/images/spacer.gif\">");
					tableContext.getRenderedAttributes().put("LINK",href);
				}
			}
			else if ("status".equals(propName))
			{
				tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
				// The scan_status_ class, for example scan_status_5, ties the status cell to its
				// network, matching the scan icon's class.
				tableContext.getRenderedAttributes().put("CSSCLASS","scan_status_"+networkId);
				// Only three status values are recognised, without regard to case. Any other
				// value, or null, keeps whatever VALUE the base rendering set.
				if("UNDISCOVERED".equalsIgnoreCase((String)tableContext.getAssociatedPropertyValue("status"))){
					String img = "<img width=\"18\" height=\"18\" src=\"/images/discoverystatus_undiscovere.gif\"/>";
					tableContext.getRenderedAttributes().put("VALUE",img+"&nbsp;"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.network.listview.discoverystatus.yettoscan"));
				}
				else if("DISCOVERED".equalsIgnoreCase((String)tableContext.getAssociatedPropertyValue("status"))){
					String img = "<img width=\"18\" height=\"18\" src=\"/images/discoverystatus_discovered.gif\"/>";
					tableContext.getRenderedAttributes().put("VALUE",img+"&nbsp;"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.network.listview.discoverystatus.scanned"));
				}
				else if("IN_PROGRESS".equalsIgnoreCase((String)tableContext.getAssociatedPropertyValue("status"))){
					String img = "<img width=\"18\" height=\"18\" src=\"/images/discoverystatus_inprogress.gif\"/>";
					tableContext.getRenderedAttributes().put("VALUE",img+"&nbsp;"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.network.listview.discoverystatus.inprogress"));
				}
			}
			else if ("Name".equals(propName))
			{
				boolean isRangeScan = (Boolean)tableContext.getAssociatedPropertyValue("IsRangeScan");
				// The link uses the NetworkId alias, which holds the same id as editNetwork.
				String href = "/EditNetwork.do?action=edit&networkId="+tableContext.getAssociatedPropertyValue("NetworkId");
				tableContext.getRenderedAttributes().put("LINK",href);
				if(isRangeScan){
					tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
					// The range label is escaped because VALUE is emitted as HTML.
					tableContext.getRenderedAttributes().put("VALUE", escapeHtml(tableContext.getAssociatedPropertyValue("FromIP") +" - "+ tableContext.getAssociatedPropertyValue("ToIP")));
				}
			}
		}
	}

	/**
	 * Replaces the five HTML-special characters, so the result fits element text and single- or
	 * double-quoted attributes alike, e.g. a<"b" becomes a&lt;&quot;b&quot;. Null stays null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '.' || c == '-' || c == '/' || c == ':' || c == '_')
			{
				sb.append(c);
			}
			else
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
