/*
 * Turns each cell of a site picker list into a JavaScript link that calls addSelectedSite with the
 * cell's HTML-attribute-encoded value and the row's SITEID. Before rendering, initCellRendering
 * loads into the sites field the site ids that UserSiteMapping holds for a non-SDAdmin user. A
 * lookup failure is logged at FINE and leaves the field unchanged.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteQueryLinkTransformer extends SDDefaultTransformer{

	private static Logger logger=Logger.getLogger(SiteQueryLinkTransformer.class.getName());
    DataObject actionDataObj;

    /**
     * Holds a null SITEID mapping as 0; stays null for SDAdmin users or when no user id is known.
     */
    private Vector sites=null;
    @Override
    public void initCellRendering(TransformerContext transformercontext)
    	    throws Exception {
    	super.initCellRendering(transformercontext);
    	try{
    		Long userID = ServiceDeskUtil.getInstance().getUserId();
    		if(userID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
    			sites = DBUtilities.getInstance().getResultVector("UserSiteMapping",new Criteria(Column.getColumn("UserSiteMapping", "USERID"),userID, QueryConstants.EQUAL),"SITEID");
    			// Vector.remove(null) drops only the first null, then 0 is appended: [3, null, 7]
    			// becomes [3, 7, 0].
    			if(sites.contains(null)){
    				sites.remove(null);
    				sites.add(new Long("0"));
    			}
    		}
    	}catch(Exception e){
    		logger.log(Level.FINE, "Exception occured while fetching sites for the user--->"+e);
    	}
    	
	}
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception 
    {
    	List list = ServiceDeskUtil.getInstance().getRole();
    	boolean flag = false;
    	if(list.contains("SDAdmin") || list.contains("SDSiteAdmin")){
			flag = true;
		}
		super.renderCell(tableContext);
		// Cells that the default rendering marked NOLINK keep no link.
		if(tableContext.getRenderedAttributes().get("NOLINK") == null)
		{
            String propName = tableContext.getPropertyName();
            if(propName == null)
            {
                propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            logger.log(Level.FINE, "Prop Name to render link : {0}", propName);
            // The link passes the column's own value plus SITEID, so "HQ" with SITEID 2 gives
            // javascript:addSelectedSite('HQ',2).
            String formSiteValue = tableContext.getAssociatedPropertyValue(propName).toString();
            tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedSite('"+XSSEncoder.getInstance().encodeHTMLAttribute(formSiteValue)+"',"+tableContext.getAssociatedPropertyValue("SITEID")+")");
        }
    }
}
