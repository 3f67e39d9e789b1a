/*
 * Struts action behind the depreciation dialog: it either saves depreciation settings and answers
 * with a small XML status document, or prepares the dialog page. A save request (form save flag
 * "true", mode "save") runs addDepreciationInfo. That method builds one settings map from the
 * form, stores it for products, workstation resources or configuration items depending on the
 * isFrom parameter, and reruns the depreciation calculation for each affected resource. A get
 * request loads method names, the default currency and, from the workstation panel, the asset's
 * existing cost and acquisition date into the form. Restricted-access users are checked per asset
 * or item before anything is read or written.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddDepreciationForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddDepreciationAction  extends Action{

    private static Logger logger = Logger.getLogger(AddDepreciationAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AddDepreciationForm f = (AddDepreciationForm)form;
        String isFrom = request.getParameter("isFrom");
        String save = f.getSave();
        String mode = request.getParameter("mode");
        try{
                // Set before branching so the forwarded page sees add mode on the get path, on the
                // failure path and when neither mode matches.
                request.setAttribute("mode", "add");
                // A missing mode parameter makes either test throw NullPointerException, which the
                // outer catch logs and reports as a failure message before the normal forward.
                if (save != null && save.equals("true") && mode.equals("save"))
                {
                    // Saves are accepted only over POST, and saving from the product list view,
                    // which changes product-wide settings, also needs the SDAdmin role.
                    if (! "POST".equals(request.getMethod()) || ("productlistview".equals(isFrom) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
                    {
                        return mapping.findForward("AuthError");
                    }
		            response.setContentType("text/xml");
		            response.setCharacterEncoding("UTF-8");
		            PrintWriter out = response.getWriter();
                    // The root element is opened before the inner try so that both the success and
                    // the error output end up inside one data document, closed below.
                    out.print("<data>");
		            try
                    {
                        // Any exception thrown while saving is caught just below and reported as
                        // status 400 with the escaped message, so it never reaches the outer catch
                        // or the page forward.
                        addDepreciationInfo(form, request);
                        String newAssetPage = request.getParameter("newAssetPage");
                        // The new-asset forms take precedence over the workstation panel when
                        // choosing the closeDepreciationWindow value; other callers get only the
                        // status.
                        if (newAssetPage != null && (newAssetPage.equals("AssetDefForm") || newAssetPage.equals("AddWSForm")))
                        {
                            out.print("<closeDepreciationWindow>newAssetPage</closeDepreciationWindow>");
                        }
                        else if (isFrom != null && isFrom.equals("WSRightPanel"))
                        {
                            out.print("<closeDepreciationWindow>assetDetailsPage</closeDepreciationWindow>");
                        }
                        out.print("<status>200</status>");
                    }
                    catch (Exception ex)
                    {
                        out.print("<status>400</status>");
                        out.print("<message>"+escapeXml(ex.getMessage())+"</message>");
                    }
                    out.print("</data>");
                    out.close();
                    // Returning null tells Struts the response has already been written, so no
                    // forward is rendered after the XML.
                    return null;
                }
                else if(mode.equals("get"))
                {
                    new DepreciationUtil().setDepreciationMethodName(request);
                    request.setAttribute("currency", ServiceDeskUtil.getInstance().getDefaultCurrency());
                    if(isFrom != null && isFrom.equals("WSRightPanel"))
                    {
                        // A missing or non-numeric wsId throws NumberFormatException here, which
                        // the outer catch turns into a failure message.
                        Long resourceId = Long.parseLong(request.getParameter("wsId"));
                        boolean isUserAllowedToViewAsset = true;
                        // Only restricted-access installations check the user against the asset;
                        // otherwise every user may view it.
                        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                        {
                            isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), resourceId);
                        }
                        if(!isUserAllowedToViewAsset)
                        {
                            return mapping.findForward("AuthError");
                        }
                        // The returned form is ignored because the method fills the same form
                        // object in place.
                        getPurchaseCostAndAcqiDateInfo(resourceId,form);
                    }
                }
        }
                catch(Exception e)
                {
                    // Method names are set again so the forwarded page receives them even when the
                    // failure happened before or during the get branch.
                    new DepreciationUtil().setDepreciationMethodName(request);
		            String message = "Error while trying to add value in table.";
		            logger.log( Level.SEVERE, message, e );
		            ServiceDeskUtil.addFailureMessage(request, message, true);
                }

        return mapping.findForward("adddepreciation");
    }

    // Escapes XML special characters so the message cannot break the response markup
    private static String escapeXml(String text)
    {
        // A null message becomes the text "null" instead of failing.
        String value = String.valueOf(text);
        // "&" is replaced first so the entities added by later replacements are not escaped again.
        // For example, "a<b" gives "a&amp;lt;b" if the order is reversed, and "a&lt;b" as written.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private void addDepreciationInfo(ActionForm form, HttpServletRequest request) throws Exception
    {
        AddDepreciationForm f = (AddDepreciationForm) form;
        String isFrom = request.getParameter("isFrom");
        // One settings map is built from the form and reused for every selected id.
        TreeMap tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
        // With no ids selected nothing is stored, and execute still reports status 200.
        if(f.getDepCiId() != null)
        {
            // A missing isFrom throws NullPointerException here, which execute reports as status
            // 400.
            if(isFrom.equals("productlistview"))
            {
                Long productIds[] = f.getDepCiId();
                for(int i=0; i< productIds.length; i++)
                {
                    Boolean isSwOrConsumable = new DepreciationUtil().isSwOrConsumableType(productIds[i]);
                    // Software and consumable products are skipped, so no depreciation is saved
                    // for them.
                    if(!isSwOrConsumable)
                    {
                        new DepreciationUtil().saveProductDepreciationInfo(productIds[i],tm);
                        // After the product settings are saved, each resource row returned for
                        // that product is marked as configured and recalculated with the same map.
                        DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(productIds[i]);
                        if (resDO.containsTable("Resources"))
                        {
                            for (Iterator it = resDO.getRows("Resources");it.hasNext();)
                            {
                                Row row = (Row)it.next();
                                Long globalResourceId = (Long)row.get("RESOURCEID");
                                new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId, true);
                                new DepreciationUtil().depreciationCalculation(globalResourceId, tm);
                            }
                        }
                    }
                }
            }
            else if(isFrom.equals("WSRightPanel"))
            {
                Long resourceIds[] = f.getDepCiId();
                // The same cost and acquisition date apply to every selected resource and are
                // written before its depreciation is saved or calculated.
                String cost = request.getParameter("cost");
                String acquisitionDate = request.getParameter("acquisitionDate");
                for(int i=0; i< resourceIds.length; i++)
                {
                    boolean isUserAllowedToViewAsset = true;
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                    {
                        isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), resourceIds[i]);
                    }
                    // Under restricted access, resources the user may not view are skipped
                    // silently rather than failing the whole save.
                    if(isUserAllowedToViewAsset)
                    {
                        addPurchaseCostAndAcquiDateInfo(resourceIds[i], cost, acquisitionDate);
                        String depreciationLevel = request.getParameter("configureDepreciation");
                        // Asset level stores the form settings on the resource itself; any other
                        // value removes the resource's own ResourceDepreciation rows, and its
                        // component's settings are used instead.
                        if (depreciationLevel != null && depreciationLevel.equals("assetLevel"))
                        {
                            new DepreciationUtil().saveResourceDepreciationInfo(resourceIds[i],tm);
                            new DepreciationUtil().addConfigureDepreciationEntryInResources(resourceIds[i], true);
                            new DepreciationUtil().depreciationCalculation(resourceIds[i],tm);
                        }
                        else
                        {
                            Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"),resourceIds[i],0);
                            DataAccessUtil.getInstance().delete(criteria);
                            String isProductInfoAdded = request.getParameter("isProductInfoAdded");
                            // When the form carries product settings, they are saved for the
                            // resource's component and applied to every resource returned for that
                            // component, not just this one.
                            if (isProductInfoAdded != null && isProductInfoAdded.equals("true"))
                            {
                                Long componentId = new DepreciationUtil().getComponentId(resourceIds[i]);
                                new DepreciationUtil().saveProductDepreciationInfo(componentId, tm);
                                DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(componentId);
                                if (resDO.containsTable("Resources"))
                                {
                                    for (Iterator it = resDO.getRows("Resources");it.hasNext();)
                                    {
                                        Row row = (Row)it.next();
                                        Long globalResourceId = (Long)row.get("RESOURCEID");
                                        new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId, true);
                                        new DepreciationUtil().depreciationCalculation(globalResourceId, tm);
                                    }
                                }
                            }
                            else
                            {
                                Criteria c = new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"),resourceIds[i],0);
                                DataAccessUtil.getInstance().delete(c);
                                // Otherwise the component's stored settings are loaded and used to
                                // recalculate only this resource.
                                Long componentId = new DepreciationUtil().getComponentId(resourceIds[i]);
                                TreeMap tMap = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(componentId);
                                new DepreciationUtil().addConfigureDepreciationEntryInResources(resourceIds[i], true);
                                new DepreciationUtil().depreciationCalculation(resourceIds[i], tMap);
                            }
                        }
                    }
                }
            }
            else
            {
                // From any other page the ids are configuration item ids, checked with the CMDB
                // permission rule and mapped to resource ids before saving.
                Long [] ciId = f.getDepCiId();
                for(int i=0; i< ciId.length; i++)
                {
                    boolean isUserAllowedToViewAsset = true;
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                    {
                        isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciId[i].longValue()));
                    }
                    if(isUserAllowedToViewAsset)
                    {
                        Long resId = CMDBUtil.getInstance().getResourceID(ciId[i]);
                        // The item's resource has the form settings stored, is marked as
                        // configured and is recalculated, in that order.
                        new DepreciationUtil().saveResourceDepreciationInfo(resId,tm);
                        new DepreciationUtil().addConfigureDepreciationEntryInResources(resId, true);
                        new DepreciationUtil().depreciationCalculation(resId,tm);
                    }
                }
            }
        }
    }

    /**
     * A null resource id does nothing. A null or empty cost leaves the cost untouched, and a
     * non-numeric cost throws NumberFormatException, which execute reports as status 400.
     */
    private void addPurchaseCostAndAcquiDateInfo(Long resourceId, String cost, String acquisitionDate) throws Exception
    {
        if (resourceId != null)
        {
            DataObject purchaseDO =  new DepreciationUtil().getResourcePurchaseCost(resourceId);
            // assetDO starts empty and is filled and saved only when a new cost row has to be
            // created.
            DataObject assetDO =  DataAccessUtil.getInstance().constructDataObject();
            if (cost != null && !cost.equals(""))
            {
                // An existing cost row is updated in place, and asset costs are recalculated only
                // when the value changed; an old cost of null counts as changed.
                if(purchaseDO.containsTable("ResourceCost"))
                {
                    Row pRow = purchaseDO.getFirstRow("ResourceCost");
                    Long costFactorId = (Long)pRow.get("RESOURCECOSTFACTORID");
                    Double oldCost = (Double)pRow.get("COST");
                    UpdateQuery uquery = new UpdateQueryImpl("ResourceCost");
                    Criteria criteria = new Criteria(Column.getColumn("ResourceCost","RESOURCEID"),resourceId,0);
                    criteria = criteria.and(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"), 1 , 0);
                    uquery.setCriteria(criteria);
                    uquery.setUpdateColumn("COST", new Double(cost));
                    ResourcesUtil.getInstance().update(uquery);
                    if(!new Double(cost).equals(oldCost))
                    {
                        AssetCostUtil.getInstance().updateAssetCosts(resourceId, true);
                    }
                }
                else
                {
                    // Without a cost row, a new one is added under the cost factor named "Purchase
                    // Cost" and stamped with the current time, and asset costs are always
                    // recalculated.
                    Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                    Row resourceCostRow = new Row("ResourceCost");
                    resourceCostRow.set("RESOURCEID",resourceId);
                    resourceCostRow.set("RESOURCECOSTFACTORID",costFactorId);
                    resourceCostRow.set("COST",new Double(cost));
                    resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                    assetDO.addRow(resourceCostRow);
                    DataAccessUtil.getInstance().add(assetDO);
                    AssetCostUtil.getInstance().updateAssetCosts(resourceId, true);
                }
            }
            // Blank input and the literal text "null" leave the acquisition date unchanged; other
            // input is parsed with the yyyy-MM-dd pattern and stored as a long.
            if(acquisitionDate != null && !acquisitionDate.trim().equals("") && !acquisitionDate.trim().equals("null"))
            {
                UpdateQuery uquery = new UpdateQueryImpl("Resources");
                Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceId,0);
                uquery.setCriteria(criteria);
                uquery.setUpdateColumn("ACQUISITIONDATE", new Long(DateTime.dateInLong(acquisitionDate, "yyyy-MM-dd")));
                ResourcesUtil.getInstance().update(uquery);
            }
        }
    }

    /**
     * Fills the form's acquisition date and cost from the stored resource, leaving either field
     * unset when the stored value is missing or zero, and returns the same form.
     */
    private ActionForm getPurchaseCostAndAcqiDateInfo(Long resourceId, ActionForm form) throws Exception
    {
        AddDepreciationForm f = (AddDepreciationForm) form;
        DataObject resourcePurchaseDO = new DepreciationUtil().getResourcePurchaseCost(resourceId);
        DataObject resourceAcquiDO = AssetUtil.getInstance().getResourceDetails(resourceId);
        if(!resourceAcquiDO.isEmpty() && resourceAcquiDO.containsTable("Resources"))
        {
            Row acquiDateRow = resourceAcquiDO.getFirstRow("Resources");
            Long acqDateLong = (Long) acquiDateRow.get("ACQUISITIONDATE");
            if(acqDateLong != null && acqDateLong != 0)
            {
                // Dates are shown as yyyy-MM-dd, the same pattern addPurchaseCostAndAcquiDateInfo
                // parses when saving.
                f.setAcquisitionDate(DateTime.longdateToString(acqDateLong, "yyyy-MM-dd"));
            }
        }
        if(!resourcePurchaseDO.isEmpty() && resourcePurchaseDO.containsTable("ResourceCost"))
        {
            Row costRow = resourcePurchaseDO.getFirstRow("ResourceCost");
            Double Cost = (Double) costRow.get("COST");
            if(Cost != null && Cost != 0)
            {
                String cost = Cost.toString();
                f.setCost(new POUtil().format( new Double(cost), 2, 2 ));
            }
        }
        return f;
    }
}
