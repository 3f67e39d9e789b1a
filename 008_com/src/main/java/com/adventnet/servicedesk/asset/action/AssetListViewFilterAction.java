/*
 * Prepares the request attributes and form values the asset list page needs, then forwards to
 * "assetListView" once the user passes the "ViewInventoryWS" role check. execute resolves the
 * type, type ID and source of the request from parameters, attributes and the form. It then takes
 * one of three branches: ordinary filtering, arrival from a purchase order, or another forwarded
 * source. addAssetTypes and addComponentTypes fill the "AssetType" and "ComponentType" lists the
 * page shows, and the ordinary branch checks the chosen state against the first of these. The
 * selected state is kept per account as the ASSET_STATEFILTER user preference.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetListViewFilterForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AssetListViewFilterAction extends Action {

    private Logger logger = Logger.getLogger(AssetListViewFilterAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Checked before any attribute is set, so an unauthorised request reaches the error
        // forward with none of this page's data.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
            return mapping.findForward("AuthError");
        }

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));

        AssetListViewFilterForm f = (AssetListViewFilterForm) form;
        request.setAttribute("searchModule", "Asset");
        // Each input is looked up as a request parameter, then as a request attribute set by a
        // forwarding action, then in the form, in that order of precedence.
        String type = request.getParameter("Type");
        if (type == null) {
            type = (String) request.getAttribute("Type");
        }

        if (type == null) {
            type = f.getType();
        }
        String typeID = request.getParameter("TypeID");
        if (typeID == null) {
            typeID = (String) request.getAttribute("TypeID");
        }
        // A type ID overrides any type name by resolving to its component type name, so TypeID
        // "12" replaces Type with the name stored for ID 12. A non-numeric ID throws here, outside
        // the try block below.
        if (typeID != null) {
            type = AssetUtil.getInstance().getComponentTypeByName(new Long(typeID));
        }

        // The form's type ID is consulted only after the override, so an ID known only to the form
        // never changes type.
        if (typeID == null) {
            typeID = f.getTypeID();
        }
        // The left panel gets the type before a forwarded request replaces it with "Resources"
        // below.
        request.setAttribute("leftPanelView", type);
        String isFirst = request.getParameter("isFirst");
        if (isFirst == null) {
            isFirst = (String) request.getAttribute("isFirst");
        }
        request.setAttribute("isFirst", isFirst);
        String forwardedFrom = (String) request.getAttribute("forwardedFrom");
        if (forwardedFrom == null) {
            forwardedFrom = request.getParameter("forwardedFrom");
        }
        // A poID parameter alone is enough to treat the request as coming from a purchase order.
        if (forwardedFrom == null) {
            String poId = request.getParameter("poID");
            if (poId != null) {
                forwardedFrom = "PO";
            }
        }

        try {
            if (type != null) {
                // isAsset runs a database query on each call and sees the type before any
                // forwarded-request override.
                if (isAsset(type) == true) {
                    request.setAttribute("isAsset", "true"); //No I18N
                }

            }
            // Forwarded requests list every resource, whatever type arrived.
            if (forwardedFrom != null) {
                type = "Resources";
            }

            if (type != null) {
                request.setAttribute("Type", type); //No I18N
            }
            if (typeID != null) {
                request.setAttribute("TypeID", typeID); //No I18N
            }
            String ciTypeId = request.getParameter("ciTypeId");
            if (ciTypeId == null) {
                ciTypeId = f.getCiTypeId();
            }
            // Copying the value into both the form and the request lets the page read it either
            // way.
            if (ciTypeId != null) {
                f.setCiTypeId(ciTypeId);
                request.setAttribute("ciTypeId", ciTypeId);
            }
            
            String viewName = request.getParameter("viewName");
            if (viewName == null) {
                viewName = f.getViewName();
            }
            // Without a view name from the request or the form, "AssetView" is used.
            if (viewName != null) {
                f.setViewName(viewName);
                request.setAttribute("viewName", viewName);
            }
            else {
                f.setViewName("AssetView");
                request.setAttribute("viewName", "AssetView");
            }
            logger.log(Level.FINE, "IS_FIRST ------- {0}", request.getAttribute("IS_FIRST"));
            logger.log(Level.FINE, "FROM_INDEX ------- {0}", request.getAttribute("FROM_INDEX"));
            logger.log(Level.FINE, "TO_INDEX ------- {0}", request.getAttribute("TO_INDEX"));

            if (forwardedFrom == null) {
                String assetType = request.getParameter("assetType");
                if (assetType == null) {
                    assetType = request.getParameter("AssetType");
                }
                Long accountID = ServiceDeskUtil.getInstance().getAccountId();
                // The "LeaseExpired" shortcut becomes a context search on ResourceLease.ENDTIME
                // with operator "7" and the current time in milliseconds. It also selects state
                // "3", the leased-assets entry built by addAssetTypes.
                if (assetType != null && assetType.equals("LeaseExpired")) {
                    request.setAttribute("contextSearch", "true");
                    request.setAttribute("FilterColumn", "ResourceLease.ENDTIME");
                    request.setAttribute("FilterOperator", "7");
                    request.setAttribute("FilterValue", System.currentTimeMillis() + "");
                    assetType = "3";
                }
                // The form's state is used only when neither parameter spelling was sent.
                if (assetType == null) {
                    assetType = f.getAssetType();
                }
                String drillDown = request.getParameter("drillDown");
                // Any drillDown value forces the "All" state "0", even after the LeaseExpired
                // mapping.
                if (drillDown != null) {
                    assetType = "0";
                }

                String componentType = request.getParameter("componentId");
                if (componentType == null) {
                    componentType = f.getComponentType();
                }
                if (componentType != null) {
                    request.setAttribute("SelectedComponentType", componentType);
                }
                Long componentId = null;
                // An empty or "0" component means all components, so only a specific ID is stored
                // back into the form.
                if (componentType != null && !componentType.equals("") && !componentType.equals("0")) {
                    componentId = new Long(componentType);
                    f.setComponentType(componentType);
                }
                String assetTypeNo = null;
                // The saved preference is the last fallback and needs a known account. With no
                // account and no other source, the state stays null and the whole state block
                // below is skipped.
                if (assetType == null) {
                    if (accountID != null) {
                        assetType = ServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "ASSET_STATEFILTER");
                    }
                }

                // Numeric states "0" to "8" are kept, and the labels "In Store", "In Use", "In
                // Repair", "Expired" and "Disposed" become IDs "4" to "8". Any other value, such
                // as a custom state's display name or a depreciation key, is kept unchanged. For
                // "0" the first if matches and the else chain then also sets "0", so the result is
                // the same.
                if (assetType != null) {
                    if (assetType.equals("0")) {
                        f.setAssetType("0");
                        assetTypeNo = "0";
                    }
                    if (assetType.equals("1")) {
                        f.setAssetType("1");
                        assetTypeNo = "1";
                    } else if (assetType.equals("2")) {
                        f.setAssetType("2");
                        assetTypeNo = "2";
                    } else if (assetType.equals("3")) {
                        f.setAssetType("3");
                        assetTypeNo = "3";
                    } else if (assetType.equals("4") || assetType.equals("In Store")) {
                        f.setAssetType("4");
                        assetTypeNo = "4";
                    } else if (assetType.equals("5") || assetType.equals("In Use")) {
                        f.setAssetType("5");
                        assetTypeNo = "5";
                    } else if (assetType.equals("6") || assetType.equals("In Repair")) {
                        f.setAssetType("6");
                        assetTypeNo = "6";
                    } else if (assetType.equals("7") || assetType.equals("Expired")) {
                        f.setAssetType("7");
                        assetTypeNo = "7";
                    } else if (assetType.equals("8") || assetType.equals("Disposed")) {
                        f.setAssetType("8");
                        assetTypeNo = "8";
                    } else {
                        f.setAssetType(assetType);
                    }
                    // The normalised ID is preferred for both the selected attribute and the saved
                    // preference, so "In Use" is stored as "5".
                    if (assetTypeNo != null) {
                        request.setAttribute("SelectedAssetType", assetTypeNo);
                        if (accountID != null) {
                            ServiceDeskUtil.getInstance().setUserPreference(accountID.longValue(), "ASSET_STATEFILTER", assetTypeNo);
                        }
                    } else {
                        request.setAttribute("SelectedAssetType", assetType);
                        if (accountID != null) {
                            ServiceDeskUtil.getInstance().setUserPreference(accountID.longValue(), "ASSET_STATEFILTER", assetType);
                        }
                    }
                }
                // For the broad resource categories, a missing component means the "All" entry.
                if (componentType == null && type != null) {
                    if (type.equals("Resources") || type.equals("Assets") || type.equals("Components") || type.equals("IT Asset") || type.equals("Non-IT Asset")) {
                        componentType = "0";
                    }
                }
                // A first visit, or an explicit "0" with a type, resets the form to all
                // components.
                if (isFirst != null || (type != null && componentType != null && componentType.equals("0"))) {
                    f.setComponentType("0");
                }
                // These calls must run before the state check below, which reads the "AssetType"
                // list they put on the request.
                addAssetTypes(request, false, null);
                addComponentTypes(request, type, typeID);
                if (assetType != null) {
                    boolean statePresent = false;
                    ArrayList stateList = (ArrayList) request.getAttribute("AssetType");
                    String state = assetTypeNo != null ? assetTypeNo : assetType;
                    // Searches the list by ID. Custom states are listed with their display state
                    // as ID, so a saved custom state name passes this check.
                    for (int i = 0; i < stateList.size(); i++) {
                        CommonListForm clf = (CommonListForm) stateList.get(i);
                        if (clf.getId().equals(state)) {
                            statePresent = true;
                            break;
                        }
                    }
                    // The two depreciation filters count as valid although the list has no entry
                    // for them.
                    if (assetType.equalsIgnoreCase("depreciation_calculated") || assetType.equalsIgnoreCase("depreciation_notcalculated")) {
                        statePresent = true;
                    }

                    // An unknown state falls back to "0" and overwrites the preference, so the
                    // next visit also starts from All. One example is a saved custom state that is
                    // no longer returned.
                    if (!statePresent) {
                        f.setAssetType("0");
                        assetType = "0";
                        request.setAttribute("SelectedAssetType", assetType);
                        if (accountID != null) {
                            ServiceDeskUtil.getInstance().setUserPreference(accountID.longValue(), "ASSET_STATEFILTER", assetType);
                        }
                    }
                }
            } else if (forwardedFrom != null && forwardedFrom.equals("PO")) {
                request.setAttribute("POID", request.getParameter("poID"));
                f.setAssetType("-1");
                addAssetTypes(request, true, (new SDResourceBundle(request)).getString("sdp.purchase.assetlist.assettype.filter"));
                addComponentTypes(request, "", null);
            } else {
                f.setAssetType("-1");
                f.setComponentType("0");
                addAssetTypes(request, true, null);
                addComponentTypes(request, type, null);
                request.setAttribute("forwardedFrom", forwardedFrom);
            }
        } catch (Exception e) {
            // Any exception in the branches above ends here. Attributes already set stay on the
            // request, and the page still forwards to "assetListView".
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListViewAction.problemMsg");
            logger.log(Level.SEVERE, message, e);
            AssetUtil.addFailureMessage(request, message);
        }
        return mapping.findForward("assetListView");
    }

    /**
     * Builds the state filter list in this order: fixed IDs "0" to "8" with localised labels, then
     * one entry per manually created resource state, whose ID is its DISPLAYSTATE text. When
     * addSearch is true, a "-1" search entry follows, labelled with assetLabel or a default label.
     */
    private void addAssetTypes(HttpServletRequest request, boolean addSearch, String assetLabel) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // 3 is only the starting capacity; the list grows to nine or more entries.
        ArrayList list = new ArrayList(3);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");       // No I18N
        String allAssets = bnd.getString("sdp.inventory.assetListViewAction.all");
        clf.setName(allAssets);
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("1"); // No I18N
        String unAssigned = bnd.getString("sdp.inventory.assetListViewAction.unAssignedFilter");
        clf.setName(unAssigned);
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("2"); // No I18N
        String notInContract = bnd.getString("sdp.inventory.assetListViewAction.notInContractFilter");
        clf.setName(notInContract);
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("3"); // No I18N
        String leasedAssets = bnd.getString("sdp.inventory.assetListViewAction.leasedAssetsFilter");
        clf.setName(leasedAssets);
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("4");     // No I18N
        clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesinstore"));
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("5");     // No I18N
        clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesinuse"));
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("6");         // No I18N
        clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesinrepair"));
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("7");             // No I18N
        clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesexpired"));
        list.add(clf);

        clf = new CommonListForm();
        clf.setId("8");          // No I18N
        clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesdisposed"));
        list.add(clf);
        
        // A null iterator just means no custom states are added.
        Iterator data = ResourceStateInfoUtil.getInstance().getAllManuallyCreatedResourceStates();
        if (data != null) {
            Row st = null;
            while (data.hasNext()) {
                st = (Row) data.next();
                clf = new CommonListForm();       
                clf.setId(st.get("DISPLAYSTATE").toString());
                clf.setName(bnd.getString("sdp.inventory.assetListViewAction.resourcesCustom", new Object[]{st.get("DISPLAYSTATE").toString()}));
                list.add(clf);
            }
        }

        if (addSearch) {
            clf = new CommonListForm();
            clf.setId("-1");
            if (assetLabel == null) {
                assetLabel = bnd.getString("sdp.inventory.assetListViewAction.searchedAssetsFilter");
            }
            clf.setName(assetLabel);
            list.add(clf);
        }
        request.setAttribute("AssetType", list);
    }

    /**
     * Builds the component filter list: an "All" entry with ID "0" first, then the components for
     * type sorted by getSortedHash, each with its numeric key as ID. When both type and typeID are
     * given, the label uses the name looked up for typeID. Otherwise it is "--All" plus type, so
     * "Assets" gives "--AllAssets--".
     */
    private void addComponentTypes(HttpServletRequest request, String type, String typeID) throws Exception {
        Hashtable ht = null;
        ArrayList list = new ArrayList();
        CommonListForm clf = new CommonListForm();
        if (type != null && typeID != null) {
            String compType = AssetUtil.getInstance().getComponentTypeByName(Long.parseLong(typeID));
            clf.setName("--All " + compType + "--");
        } else {
            clf.setName("--All" + type + "--");
        }
        // Null and "Resources" list every component. The asset categories filter by resource type,
        // and by IT or Non-IT where given, and the last two relabel the first entry. Any other
        // type is passed to getAllComponent as a name.
        if (type == null || type.equals("Resources")) {
            ht = AssetUtil.getInstance().getAllComponent();
        } else if (type.equals("Assets")) {
            ht = AssetUtil.getInstance().getAllComponentsForResourceType("Asset", null);
        } else if (type.equals("Components")) {
            ht = AssetUtil.getInstance().getAllComponentsForResourceType("Component", null);
        } else if (type.equals("IT Asset")) {
            clf.setName("--All IT Assets--");
            ht = AssetUtil.getInstance().getAllComponentsForResourceType("Asset", "IT");
        } else if (type.equals("Non-IT Asset")) {
            clf.setName("--All Non-IT Assets--");
            ht = AssetUtil.getInstance().getAllComponentsForResourceType("Asset", "Non-IT");
        } else {
            ht = AssetUtil.getInstance().getAllComponent(type);
        }
        clf.setId("0");
        list.add(clf);

        logger.log(Level.FINE, "Enumerating Component type : ");
        HashMap htt = ServiceDeskUtil.getInstance().getSortedHash(ht);
        if (htt != null) {
            // Keys are cast to Long and values to String, so the sorted map must hold component
            // IDs mapped to names.
            for (Iterator itr = htt.keySet().iterator(); itr.hasNext(); ) {
                Long key = (Long) itr.next();
                String value = (String) htt.get(key);
                clf = new CommonListForm();
                clf.setName(value);
                clf.setId(key.toString());
                logger.log(Level.FINE, "Component type : {0} / {1}", new Object[]{key, value});
                list.add(clf);
            }
        }
        request.setAttribute("ComponentType", list);
    }

    /**
     * Queries ComponentType joined to ResourceType on RESOURCETYPEID, filtered on
     * COMPONENTTYPENAME against productType. Returns true only if the TYPE of the first
     * ResourceType row is "Asset"; no matching row gives false.
     */
    private boolean isAsset(String productType) throws Exception // to check whether the component type belongs to the Asset resource type.
    {
        String[] resourceTypeId = {"RESOURCETYPEID"};
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
        sqImpl.addJoin(join);
        Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), productType, 0);
        sqImpl.setCriteria(c);
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        DataObject resourceTypeDO = DataAccessUtil.getInstance().get(sqImpl);
        // When several rows match, only the first is considered.
        if (resourceTypeDO.containsTable("ResourceType")) {
            Row resourceTypeRow = resourceTypeDO.getFirstRow("ResourceType");
            String type = (String) resourceTypeRow.get("TYPE");
            if (type.equals("Asset")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects component types into a map from COMPONENTTYPEID to COMPONENTTYPENAME. The query
     * combines a comparator-1 criterion on the name against the edited "Software" type name with
     * an ISVISIBLE true criterion. No matching rows give an empty table.
     */
    public Hashtable getAllComponentTypeWithoutSoftware() throws Exception {
        Hashtable ht = new Hashtable();
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Software"), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, 0));
        DataObject compDO = DataAccessUtil.getInstance().get("ComponentType", criteria);
        logger.log(Level.FINE, "compDOoooooooo : " + compDO);
        if (compDO.containsTable("ComponentType")) {
            Criteria c = null;
            Iterator rows = compDO.getRows("ComponentType");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long compId = (Long) row.get("COMPONENTTYPEID");
                String componentName = (String) row.get("COMPONENTTYPENAME");
                ht.put(compId, componentName);
            }
        }
        logger.log(Level.FINE, "htttttttttt : " + ht);
        return ht;
    }

}
