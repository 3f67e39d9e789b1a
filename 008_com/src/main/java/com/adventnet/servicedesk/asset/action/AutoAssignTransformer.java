/*
 * Renders the cells and headers of the auto-assign list. The User column becomes an inline editor:
 * a link showing the allocated user or else the suggested one, a hidden text box whose blur event
 * fills in user details, a hidden user ID field and an autocomplete container, all with element
 * IDs keyed by the workstation ID. The Department column shows the allocated department or else
 * the suggested one. Headers are translated through the request's resource bundle, and text from
 * the database is HTML-escaped before it is placed in markup.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AutoAssignTransformer extends SDDefaultTransformer {
    private static Logger logger = Logger.getLogger(AutoAssignTransformer.class.getName());
    private DataObject wsDO;
    private DataObject assetDO;

    @Override
    public void renderCell(TransformerContext tableContext)
            throws Exception {
    	
    	String propName=tableContext.getPropertyName();
    	logger.log(Level.FINE, "Rendering cell : {0}", propName);
        // When the context has no property name, the column alias from the column configuration
        // picks the branch, so aliases such as User decide which cells are customised.
        if(propName==null){
        	
        	propName=(String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        
        // The default rendering runs first; the User and Department branches below then overwrite
        // its VALUE, while every other column keeps it.
        super.renderCell(tableContext);

        if ("User".equals(propName)) 
        {
            // The workstation ID is turned into a string and appended to every element ID so that
            // each row's widgets differ; for ID 42 the text box is userName_42 and the hidden
            // field userId_42. A null ID gives the text null.
            String wsId = ""+tableContext.getAssociatedPropertyValue("WORKSTATIONID");
            String wrapperId = "wrapperDiv_"+wsId;
            String userStrId = "userText_"+wsId;
            String textWrapperId = "userTextWrapper_"+wsId;
            String userTextId = "userName_"+wsId;
            String hiddenId = "userId_"+wsId;
            String deptId = "deptId_"+wsId;
            String divId = "user_div_"+wsId;
            String value = "";
            // An allocated user takes precedence over a suggestion; with neither, the field stays
            // empty.
            if(tableContext.getAssociatedPropertyValue("AllocatedTo") != null)
            {
                value = (String)tableContext.getAssociatedPropertyValue("User");
            }
            else if(tableContext.getAssociatedPropertyValue("SuggestedTo") != null)
            {
                value = (String)tableContext.getAssociatedPropertyValue("SuggestedUser");
            }
            // One escaped value serves both as the link text and as the input's value attribute,
            // where an escaped quote keeps the attribute closed.
            value = escapeHtml(value);
            String dispValue = "";
        	dispValue += " <div id=\""+wrapperId+"\" > ";
        	dispValue += " <div id=\""+userStrId+"\" style=\"display: block;\" class=\"editAutoAssign\" > ";
        	dispValue += " <a href=\"javascript:showTextFieldHideString('"+wsId+"');\">";
        	// An empty name shows a non-breaking space, so the cell is not empty beside the edit
        	// icon.
        	if(value != null && !"".equals(value))
        	{
        	    dispValue += value;
        	}
        	else
        	{
        	    dispValue += "&nbsp;";
        	}
        	dispValue += " <img src=\"/images/editicon.gif\"> ";
        	dispValue += " </a> ";
        	dispValue += " </div> ";
        	// The text box starts hidden, and the link's script call is the way into editing.
        	dispValue += " <div id=\""+textWrapperId+"\" style=\"display: none;\"> ";
        	dispValue += " <input "; 
        	dispValue += " type=\"text\" ";
        	dispValue += " id=\""+userTextId+"\" ";
        	dispValue += " name=\""+userTextId+"\" ";
        	dispValue += " value=\""+value+"\" ";
        	dispValue += " class=\"form-control form-control-auto\" ";	// No I18N
        	dispValue += " style=\"width:90%\" ";	// No I18N
        	dispValue += " onblur=\"javascript:fillUserDetailsForAutoAssign('"+wsId+"')\" "; 
        	dispValue += " /> ";
        	dispValue += " <input "; 
        	dispValue += " type=\"hidden\" ";
        	dispValue += " id=\""+hiddenId+"\" ";
        	dispValue += " name=\""+hiddenId+"\" ";
        	// The hidden field carries the login's user ID, or an empty value when the row has
        	// none.
        	String userId = "";
        	if(tableContext.getAssociatedPropertyValue("userId") != null)
        	{
        	    userId = ""+tableContext.getAssociatedPropertyValue("userId");
        	}
        	dispValue += " value=\""+userId+"\" ";
        	dispValue += " /> ";
        	dispValue += " <div ";
        	dispValue += " id=\""+divId+"\" ";
        	dispValue += " class=\"autocomplete\" ";
        	dispValue += " ></div> ";
        	dispValue += " </div> ";
        	dispValue += " </div> ";
        	logger.log(Level.FINE, "Display Data ==> "+dispValue);
            tableContext.getRenderedAttributes().put("VALUE", dispValue);
        }
        else if ("Department".equals(propName)) 
        {
            String wsId = ""+tableContext.getAssociatedPropertyValue("WORKSTATIONID");
            String deptId = "deptId_"+wsId;
            // The cell defaults to a non-breaking space, and the allocated department wins over
            // the suggested one.
            String value = "&nbsp;";
            if(tableContext.getAssociatedPropertyValue("Department") != null)
            {
                value = escapeHtml((String)tableContext.getAssociatedPropertyValue("Department"));
            }
            else if(tableContext.getAssociatedPropertyValue("SuggestedDept") != null)
            {
                value = escapeHtml((String)tableContext.getAssociatedPropertyValue("SuggestedDept"));
            }
            String dispValue = "<div id=\"userDept_"+wsId+"\">";
            dispValue += value;
            dispValue += "</div>";
            tableContext.getRenderedAttributes().put("VALUE", dispValue);
        }
    }

    // Escapes text taken from the database before it is written into the cell's HTML
    private static String escapeHtml(String text) {
        // Null is passed through unchanged, so callers can keep their own null checks.
        if(text == null)
        {
            return null;
        }
        // The ampersand must be replaced first so that entities produced by the later replacements
        // are not escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public void renderHeader(TransformerContext transCtx) {
    	
    	// The default header is rendered first, then VALUE is set from the translated display
    	// name.
    	super.renderHeader(transCtx);
        DataObject colDO ;
        try {
            HashMap renAttr = transCtx.getRenderedAttributes();
            colDO = transCtx.getColumnConfiguration();
            String propName = transCtx.getPropertyName();
            if(propName==null)
            {
                propName=(String)colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            HttpServletRequest req = transCtx.getViewContext().getRequest();
            String dispName = transCtx.getDisplayName();
            // If the display name is not a bundle key, the exception is caught and the header
            // keeps its raw display name.
            try
            {
                ((DefaultTransformerContext)transCtx).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(req).getString(dispName));
            }
            catch(Exception ex)
            {
                // "&nbsp;" headers are expected to have no key, so they are not logged as missing.
                if(!"&nbsp;".equals(dispName))
                {
                    logger.log(Level.FINE, "Error !!!. Table header value not found for key - {0}", dispName);
                }
            }
            renAttr.put("VALUE",transCtx.getDisplayName());//Setting the rendered header name
            boolean isHeaderVisible =(Boolean)colDO.getFirstValue("ACColumnConfiguration", "ISHEADERVISIBLE");
            // A column configured as not visible gets a 16 by 1 spacer image in place of its
            // title.
            if(!isHeaderVisible)
            {
              renAttr.put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
            }

        } catch (Exception ex) {
        	// A failure anywhere above, such as a null ISHEADERVISIBLE value failing to unbox, is
        	// logged and leaves VALUE as it was last set.
        	logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}",ex.getMessage());
        }

    }
}
