/*
 * Renders cells of the site list view after the default transformer has run. The NAME cell becomes
 * an edit link: a tab switch for an MDH org admin, otherwise a direct SiteDef.do link, with a
 * Modify Associations link added for SDAdmin when an association exists. The Edit cell becomes an
 * opening anchor, and region names are HTML-encoded. Holiday dates get the default date format,
 * and checkIfColumnRendererable hides the Edit column from users who are neither org admin nor
 * SDAdmin.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Logger;

public class SiteEditTransformer extends SDDefaultTransformer
{
    private static Logger logger = Logger.getLogger(SiteEditTransformer.class.getName());

    public void renderCell(TransformerContext tableContext) throws Exception {
	boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
	tableContext.getRequest();
	// Selects the mdh.mdhTabSwitch link form, which opens the site editor in the sites tab with
	// forwardfrom=ESM.
	boolean isESMDirectory = MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	String propName = tableContext.getPropertyName();
	// Without a property name, the column alias from the column configuration identifies the cell.
	if(propName == null)
	{
		propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
	}
	// The date pattern comes from the product default and is assigned to sdf before
	// super.renderCell runs.
	if ("HOLIDAYDATE".equals(propName)) {
	    	ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
		String format = serviceDeskUtil.getDefaultDateFormat(); 
		sdf = new SimpleDateFormat(format);
	}
	super.renderCell(tableContext);
	HashMap columnProperties = tableContext.getRenderedAttributes();
	Object id = tableContext.getAssociatedPropertyValue("SITEID");

	SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
	if ("NAME".equals(propName))
	{
		//to show deleted sites in different color
		String isDeletedClass = "";
		// Deleted sites carry a muted CSS class on their anchor.
		if((Boolean) tableContext.getAssociatedPropertyValue("ISDELETED")) {
			isDeletedClass ="class='text-muted mr10'";
		}
		String siteName = (String)tableContext.getRenderedAttributes().get("VALUE");
		// Blank names keep what the default rendering produced.
		if(siteName == null || siteName.trim().equals("")) {
	    	//DO nothing
	    } else if(!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
	    	tableContext.getRenderedAttributes().put("VALUE",siteName);
	    } else if(isESMDirectory) {
	    	tableContext.getRenderedAttributes().put("VALUE", "<a "+isDeletedClass+" href='javascript:void(0);' onClick=mdh.mdhTabSwitch('sites',false,'/SiteDef.do?forwardfrom=ESM&mode=edit&id="+id+"') >"+siteName +" </a>");
	    } else {
	    	// ASSOCIATED_SITEID is present only when the list query joined SiteAssociation. For
	    	// site id 5 with an association, SDAdmin also gets a link calling
	    	// SiteAdmin.confirmSiteDelete(document.SiteListView, true,5).
	    	Object is_association_present =tableContext.getAssociatedPropertyValue("ASSOCIATED_SITEID");
	    	String nonESMURL = "<a "+isDeletedClass+" href='/SiteDef.do?mode=edit&id="+id+"' >"+siteName +" </a>";
	    	String modify_association_tag = "";
	    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && is_association_present != null ){
	    		modify_association_tag = "<a href=\"javascript:SiteAdmin.confirmSiteDelete(document.SiteListView, true,"+id+");\" class=\"mpaLink\" id=\""+id+"\">Modify Associations</a>";
	    	}
		tableContext.getRenderedAttributes().put("VALUE", nonESMURL+modify_association_tag);
	    }
	}
	else if ("Edit".equals(propName)) {
	    	String titleString = bnd.getString("sdp.change.list.edit");
	    	// The Edit cell holds only an opening anchor tag carrying the localized tooltip title.
	    	if(isESMDirectory) {
	    		columnProperties.put("VALUE","<a href='javascript:void(0);' onClick=mdh.mdhTabSwitch('sites',false,'/SiteDef.do?forwardfrom=ESM&mode=edit&id="+id+"') rel='uitooltip' title="+titleString+"" +">");
	    	} else {
	    		columnProperties.put("VALUE","<a href='/SiteDef.do?mode=edit&id="+id+"' rel='uitooltip' title='"+titleString+"'>");
	    	}
	} else if ("REGIONNAME".equals(propName)) {
		String regionName = (String)tableContext.getRenderedAttributes().get("VALUE");
		// Only non-blank values other than "-" are encoded; those placeholders stay as rendered.
		if(regionName != null && (!regionName.trim().equals("")) && (!regionName.trim().equals("-"))){
			tableContext.getRenderedAttributes().put("VALUE",XSSEncoder.getInstance().encodeHTML(regionName));
		}
        }
    }

    /**
     * Returns false only for the Edit column when the user is neither org admin nor SDAdmin; every
     * other column renders.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)throws Exception {
    	String propName = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
		if (!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&& "Edit".equals(propName)) {
	       	return Boolean.FALSE;
	    }
		return Boolean.TRUE;
    }

}
