/*
 * Controls how the columns of a CI list view are displayed, and whether each one is shown,
 * according to the CI type chosen for the view. initCellRendering finds the CI type id in the
 * request parameter, then the request attribute, then the view state, and writes it back into the
 * state. It then sets per-type flags and, for scannable types, loads the network, processor or
 * hard-disk table that the current column needs, taking it from the cache repository or the
 * database. renderCell reads those flags and data objects to rewrite each cell's VALUE and
 * CSSCLASS, so initCellRendering must run for a column before its cells. checkIfColumnRendererable
 * separately decides per column whether it is rendered at all, using the view name, the build
 * type, enabled modules and the CMDB setting.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The flags and data objects are instance fields: initCellRendering sets them and later renderCell
 * calls read them, so their values carry over from a column's setup to its cells.
 */
public class CIListViewsTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(CIListViewsTransformer.class.getName());
    /**
     * Each of these three objects is loaded only when the current column needs that table, and it
     * is never reset. An object that is not reloaded keeps whatever an earlier call stored.
     */
    private DataObject networkInfoDataObj = null;
    private DataObject processorInfoDataObj = null;
    private DataObject hardDiskInfoDataObj = null;
    private boolean isDept = false;
    private boolean isService = false;
    /**
     * These two flags are package-visible, unlike the other flags, and they are assigned only when
     * a usable CI type id is found.
     */
    boolean isWSORServerType = false;
    boolean isScannableCIType = false;
    private boolean isGroup = false;

    @Override
    public void initCellRendering(TransformerContext tableContext) throws Exception {
        super.initCellRendering(tableContext);

        // The lookup tries three places in turn, and the first non-null value wins: request
        // parameter, request attribute, then view state parameter.
        String ciTypeId = tableContext.getViewContext().getRequest().getParameter("ciTypeId");
        if (ciTypeId == null) {
            ciTypeId = (String) tableContext.getViewContext().getRequest().getAttribute("ciTypeId");
        }
        if (ciTypeId == null) {
            ciTypeId = (String) tableContext.getViewContext().getStateParameter("ciTypeId");
        }
        // Writing the id back into the view state lets a later request that has neither the
        // parameter nor the attribute still find it through the state fallback above.
        if (ciTypeId != null) {
            tableContext.getViewContext().setStateParameter("ciTypeId", ciTypeId);
        }
        // The literal string "null" is handled as a missing id, because new Long("null") would
        // throw a NumberFormatException.
        if (ciTypeId != null && !"null".equals(ciTypeId)) {
            isWSORServerType = CMDBUtil.getInstance().isWSORServerType(new Long(ciTypeId));
            CMDBUtil.getInstance();
            isDept = CMDBUtil.checkIfCITypeIsDepartment(new Long(ciTypeId));
            CMDBUtil.getInstance();
            isService = CMDBUtil.checkIfCITypeIsService(new Long(ciTypeId));
            CMDBUtil.getInstance();
            isGroup = CMDBUtil.checkIfCITypeIsGroup(new Long(ciTypeId));

            // The value read from the column configuration row is the column's property name, and
            // it decides which device table cacheDataForScannableDevices loads.
            String propName = (String) tableContext.getColumnConfigRow().get(3);
            logger.log(Level.FINE, "propName in initCellRendering : {0}", new Object[] {propName});
            isScannableCIType = CMDBUtil.getInstance().isScannableCIType(new Long(ciTypeId));
            // Only scannable types load device data. For any other type isScannableCIType is
            // false, so renderCell skips its device-column branch.
            if (isScannableCIType) {
                cacheDataForScannableDevices(propName);
            }
        } else {
            // Only isDept is cleared when no id is found. isService, isGroup, isWSORServerType and
            // isScannableCIType keep the values from an earlier call.
            isDept = false;
        }

    }

    /**
     * Apart from the parent's header rendering, this method only logs the configured column's
     * property name at FINE level.
     */
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();

        propName = (String) tableContext.getColumnConfigRow().get(3);

        logger.log(Level.FINE, "propName : {0}", new Object[] {propName});
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The client data object cache for this view is cleared before the parent renders each
        // cell.
        ClientDataObjectCache.clearCacheForView(viewName);
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        logger.log(Level.FINE,"Rendering cell : {0}",propName);
        // When the context has no property name, the COLUMNALIAS from the column configuration is
        // used instead.
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        // For CI types flagged isWSORServerType, the name cell gets an icon chosen from the OS
        // text. The generic allsystems icon is used when nothing matches or the OS is null.
        if ("CINAME".equals(propName) && isWSORServerType) {
            String value = "";
            value = (String) tableContext.getAssociatedPropertyValue("OS");
            Long hostId = (Long) tableContext.getAssociatedPropertyValue("HOSTID");
            String dispValue = "/images/allsystems.gif";

            // Rows that have a HOSTID choose only between the Hyper-V and VMware icons. Other rows
            // are matched against OS names in the order written, and the first match wins. For
            // example, "Red Hat Enterprise Linux" gets the Red Hat icon because that test comes
            // before the lowercase "linux" test. "CentOS Linux" gets the generic linux icon,
            // because the CentOS test comes after it.
            if (value != null) {
                if (hostId != null) {
                    if (value.contains("Windows")) {
                        dispValue = "/images/hyperv.png";
                    } else if (value.contains("VMware") || value.contains("ESX")) {
                        dispValue = "/images/vmware.png";
                    }
                } else if (value.contains("Windows")) {
                    dispValue = "/images/windows.gif";
                } else if (value.contains("Red Hat")) {
                    dispValue = "/images/redhat.gif";
                } else if (value.contains("Ubuntu")) {
                    dispValue = "/images/ubuntu_icon.gif";
                } else if (value.contains("Debian")) {
                    dispValue = "/images/debian_icon.gif";
                } else if (value.contains("Mac")) {
                    dispValue = "/images/apple.gif";
                } else if (value.toLowerCase().contains("linux")) {
                    dispValue = "/images/linux.gif";
                } else if (value.contains("SunOS")) {
                    dispValue = "/images/solaris.gif";
                } else if (value.contains("CentOS")) {
                    dispValue = "/images/centosicnsmall.gif";
                } else if (value.contains("openSUSE")) {
                    dispValue = "/images/openSuse.gif";
                } else if (value.contains("HP-UX")) {
                    dispValue = "/images/hpux_icon.gif";
                }
            }
            // The image tag is put in front of the VALUE the parent already rendered, so the name
            // keeps its existing markup after the icon.
            String value1 = (String) tableContext.getRenderedAttributes().get("VALUE");
            String imgTag = "<img src=\"" + dispValue + "\" class=\"ws-icon-pos\">" + value1;
            tableContext.getRenderedAttributes().put("VALUE", imgTag);
        }

        // The name cell is then adjusted by CI kind. Only one branch runs: department, service and
        // group are checked in that order. The VIP icon branch is reached only when none of those
        // three flags is set.
        if ("CINAME".equals(propName)) {
            Object ciName = tableContext.getAssociatedPropertyValue("CINAME");
            Object ciId = tableContext.getAssociatedPropertyValue("CI_CIID");
            if (isDept) {
                Object name = tableContext.getAssociatedPropertyValue("DEPTNAME");
                // A deleted department shows its HTML-encoded DEPTNAME inside an anchor with no
                // href, styled gray.
                if (tableContext.getAssociatedPropertyValue("ISDELETED") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISDELETED")) {
                    tableContext.getRenderedAttributes().put("VALUE", "<a > " + XSSEncoder.getInstance().encodeHTML(String.valueOf(name)) + "</a>");
                    tableContext.getRenderedAttributes().put("CSSCLASS", "fontgray");
                } else {
                    // A live department gets an edit link that switches to the departments tab
                    // only when the user has the SDOrgAdmin role and MDHSettings reports the
                    // setup. Otherwise the parent's rendered value stays.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) {
                        Object id = tableContext.getAssociatedPropertyValue("DEPTID");
                        tableContext.getRenderedAttributes().put("VALUE", "<a href='javascript:void(0);' onClick=mdh.mdhTabSwitch('departments'," + false + ",'DepartmentDef.do?mode=edit&forwardTo=department&task=department&deptID=" + id + "')>" + XSSEncoder.getInstance().encodeHTML(String.valueOf(name)) + "</a>");
                    }
                }
            } else if (isService) {
                Boolean isDeleted = (Boolean) tableContext.getAssociatedPropertyValue("ServiceISDELETED");
                // A deleted service only gets the gray CSS class, and its rendered value is left
                // unchanged.
                if (isDeleted) {
                    tableContext.getRenderedAttributes().put("CSSCLASS", "fontgray");
                }
            } else if (isGroup) {
                // A deleted group is shown gray, with its HTML-encoded CI name in an anchor that
                // has no href.
                if ((Boolean) tableContext.getAssociatedPropertyValue("ISDELETED")) {
                    tableContext.getRenderedAttributes().put("CSSCLASS", "fontgray");

                    tableContext.getRenderedAttributes().put("VALUE", "<a > " + XSSEncoder.getInstance().encodeHTML(String.valueOf(ciName)) + "</a>");
                }
            } else if ((!ServiceDeskUtil.getInstance().isAssetBuild()) && (("RequesterView").equals(viewName) || ("PeopleView").equals(viewName) || ("AllCISView").equals(viewName))) {
                // In RequesterView, PeopleView and AllCISView, and only outside the asset build,
                // UserAdminUtil adds the VIP icon to the name cell.
                UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
            }
        }

        // Device columns are filled from the data objects loaded in initCellRendering. They are
        // keyed by WORKSTATIONID, or by ASSETID when the row has no workstation id.
        if (isScannableCIType && ("MACADDRESS".equals(propName) || "IPNETMASK".equals(propName) || "CPUNAME".equals(propName) || "SPEED".equals(propName) || "PROCESSORCOUNT".equals(propName) || "CAPACITY".equals(propName))) {
            Long wsId = (Long) tableContext.getAssociatedPropertyValue("WORKSTATIONID");
            if (wsId == null) {
                wsId = (Long) tableContext.getAssociatedPropertyValue("ASSETID");
            }
            String displayValue = XSSEncoder.getInstance().encodeHTML(getDisplayValueForScannableDevice(propName, wsId));
            if (displayValue != null) {
                // A SPEED value other than the "-" placeholder is divided by 1000 before truncate
                // is applied with 2. For example, 2394 becomes "2.394" before truncation. A "-" is
                // shown as it is.
                if ("SPEED".equals(propName) && displayValue != null && !displayValue.equals("-")) {
                    Double speed = Double.valueOf(displayValue);
                    String speedGhz = "" + ServiceDeskUtil.truncate((speed / 1000) + "", 2);
                    tableContext.getRenderedAttributes().put("VALUE", speedGhz);
                } else {
                    tableContext.getRenderedAttributes().put("VALUE", displayValue);
                }
            }
        }
        // A non-null TOTALMEMORY is turned into GB text by AssetUtil. A null value is shown as
        // "-".
        if ("TOTALMEMORY".equals(propName)) {
            if (tableContext.getAssociatedPropertyValue("TOTALMEMORY") != null) {
                Long memory = (Long) tableContext.getAssociatedPropertyValue("TOTALMEMORY");
                String memoryGB = AssetUtil.getInstance().convertIntoGB(memory);
                tableContext.getRenderedAttributes().put("VALUE", memoryGB);
            } else {
                tableContext.getRenderedAttributes().put("VALUE", "-");
            }
        }
        // ISPERSONAL is shown as the text Yes or No instead of the raw boolean.
        if (propName.equals("ISPERSONAL")) {
            Boolean isPersonal = (Boolean) tableContext.getAssociatedPropertyValue("ISPERSONAL");
            if (isPersonal) {
                tableContext.getRenderedAttributes().put("VALUE", "Yes");
            } else {
                tableContext.getRenderedAttributes().put("VALUE", "No");
            }
        }

    }

    /**
     * Returning false hides the column. The checks run in the order written, and the first one
     * that returns decides.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String viewName = tableContext.getViewContext().getModel().getViewName();
        String multiSelect = tableContext.getViewContext().getRequest().getParameter("multiSelect");
        boolean multi = false;

        if (multiSelect != null && multiSelect.equals("true")) {
            multi = true;
        }
        ClientDataObjectCache.clearCacheForView(viewName);
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        // In multi-select mode the CI name column is hidden.
        if (multi && propName.equals("CINAME")) {
            return false;
        }
        // Site Name is hidden in BusinessServiceView and StageList outside the asset build.
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && (("BusinessServiceView").equals(viewName) || ("StageList").equals(viewName))) {
            if (propName.equals("Site Name")) {
                return false;
            }
        }
        // DefaultProjectRole is hidden in TechnicianView and RequesterView both in the asset build
        // and whenever the Projects module is disabled.
        if (ServiceDeskUtil.getInstance().isAssetBuild() && (("TechnicianView").equals(viewName) || ("RequesterView").equals(viewName))) {
            if (("DefaultProjectRole").equals(propName)) {
                return false;
            }
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && (("TechnicianView").equals(viewName) || ("RequesterView").equals(viewName))) {
            if (("DefaultProjectRole").equals(propName)) {
                return false;
            }
        }	
	  // ReportingTo is decided here alone: it is hidden in the asset build and otherwise shown,
	  // skipping the CI type check below.
	  if(("ReportingTo").equals(propName)){
	      if(ServiceDeskUtil.getInstance().isAssetBuild()){
		  return false;
	      }
	    return true;
	}
        // These columns are hidden in every view.
        if (propName.equals("LABEL")
                || propName.equals("CREATEDDATE")
                || propName.equals("LASTMODIFIED")
                || propName.equals("VERSION")
                || propName.equals("LIFECYCLEGROUPIDENTIFIER")) {

            return false;
        }

        logger.log(Level.FINE, "Propname : {0}, view Name {1}", new Object[] {propName, viewName});
        // DEPTHEAD is hidden only in the asset build.
        if (propName.equals("DEPTHEAD") && ServiceDeskUtil.getInstance().isAssetBuild()) {
            return false;
        }
        // This uses the same three-step CI type lookup and state write-back as initCellRendering.
        String ciTypeId = tableContext.getViewContext().getRequest().getParameter("ciTypeId");
        if (ciTypeId == null) {
            ciTypeId = (String) tableContext.getViewContext().getRequest().getAttribute("ciTypeId");
        }
        if (ciTypeId == null) {
            ciTypeId = (String) tableContext.getViewContext().getStateParameter("ciTypeId");
        }
        if (ciTypeId != null) {
            tableContext.getViewContext().setStateParameter("ciTypeId", ciTypeId);
        }
        // For a real CI type that is neither an asset type nor the internal User type, the column
        // is shown only when CMDB is enabled for the request. Asset types, User, and a missing or
        // "null" id all reach the final return true.
        if (ciTypeId != null && !"null".equals(ciTypeId) && !CMDBUtil.getInstance().isAsset(new Long(ciTypeId)) && !CMDBUtil.getInstance().getInternalCITypeId("User").equals(Long.valueOf(ciTypeId))) {
            return CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest());
        }

        return true;
    }

    /**
     * Loads the single device table that the column needs, or nothing for a column outside the
     * three groups. The cache repository is asked first under a fixed key. If it returns nothing
     * or an empty object, the table is read through DataAccessUtil with a null criteria and stored
     * back under the same key and table list, so later lookups can reuse it.
     */
    private void cacheDataForScannableDevices(String propName) throws Exception {
        List tableNames = new ArrayList();
        if ("MACADDRESS".equals(propName) || "IPNETMASK".equals(propName)) {
            tableNames.add("NetworkInfo");
            networkInfoDataObj = (DataObject) CacheManager.getCacheRepository().getFromCache("CINETWORKINFO", tableNames, true);
            if (networkInfoDataObj == null || networkInfoDataObj.isEmpty()) {
                networkInfoDataObj = DataAccessUtil.getInstance().get("NetworkInfo", (Criteria) null);
                CacheManager.getCacheRepository().addToCache("CINETWORKINFO", networkInfoDataObj, tableNames);
            }

        } else if ("CPUNAME".equals(propName) || "SPEED".equals(propName) || "PROCESSORCOUNT".equals(propName)) {
            tableNames.add("ProcessorInfo");
            processorInfoDataObj = (DataObject) CacheManager.getCacheRepository().getFromCache("CIPROCESSORINFO", tableNames, true);
            if (processorInfoDataObj == null || processorInfoDataObj.isEmpty()) {
                processorInfoDataObj = DataAccessUtil.getInstance().get("ProcessorInfo", (Criteria) null);
                CacheManager.getCacheRepository().addToCache("CIPROCESSORINFO", processorInfoDataObj, tableNames);
            }
        } else if ("CAPACITY".equals(propName)) {
            tableNames.add("HardDiskInfo");
            hardDiskInfoDataObj = (DataObject) CacheManager.getCacheRepository().getFromCache("CIHARDDISKINFO", tableNames, true);
            if (hardDiskInfoDataObj == null || hardDiskInfoDataObj.isEmpty()) {
                hardDiskInfoDataObj = DataAccessUtil.getInstance().get("HardDiskInfo", (Criteria) null);
                CacheManager.getCacheRepository().addToCache("CIHARDDISKINFO", hardDiskInfoDataObj, tableNames);
            }
        }

    }

    /**
     * Looks up the column in the matching data object, filtered by workstation id. It returns "-"
     * when no value is found, and null for any property that is not a device column.
     */
    private String getDisplayValueForScannableDevice(String propName, Long workstationId) throws Exception {
        if ("MACADDRESS".equals(propName) || "IPNETMASK".equals(propName)) {

            Criteria cr = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), workstationId, 0);
            Object returnObj = networkInfoDataObj.getValue("NetworkInfo", propName, cr);
            return ((returnObj == null) ? "-" : returnObj.toString());

        } else if ("CPUNAME".equals(propName) || "SPEED".equals(propName) || "PROCESSORCOUNT".equals(propName)) {
            // PROCESSORCOUNT counts the workstation's ProcessorInfo rows instead of reading a
            // column. For example, two matching rows give "2", and no rows give "0".
            if ("PROCESSORCOUNT".equals(propName)) {
                Criteria cr = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), workstationId, 0);
                Iterator itr = processorInfoDataObj.getRows("ProcessorInfo", cr);
                int processorCnt = 0;
                while (itr.hasNext()) {
                    processorCnt += 1;
                    Row row = (Row) itr.next();
                }
                return processorCnt + "";
            }
            // CPUNAME and SPEED are read straight from the column of the same name in the matching
            // ProcessorInfo row.
            Criteria cr = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), workstationId, 0);
            Object returnObj = processorInfoDataObj.getValue("ProcessorInfo", propName, cr);
            return ((returnObj == null) ? "-" : returnObj.toString());

        } else if ("CAPACITY".equals(propName)) {
            Criteria cr = new Criteria(Column.getColumn("HardDiskInfo", "WORKSTATIONID"), workstationId, 0);
            Object returnObj = hardDiskInfoDataObj.getValue("HardDiskInfo", propName, cr);
            // CAPACITY is parsed from its string form as a long and converted to GB text by
            // AssetUtil.
            return ((returnObj == null) ? "-" : AssetUtil.getInstance().convertIntoGB(new Long(returnObj.toString()).longValue()));
        }
        return null;
    }
}
