/*
 * Renders the header and cells of the technician list view's columns, building on
 * SDDefaultTransformer. renderHeader localizes each column title and blanks the titles of the
 * EditTech and DeleteTech columns. checkIfColumnRendererable hides the Department column under an
 * MSP license. Cell rendering is left to the parent class.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TechnicianColumnTransformer extends SDDefaultTransformer{

    private static Logger logger = Logger.getLogger(TechnicianColumnTransformer.class.getName());

    public TechnicianColumnTransformer() {
        super();
    }

    public void initCellRendering(TransformerContext context) throws Exception {
        super.initCellRendering(context);
    }

    public void renderHeader(TransformerContext tableContext)
    {
        // The parent renders first, so the VALUE entries put below replace any VALUE it stored.
        super.renderHeader(tableContext);
        try{
        String propName = tableContext.getPropertyName();
        if(propName == null)
        {
            // A column without a property name falls back to its COLUMNALIAS, so aliased columns
            // such as EditTech and DeleteTech can still be matched below.
            propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String dispName = tableContext.getDisplayName();
        // The display name serves as a resource-bundle key; if the lookup throws, a message is
        // printed and the unlocalized name is kept.
        try {((DefaultTransformerContext) tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));}
        catch (Exception ex) {  System.out.println("Error !!!. Table header value not found for key - " + dispName); }
        tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());

        if(("EditTech").equals(propName) || ("DeleteTech").equals(propName)){
		  // The edit and delete icon columns get a 16 by 1 pixel spacer image, leaving the header
		  // empty but sized.
		  tableContext.getRenderedAttributes().put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
		}
        logger.log(Level.FINE, " Inside render header {0} ",propName);
		}
        catch(Exception ex){
            // Any header failure is logged at INFO and swallowed, so the list still renders.
            logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
        }
    }
	
	
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
        {
                    try
                    {
                        String propName = tableContext.getPropertyName();
                        // Under an MSP license the Department column is dropped; other columns,
                        // and any case where the check throws, fall through to true.
                        if (ServiceDeskUtil.getInstance().isMSPLicense() && "Department".equals(propName))
                        {
                            return false;
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    return true;
        }

	

    public void renderCell(TransformerContext tableContext) throws Exception {

        String propName = tableContext.getPropertyName();

        if(propName == null)
        {
            propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }
        
        super.renderCell(tableContext);
    }
}
