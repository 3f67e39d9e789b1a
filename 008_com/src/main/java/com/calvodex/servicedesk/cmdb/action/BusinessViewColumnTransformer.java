/*
 * Renders cells of the business view list. It lets the default transformer fill each cell first,
 * then replaces the VALUE attribute for the name, edit, visibility and ticket-count columns. The
 * name column becomes a link to the relationship map, with long names shortened and the full name
 * and description shown in a tooltip. The edit column shows an active edit icon only to the view's
 * creator or an SDAdmin. Each nonzero count becomes a link that opens the more-info dialog for
 * that view and base CI.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BusinessViewColumnTransformer extends SDDefaultTransformer
{
    private static Logger logger = Logger.getLogger(BusinessViewColumnTransformer.class.getName());
    /**
     * Created once from the request of the first cell rendered, then reused for later cells of
     * this transformer.
     */
    SDResourceBundle bnd = null;
    
     public BusinessViewColumnTransformer(){}
     
     public void renderCell(TransformerContext tableContext) throws Exception
     {
   		 if (bnd == null) {
   			 bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
   		 }
   		
 		// When the context has no property name, the column alias from the column configuration
 		// identifies the column.
 		String propName = tableContext.getPropertyName();
 		logger.log(Level.FINE, "Rendering cell : {0}", propName);
 		if (propName == null) {
 			propName = (String) tableContext.getColumnConfiguration()
 					.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
 		}
         // The default rendering runs first, so each branch below overwrites the VALUE it
         // produced.
         super.renderCell(tableContext);
   		 		
 		if (propName.equals("viewName")){
 			// The "Edit" column's associated value holds the view id, and each branch reads the id
 			// from it.
 			Long viewId = (Long)tableContext.getAssociatedPropertyValue("Edit");
 			Long ciId = (Long)tableContext.getAssociatedPropertyValue("baseCIID");
     		String viewName =(String)tableContext.getAssociatedPropertyValue("viewName");	
     		String description =(String)tableContext.getAssociatedPropertyValue("description");
     		// An empty description is shown as "-".
     		if(description == null || "".equals(description)) {
     			description = "-";
     		}
     		String tooltip = "";
     		// Names over 25 characters are cut to 25 plus "...", and the tooltip then shows the
     		// full name and description. A description of only spaces passes the "-" replacement
     		// above, fails the trim check, and leaves the tooltip empty.
     		if(viewName.length() > 25){
     			if(!description.trim().equals(""))
     				tooltip = "<b> "+bnd.getString("sdp.common.name")+"</b>"+" : "+ XSSEncoder.getInstance().encodeHTMLAttribute(viewName) +" <br/><b> "+bnd.getString("common.description")+"</b>"+" : "+XSSEncoder.getInstance().encodeHTMLAttribute(description);
     			viewName = viewName.substring(0,25) + "...";
     		}
     		else 
     			tooltip = "<b> "+bnd.getString("common.description")+"</b>"+" : "+XSSEncoder.getInstance().encodeHTMLAttribute(description);
     		
     		// The tooltip and the shortened name are both attribute-encoded before insertion, and
     		// the link opens the relationship map for this view and base CI in a new tab.
     		tableContext.getRenderedAttributes().put("VALUE", "<a href='RelationshipMapD3.do?operation=showRelD3&viewId="+viewId+"&ciId="+ciId+"' target=_blank rel='uitooltip' title='"+ XSSEncoder.getInstance().encodeHTMLAttribute(tooltip) +"'>"+XSSEncoder.getInstance().encodeHTMLAttribute(viewName)+"</a>");
    		
 		} 
 		else if (propName.equals("Edit")){
 			Long userId = (Long)tableContext.getAssociatedPropertyValue("createdUser");
 			// The edit icon is disabled unless the current user created the view or holds the
 			// SDAdmin role.
 			if(!ServiceDeskUtil.getInstance().getUserId().equals(userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
 				tableContext.getRenderedAttributes().put("VALUE", "<span rel='uitooltip' class='sdp-glyph sdp-glyph-edit2 btn btn-xs text-muted' disabled='disabled' title='Edit' disabled></span>");
 			}
 		    else {
 				Long viewId = (Long)tableContext.getAssociatedPropertyValue("Edit");
 				// The active icon opens the edit page for this view id in a modal dialog.
 				tableContext.getRenderedAttributes().put("VALUE", "<span rel='uitooltip' class='sdp-glyph sdp-glyph-edit2 btn btn-xs text-muted' title='Edit' onclick=\"javascript:showURLInDialog('/BusinessView.do?operation=edit&viewId="+viewId+"', 'title=Edit view, modal=yes,closeOnEscKey=no,width=560,position=absmiddle');\"></span>");
 			}
 		}
 		else if(propName.equals("visibility")){
 			String visibility =(String)tableContext.getAssociatedPropertyValue("visibility");
 			// A public view is labelled public or public-not-editable according to isEditable; any
 			// other visibility value gets the private label.
 			if(visibility.equals("public")){
 				Boolean isEditable = (Boolean) tableContext.getAssociatedPropertyValue("isEditable");
 				visibility = isEditable ? bnd.getString("sdp.dashboard.common.public") : bnd.getString("ae.cmdb.businessview.publicnoteditable"); 
 				tableContext.getRenderedAttributes().put("VALUE", visibility);
 			}
 			else{
 				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.dashboard.common.private"));
 			}
 		}
 		else if(propName.equals("incident")){
 			Long viewId = (Long)tableContext.getAssociatedPropertyValue("Edit");
     		String viewName =(String)tableContext.getAssociatedPropertyValue("viewName");
 			Long ciId = (Long)tableContext.getAssociatedPropertyValue("baseCIID");
 			// This more-info URL carries the view and base CI ids; the dialog title is the
 			// attribute-encoded view name.
 			String url = "/BusinessView.do?operation=showMoreInfo&viewId="+viewId+"&ciId="+ciId;
 			
 			Long incidentCount = (Long)tableContext.getAssociatedPropertyValue("incident");
 			// A count above zero becomes a link that opens the dialog, while zero is shown as "-".
 			if(incidentCount > 0){
 				tableContext.getRenderedAttributes().put("VALUE","<span rel='uitooltip' title='"+bnd.getString("ae.cmdb.relationshipmap.moreinfo")+"' onclick=\"javascript:showURLInDialog('"+ url +"', 'title="+ XSSEncoder.getInstance().encodeHTMLAttribute(viewName) +",modal=yes,position=absmiddle,width=900,heigth=500')\"><a href='javascript:void(0);'>"+incidentCount+"</a></span>");
 			}
 			else{
 				tableContext.getRenderedAttributes().put("VALUE","-");
 			}
 		}
 		else if(propName.equals("problem")){
 			Long viewId = (Long)tableContext.getAssociatedPropertyValue("Edit");
 			Long ciId = (Long)tableContext.getAssociatedPropertyValue("baseCIID");
     		String viewName =(String)tableContext.getAssociatedPropertyValue("viewName");		
 			String url = "/BusinessView.do?operation=showMoreInfo&viewId="+viewId+"&ciId="+ciId;
 			// Same rendering as the incident column, driven by the problem count.
 			Long problemCount = (Long)tableContext.getAssociatedPropertyValue("problem");
 			if(problemCount > 0){
 				tableContext.getRenderedAttributes().put("VALUE","<span rel='uitooltip' title='"+bnd.getString("ae.cmdb.relationshipmap.moreinfo")+"' onclick=\"javascript:showURLInDialog('"+ url +"', 'title="+ XSSEncoder.getInstance().encodeHTMLAttribute(viewName) +",modal=yes,position=absmiddle,width=900,heigth=500')\"><a href='javascript:void(0);'>"+problemCount+"</a></span>");
 			}
 			else{
 				tableContext.getRenderedAttributes().put("VALUE","-");
 			}
 		}
 		else if (propName.equals("change")){
 			Long viewId = (Long)tableContext.getAssociatedPropertyValue("Edit");
 			Long ciId = (Long)tableContext.getAssociatedPropertyValue("baseCIID");
     		String viewName =(String)tableContext.getAssociatedPropertyValue("viewName");
 			String url = "/BusinessView.do?operation=showMoreInfo&viewId="+viewId+"&ciId="+ciId;
 			// Same rendering as the incident column, driven by the change count.
 			Long changeCount = (Long)tableContext.getAssociatedPropertyValue("change");
 			if(changeCount > 0){
 				tableContext.getRenderedAttributes().put("VALUE","<span rel='uitooltip' title='"+bnd.getString("ae.cmdb.relationshipmap.moreinfo")+"' onclick=\"javascript:showURLInDialog('"+ url +"', 'title="+ XSSEncoder.getInstance().encodeHTMLAttribute(viewName) +",modal=yes,position=absmiddle,width=900,heigth=500')\"><a href='javascript:void(0);'>"+changeCount+"</a></span>");
 			}
 			else{
 				tableContext.getRenderedAttributes().put("VALUE","-");
 			}
 		}
 		else if (propName.equals("emergencyChange")){
 			Long viewId = (Long)tableContext.getAssociatedPropertyValue("Edit");
 			Long ciId = (Long)tableContext.getAssociatedPropertyValue("baseCIID");
     		String viewName =(String)tableContext.getAssociatedPropertyValue("viewName");
 			String url = "/BusinessView.do?operation=showMoreInfo&viewId="+viewId+"&ciId="+ciId;
 			// Same rendering as the incident column, driven by the emergency change count.
 			Long emergencyChangeCount = (Long)tableContext.getAssociatedPropertyValue("emergencyChange");
 			if(emergencyChangeCount > 0){
 				tableContext.getRenderedAttributes().put("VALUE","<span rel='uitooltip' title='"+bnd.getString("ae.cmdb.relationshipmap.moreinfo")+"' onclick=\"javascript:showURLInDialog('"+ url +"', 'title="+ XSSEncoder.getInstance().encodeHTMLAttribute(viewName) +",modal=yes,position=absmiddle,width=900,heigth=500')\"><a href='javascript:void(0);'>"+emergencyChangeCount+"</a></span>");
 			}
 			else{
 				tableContext.getRenderedAttributes().put("VALUE","-");
 			}
 		} 
	
     }
}
