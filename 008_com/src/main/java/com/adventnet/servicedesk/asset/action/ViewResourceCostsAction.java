/*
 * Serves the cost tab of an inventory resource. It reads the resource id, checks restricted access
 * and classifies the resource, then acts on the mode parameter to delete, load for editing, update
 * or add a ResourceCost row before it renders the cost list. The delete, update and add paths
 * recompute the asset's cost totals through AssetCostUtil and may rerun depreciation; delete and
 * add also write a CI history entry. The modes are tested one after another, so delete falls
 * through to the list view, while the form and save paths return their own forwards. Both private
 * helpers serve these paths: one builds the id-and-resource criteria for row lookups, the other
 * builds the cost factor choices for the add/edit form.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ViewResourceCostsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewResourceCostsAction extends Action
{
	private static Logger logger=Logger.getLogger(ViewResourceCostsAction.class.getName());
	
	/**
	 * Runs the mode dispatch inside one try block. Any exception there, including a bad id,
	 * becomes a localized failure message, and the method still ends at the wsCostDetails forward.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		 // The tab label defaults to the inventory header and is replaced by the CMDB label when
		 // the user's tab map value is "CMDB".
		 request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
	        if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
	            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
	        }
		logger.log(java.util.logging.Level.INFO, "Form passed is : {0} ",form);
		ViewResourceCostsForm userForm=(ViewResourceCostsForm)form;

		// The request parameter takes priority. The form's stored id is the fallback, and the
		// chosen id is copied back to the form and the request so later submissions and the page
		// keep it.
		String wsIdStr = (String)request.getParameter("wsId");
		System.out.println("wsIdStr "+wsIdStr);
		if(wsIdStr == null)
		{
			wsIdStr = userForm.getWsId();
		}
		if(wsIdStr!=null)
		{
			userForm.setWsId(wsIdStr);
			request.setAttribute("wsId",wsIdStr);
		}
		  try{
		  // A null or non-numeric id throws here and is handled by the catch at the end of the
		  // try.
		  Long wsId=new Long(wsIdStr);
          // The configuration item id is needed only for the history entries written on delete and
          // add.
          Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsId);

          // Under restricted access, a user who is not allowed to view the asset gets
          // show_resource_cost with technicianAllowed=false before any mode is handled.
          if(ServiceDeskUtil.getInstance().isRestrictedAccess())
          {
            boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
            System.out.println("isUserAllowedToViewAsset "+isUserAllowedToViewAsset) ;
            if(!isUserAllowedToViewAsset)
            {
              request.setAttribute("technicianAllowed", "false");
		  return mapping.findForward("show_resource_cost");
            }
          }

          // The workstation check comes first, and the asset check runs only when it fails. A
          // resource that is neither is treated as a component, so exactly one of the three flags
          // is true.
          boolean isWorkstation=false;
	        boolean isAsset=false;
	        boolean isComponent=false;
				
		isWorkstation=AssetUtil.getInstance().isWorkstation(wsId);
	        if(!isWorkstation)
                {
		  isAsset=AssetUtil.getInstance().isAsset(wsId);
	          if(!isAsset)
	          {
	          	isComponent=true;
	          }
	        }

		request.setAttribute("isWorkstation",new Boolean(isWorkstation));
		request.setAttribute("isAsset",new Boolean(isAsset));
		request.setAttribute("isComponent",new Boolean(isComponent));

		String mode = (String)request.getParameter("mode");
		System.out.println("modeeeeeeeeeeeeee "+mode);
		if("delete".equals(mode))
		{
			String resourceCostId = request.getParameter("resourceCostId");
		        // The criteria pair the cost id with this resource's id, so a cost id that belongs
		        // to another resource matches no row.
		        Criteria c=getResourceCostCriteria(resourceCostId,wsId);
			DataObject resourceCostDO =  DataAccessUtil.getInstance().get("ResourceCost",c);
			// History and delete run only when the row exists. The totals and the depreciation
			// check below run either way.
			if(resourceCostDO.containsTable("ResourceCost"))
			{
                        ArrayList array = new ArrayList();
                        array.add(Long.valueOf(resourceCostId));
                        // The history entry is written before the delete, passing the removed cost
                        // id in a one-element list.
                        CMDBUtil.getInstance().handleAddDeleteCIhistory(null,null,ciId,"ResourceCost",3,null,array,null);

			ResourcesUtil.getInstance().delete(c);
			}
                        AssetCostUtil.getInstance().updateAssetCosts(wsId,true);

			//depreciation calculation
			Boolean isDepreciationConfigured = new DepreciationUtil().getResourceTableInfo(wsId);
			// After a delete, depreciation is recalculated whenever it is configured, whatever
			// cost factor the removed row had.
			if(isDepreciationConfigured) 
			{
				new DepreciationUtil().depreciationCalculation(wsId);
			}

		}

		// A non-null cost on the form marks a submitted form. Without it, the update and add modes
		// only show the form.
		String cost = userForm.getCost();

		if("update".equals(mode))
		{
			// Without a submitted cost, update prefills the form from the stored row and keeps
			// mode "update" so the next submit saves.
			if(cost==null)
			{
				String resourceCostId = request.getParameter("resourceCostId");
				Criteria c=getResourceCostCriteria(resourceCostId,wsId);
		               	DataObject resourceCostDO =  DataAccessUtil.getInstance().get("ResourceCost",c);
				if(resourceCostDO.containsTable("ResourceCost"))
				{
					Row resourceCostRow = resourceCostDO.getFirstRow("ResourceCost");
					Long resourceCostFactorId = (Long)resourceCostRow.get("RESOURCECOSTFACTORID");
					Double assetCost = (Double)resourceCostRow.get("COST");
					String description = (String)resourceCostRow.get("DESCRIPTION");
					Long date=(Long)resourceCostRow.get("DATE");
					
					userForm.setResourceCostId(resourceCostId);
					userForm.setCostFactor(resourceCostFactorId.toString());
					if(description!=null && !description.equals(""))
					{
						userForm.setDescription(description);
					}
                                        // The stored double is formatted for display, and the
                                        // stored long date is rendered as yyyy-MM-dd. The update
                                        // path parses it back with the same pattern.
                                        userForm.setCost(AssetUtil.getInstance().getNumberInDecimalFormat(assetCost));
					userForm.setDate(DateTime.longdateToString(date,"yyyy-MM-dd"));
					userForm.setMode(mode);

					request.setAttribute("resourceCostFactorId",resourceCostFactorId);
				
				}
				
				setCostFactor(request);
				return mapping.findForward("addCost");

			}
			else
			{
				//updation operation

				String resourceCostId = request.getParameter("resourceCostId");
				// If no row matches, nothing is saved and the request goes on to the checks below,
				// which lead to the list view.
				Criteria c=getResourceCostCriteria(resourceCostId,wsId);
		               	DataObject resourceCostDO =  DataAccessUtil.getInstance().get("ResourceCost",c);
				if(resourceCostDO.containsTable("ResourceCost"))
				{
					Row costFactorRow = resourceCostDO.getFirstRow("ResourceCost");

					String costFactor = userForm.getCostFactor();
					String description = userForm.getDescription();
					String date = userForm.getDate();
					
					// Non-numeric cost factor or cost strings throw here and end in the catch
					// block.
					Long costFactorId = new Long(costFactor);
					Double costD = new Double(cost);
				
					costFactorRow.set("RESOURCECOSTFACTORID",costFactorId);
					costFactorRow.set("COST",costD);
					costFactorRow.set("DESCRIPTION",description);
					costFactorRow.set("DATE",new Long(DateTime.dateInLong(date,"yyyy-MM-dd")));

					resourceCostDO.updateRow(costFactorRow);
					ResourcesUtil.getInstance().update(resourceCostDO);
                                        AssetCostUtil.getInstance().updateAssetCosts(wsId,true);
                                        String costFactorName = CommonAssetUtil.getInstance().getCostFactor(costFactorId);

					//depreciation calculation
                                        Boolean isDepreciationConfigured = new DepreciationUtil().getResourceTableInfo(wsId);
                                        // Depreciation is rerun only when the factor's trimmed
                                        // name is "Purchase Cost" and depreciation is configured.
                                        // Other factors change only the cost totals.
                                        if(costFactorName.trim().equals("Purchase Cost") && isDepreciationConfigured)
                                        {
                                                new DepreciationUtil().depreciationCalculation(wsId);
                                        }

					return mapping.findForward("reloadParent");
				}
			}
		
		}
		
		// Shows an empty add form, with mode "add" so that submitting it reaches the add branch
		// below.
		if("addpage".equals(mode))
		{
			setCostFactor(request);
			userForm.setMode("add");
			return mapping.findForward("addCost");
		}
		// Prefills the form the same way as update without a cost, but always sets the mode to
		// "update".
		if("editpage".equals(mode))
		{
			String resourceCostId = request.getParameter("resourceCostId");
			Criteria c=getResourceCostCriteria(resourceCostId,wsId);
	               	DataObject resourceCostDO =  DataAccessUtil.getInstance().get("ResourceCost",c);
			if(resourceCostDO.containsTable("ResourceCost"))
			{
				Row resourceCostRow = resourceCostDO.getFirstRow("ResourceCost");
				Long resourceCostFactorId = (Long)resourceCostRow.get("RESOURCECOSTFACTORID");
				Double assetCost = (Double)resourceCostRow.get("COST");
				String description = (String)resourceCostRow.get("DESCRIPTION");
				Long date=(Long)resourceCostRow.get("DATE");
				
				userForm.setResourceCostId(resourceCostId);
				userForm.setCostFactor(resourceCostFactorId.toString());
				if(description!=null && !description.equals(""))
				{
					userForm.setDescription(description);
				}
                                userForm.setCost(AssetUtil.getInstance().getNumberInDecimalFormat(assetCost));
				userForm.setDate(DateTime.longdateToString(date,"yyyy-MM-dd"));
				userForm.setMode("update");

				request.setAttribute("resourceCostFactorId",resourceCostFactorId);
			
			}
			
			setCostFactor(request);
			return mapping.findForward("addCost");
		}
		
		// Adding is refused for disposed or expired resources. An "add" request for one of them
		// falls through to the list view.
		Boolean isDisposedORExpired = AssetUtil.getInstance().isDisposedORExpired(wsId);
		if(!isDisposedORExpired &&  "add".equals(mode))
		{
			if(cost!=null)
			{
				//addition operation

                                String costFactor = userForm.getCostFactor();
                                String description = userForm.getDescription();
                                String date = userForm.getDate();
                                
                                Long costFactorId = new Long(costFactor);
                                Double costD = new Double(cost);

				// The new row is tied to this resource through RESOURCEID. The date string is
				// parsed with the same yyyy-MM-dd pattern used for display.
				Row costFactorRow = new Row("ResourceCost");
				costFactorRow.set("RESOURCEID",wsId);
				costFactorRow.set("RESOURCECOSTFACTORID",costFactorId);
				costFactorRow.set("COST",costD);
				costFactorRow.set("DESCRIPTION",description);
				costFactorRow.set("DATE",new Long(DateTime.dateInLong(date,"yyyy-MM-dd")));

                                //history table entry for adding costs for a ci.
                                CMDBUtil.getInstance().handleAddDeleteCIhistory(costFactorRow,null,ciId,"ResourceCost",1,null,null,null);

				// The history entry is recorded from the unsaved row before the add is persisted.
				DataObject costDO = ResourcesUtil.getInstance().constructDataObject();
				costDO.addRow(costFactorRow);
				ResourcesUtil.getInstance().add(costDO);
                                AssetCostUtil.getInstance().updateAssetCosts(wsId,true);
                                String costFactorName = CommonAssetUtil.getInstance().getCostFactor(costFactorId);

				//depreciation calculation
				Boolean isDepreciationConfigured = new DepreciationUtil().getResourceTableInfo(wsId);
				// This uses the same Purchase Cost and depreciation rule as the update path.
				if(costFactorName.trim().equals("Purchase Cost") && isDepreciationConfigured)
				{
					new DepreciationUtil().depreciationCalculation(wsId);
				}

				return mapping.findForward("reloadParent");

			}
			else
			{
				// Add mode without a submitted cost redisplays the form with the cost factor
				// choices.
				setCostFactor(request);
				userForm.setMode(mode);
		
				return mapping.findForward("addCost");
			}
		}
			
		//workstation....................................................
		if(wsIdStr !=null)
		{
		  // The list view gets three request attributes: the resource's own cost rows, its
		  // component costs, and the cost totals keyed by name.
		  DataObject dObject=AssetUtil.getInstance().getResourceCosts(wsId);
		  logger.log(Level.INFO, "Resource Costs : {0}", dObject);
		  request.setAttribute("Resource_costs",dObject);
		  DataObject compDO = AssetUtil.getInstance().getResourceComponentCosts(wsId);
		  System.out.println("compDooooooooooooo "+compDO);
		  request.setAttribute("Component_Costs",compDO);
		  HashMap<String,Double> costs = AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId);	
		  request.setAttribute("Resource_costs_hashmap",costs);
		}
		AssetUtil.getInstance().setWSDetails(wsId, request);
		request.setAttribute("pageName","Cost");
                request.setAttribute("viewType","costs");
		
		}catch(Exception e){
		// The id comes from the request, so it is HTML-encoded before it is added to the failure
		// message.
		String message =(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.auditHistroy.exceptionMsg"))+XSSEncoder.getInstance().encodeHTML(wsIdStr);
			logger.log(Level.SEVERE,message,e);
		ServiceDeskUtil.addFailureMessage(request,message, true);

		}	

	// Runs after the try even when it failed. It flags a details-only reload and passes an
	// HTML-encoded operation_success to the page.
	String refreshResource = (String)request.getParameter("reloadWsDetails");
		if(refreshResource !=null)
		{
	          if((String)request.getParameter("loadDetailsPageAlone")!=null)
		  {
	        	request.setAttribute("loadDetailsAlone","true");
	          }
	          String operation_success = request.getParameter("operation_success");
		  if(operation_success != null) {
		    request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));
			}
        	}
			
		return mapping.findForward("wsCostDetails");
	}

	/**
	 * Both conditions are ANDed. The cost id is parsed with new Long, so a missing or non-numeric
	 * id throws in the caller's try.
	 */
	private Criteria getResourceCostCriteria(String resourceCostId, Long wsId)
	{
		Criteria c=new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTID"),new Long(resourceCostId),0);
		return c.and(new Criteria(Column.getColumn("ResourceCost","RESOURCEID"),wsId,0));
	}

	/**
	 * The list begins with a localized "select cost factor" placeholder whose id is "0". One entry
	 * follows for each ResourceCostFactor row, in iteration order, with its description as the
	 * name and its id as a string.
	 */
	private void setCostFactor(HttpServletRequest request) throws Exception
	{
	    	ArrayList al = new ArrayList();
	   	CommonListForm f = new CommonListForm();

	    	f.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.detailAsset.selectcostfactor"));
	    	f.setId("0");
	    	al.add(f);
	    	DataObject costFactorDO = DataAccessUtil.getInstance().get("ResourceCostFactor",(Criteria)null);
		Iterator rows=costFactorDO.getRows("ResourceCostFactor");
		while(rows.hasNext())
		{
	    		Row row = (Row)rows.next();
	    		String costFactor = (String)row.get("COSTFACTORDESC");
	    		Long costFactorId = (Long)row.get("RESOURCECOSTFACTORID");
	    		f = new CommonListForm();
	    		f.setName(costFactor);
	    		f.setId(costFactorId+"");
	    		al.add(f);
		}

		System.out.println("CostFactors "+al);
		request.setAttribute("costFactors",al);
  }
	
}
