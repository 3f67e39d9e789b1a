/*
 * Customizes the workstation list view: header labels, cell values and icons, and which columns
 * are shown at all. The header and cell methods resolve the column's property name, falling back
 * to the COLUMNALIAS of the column configuration, then branch on that name. Asset UDF columns are
 * matched against the ColumnAliases rows of the Resource_Fields UDF data object. That match gives
 * their header label and decides whether they are shown. UDF aliases and owner names are
 * HTML-encoded with XSSEncoder before being placed into rendered values.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import javax.servlet.http.HttpServletRequest;

public class WorkstationColumnTransformer extends SDDefaultTransformer {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(WorkstationColumnTransformer.class.getName());
    private DataObject daob;

    /**
     * Runs the default header rendering first, then sets VALUE to the display name. Any exception
     * is logged at INFO and leaves what was already rendered.
     */
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        try {
            String propName = tableContext.getPropertyName();
            // If no alias is configured either, propName stays null and startsWith below throws;
            // the catch logs that.
            if (propName == null) {
                propName = (String) (tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS"));
            }
            if ("Assign".equals(propName)) {
                tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"20\" height=\"1\">");
            }
            if (propName.startsWith("ASSET_UDF")) {
                String dispName = tableContext.getDisplayName();
                DataObject assetudfDO = ServiceDeskUtil.getInstance().getUDFDO("Resource_Fields");
                if (assetudfDO != null) {
                    // drop the "ASSET_" prefix to get the UDF column name
                    String trimPropName = propName.substring(6);
                    // The alias row is matched on table and column name. For example,
                    // ASSET_UDF_CHAR1 is looked up as UDF_CHAR1. With no matching row, the current
                    // display name is set back unchanged.
                    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resource_Fields", 0);
                    cri = cri.and(Column.getColumn("ColumnAliases", "COLUMNNAME"), trimPropName, 0);
                    Row reqRow = assetudfDO.getRow("ColumnAliases", cri);
                    if (reqRow != null) {
                        // The alias is HTML-encoded because it goes into the header markup as it
                        // stands.
                        dispName = XSSEncoder.getInstance().encodeHTML((String) reqRow.get("ALIASNAME"));
                    }
                    ((DefaultTransformerContext) tableContext).setDisplayName(dispName);
                }
            }
            tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.INFO, "Exception occurs while rendering headercells of the Workstation List view  : {0}", ex.getMessage());
        }
    }

    /**
     * The default rendering runs before the branches, so each branch only overrides the attributes
     * it sets, and columns not named here keep the default output. Unlike renderHeader, exceptions
     * here reach the caller.
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        String propName = tableContext.getPropertyName();
        logger.log(java.util.logging.Level.FINE, "Rendering cell : {0}", propName);
        if (propName == null) {
            propName = (String) (tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS"));
        }
        super.renderCell(tableContext);
        if (propName.equals("IsLeased")) {
            // Yes or No depends only on whether the associated IsLeased value is non-null; the
            // Long itself is not inspected.
            Long resourceId = (java.lang.Long) tableContext.getAssociatedPropertyValue("IsLeased");
            if (resourceId != null) {
                tableContext.getRenderedAttributes().put("VALUE", "Yes");
            } else {
                tableContext.getRenderedAttributes().put("VALUE", "No");
            }
        }
        if (propName.equals("LeaseEnd")) {
            Long leaseEnd = (java.lang.Long) tableContext.getAssociatedPropertyValue("LeaseEnd");
            if (leaseEnd != null) {
                tableContext.getRenderedAttributes().put("VALUE", DateTime.longdateToString(leaseEnd, "dd-MMM-yyyy"));
            }
        }
        if (propName.equals("BiosDate")) {
            String biosDate = (String) tableContext.getAssociatedPropertyValue("BiosDate");
            Long biosDateLong = null;
            // Values longer than 10 characters are read from their first eight digits as year,
            // month, day; a value beginning 20110315 gives 2011-03-15. Values of 2 to 10
            // characters are read as month-day-year, with slashes turned into dashes; 03/15/2011
            // becomes 03-15-2011. Null or shorter values keep the default rendering.
            if (biosDate != null && biosDate.length() > 10) {
                String biosDateFormat = biosDate.substring(0, 4) + "-" + biosDate.substring(4, 6) + "-" + biosDate.substring(6, 8);
                biosDateLong = new Long(DateTime.dateInLong(biosDateFormat, "yyyy-MM-dd"));
            } else if (biosDate != null && biosDate.length() > 1 && biosDate.length() <= 10) {
                String biosDateFormat = biosDate.replaceAll("/", "-");
                biosDateLong = new Long(DateTime.dateInLong(biosDateFormat, "MM-dd-yyyy"));
            }
            if (biosDateLong != null) {
                // Drops the ACTUAL_VALUE set by the default rendering so only the formatted date
                // remains. The date is formatted for the current user, with "N/A" passed as the
                // third argument.
                tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
                tableContext.getRenderedAttributes().put("VALUE", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), biosDateLong, "N/A"));
            }
        }
        // The icon class follows the order user allocation, then owning asset, then department,
        // and the first non-null one wins. User and asset allocations share the same class.
        if ("Assign".equals(propName)) {
            if (tableContext.getAssociatedPropertyValue("AllocatedTo") != null) {
                tableContext.getRenderedAttributes().put("CSSCLASS", "associateicon");
            } else if (tableContext.getAssociatedPropertyValue("OwnerResourceId") != null) {
                tableContext.getRenderedAttributes().put("CSSCLASS", "associateicon");
            } else if (tableContext.getAssociatedPropertyValue("DEPTID") != null) {
                tableContext.getRenderedAttributes().put("CSSCLASS", "associateDepticon");
            } else {
                tableContext.getRenderedAttributes().put("CSSCLASS", "noassociateicon");
            }
        } else if ("Owner".equals(propName)) {
            String value = "";
            String dispValue = "&nbsp;";
            // The checks are in sequence, not exclusive: an owning asset overwrites a user value
            // set just before. The department, shown in brackets, applies only when there is no
            // owning asset. With none set, VALUE keeps the default rendering.
            if (tableContext.getAssociatedPropertyValue("AllocatedTo") != null) {
                value = encodeHTML(tableContext.getAssociatedPropertyValue("Owner"));
                tableContext.getRenderedAttributes().put("VALUE", value);
            }
            if (tableContext.getAssociatedPropertyValue("OwnerResourceId") != null) {
                value = encodeHTML(tableContext.getAssociatedPropertyValue("OwnerResource"));
                tableContext.getRenderedAttributes().put("VALUE", value);
            } else if (tableContext.getAssociatedPropertyValue("DEPTID") != null) {
                value = encodeHTML(tableContext.getAssociatedPropertyValue("DEPTNAME"));
                value = "[ " + value + " ]";
                dispValue = "[ " + dispValue + " ]";
                tableContext.getRenderedAttributes().put("VALUE", value);
            }
        } else if ("AllocatedTo".equals(propName)) {
            // Same order as the Owner column: Asset overwrites User, and Department applies only
            // when there is no owning asset.
            if (tableContext.getAssociatedPropertyValue("AllocatedTo") != null) {
                tableContext.getRenderedAttributes().put("VALUE", "User");
            }
            if (tableContext.getAssociatedPropertyValue("OwnerResourceId") != null) {
                tableContext.getRenderedAttributes().put("VALUE", "Asset");
            } else if (tableContext.getAssociatedPropertyValue("DEPTID") != null) {
                tableContext.getRenderedAttributes().put("VALUE", "Department");
            }
        } else if ("Workstation".equals(propName)) {
            // The OS text picks the icon by the first test that matches, falling back to the
            // generic allsystems icon. Only the Windows and Linux tests ignore case. Order
            // matters: "CentOS Linux" matches the linux test and gets the Linux icon before the
            // CentOS test is reached.
            String value = "", dispValue = "/images/allsystems.gif";
            value = (String) tableContext.getAssociatedPropertyValue("OS");
            if (value != null) {
                if (value.toLowerCase().contains("windows") || value.toLowerCase().contains("microsoft")) {
                    dispValue = "/images/windows.gif";
                } else if (value.contains("Red Hat")) {
                    dispValue = "/images/redhat.gif";
                } else if (value.contains("Debian")) {
                    dispValue = "/images/debian_icon.gif";
                } else if (value.contains("Mac")) {
                    dispValue = "/images/apple.gif";
                } else if (value.toLowerCase().contains("linux")) {
                    dispValue = "/images/linux.gif";
                } else if (value.contains("SunOS")) {
                    dispValue = "/images/solaris.gif";
                } else if (value.contains("AIX")) {
                    dispValue = "/images/aix.png";
                } else if (value.contains("CentOS")) {
                    dispValue = "/images/centosicnsmall.gif";
                } else if (value.contains("openSUSE")) {
                    dispValue = "/images/openSuse.gif";
                }
            }
            String subModule = tableContext.getRequest().getParameter("subModule");
            // With a subModule parameter, the encoded name is wrapped in a span whose id is built
            // from the workstation ID, and ACTUAL_VALUE is dropped. The icon is set in either
            // case.
            if (subModule != null) {
                StringBuffer val = new StringBuffer("<span id='Div_");
                val.append(tableContext.getAssociatedPropertyValue("WORKSTATIONID"));
                val.append("'>");
                val.append(encodeHTML(tableContext.getPropertyValue()));
                val.append("</span>");
                tableContext.getRenderedAttributes().put("VALUE", val.toString());
                tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
            }
            tableContext.getRenderedAttributes().put("ICON", dispValue);
        } else if (!ServiceDeskUtil.getInstance().isAssetBuild() && "User".equals(propName)) {
            UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
        }
    }

    /**
     * Returns null for null rather than encoding the text "null". Other values, such as a Long,
     * are encoded in their String.valueOf form.
     */
    private static String encodeHTML(Object value) {
        if (value == null) {
            return null;
        }
        return XSSEncoder.getInstance().encodeHTML(String.valueOf(value));
    }

    /**
     * Decides whether a column is shown. Anything not ruled out falls through to true, and an
     * exception in the main checks is logged and also gives true. The property and display names
     * come from positions 3 and 4 of the column configuration row.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        String displayName = (String) tableContext.getColumnConfigRow().get(4);
        try {
            DataObject assetudfDO = ServiceDeskUtil.getInstance().getUDFDO("Resource_Fields");
            // An asset UDF column is shown exactly when its alias row exists, and this returns
            // before any check below. If the lookup throws, the stack trace is printed and the
            // remaining checks run.
            if (propName.startsWith("ASSET_UDF") && assetudfDO != null) {
                // drop the "ASSET_" prefix to get the UDF column name
                String trimPropName = propName.substring(6);
                Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resource_Fields", 0);
                cri = cri.and(Column.getColumn("ColumnAliases", "COLUMNNAME"), trimPropName, 0);
                Row reqRow = assetudfDO.getRow("ColumnAliases", cri);
                if (reqRow == null) {
                    return false;
                }
                logger.log(java.util.logging.Level.FINE, ">>>>Column available in column aliases table    >>>>>>>  " + trimPropName);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        boolean cmdbEnabled = CMDBUtil.getInstance().isCMDBEnabled(request);
        // Print preview is read from the request attribute first, then from the parameter.
        String isPrintPreview = (String) request.getAttribute("isPrintPreview");
        if (isPrintPreview == null) {
            isPrintPreview = request.getParameter("isPrintPreview");
        }
        try {
            if (propName == null) {
                propName = (String) (tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS"));
            }
            // The Assign column is shown only to users with the ModifyInventoryWS permission.
            if ("Assign".equals(propName)) {
                boolean modifyAllowed = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyInventoryWS");
                logger.log(java.util.logging.Level.FINE, "Modify permission for requester : {0}", modifyAllowed + "");
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyInventoryWS")) {
                    return false;
                }
            }
            // Installation Date is decided here alone: hidden in print preview and shown
            // otherwise.
            if ("Installation Date".equals(propName)) {
                if (isPrintPreview != null && isPrintPreview.equals("true")) {
                    return false;
                } else {
                    return true;
                }
            }

            // Columns whose display name marks them as UDFs are left to the base class check.
            if (displayName.indexOf("WSUDF") >= 0) {
                return super.checkIfColumnRendererable(tableContext);
            }
            if (displayName.indexOf("ASSETUDF") >= 0) {
                return super.checkIfColumnRendererable(tableContext);
            }
            if (propName != null) {
                // Lease columns are hidden when the view's TypeID state parameter resolves to the
                // Component resource type. A non-numeric TypeID throws, is caught below, and
                // leaves the column shown.
                if ("LeaseEnd".equals(propName) || "IsLeased".equals(propName) || "LeaseStart".equals(propName)) {
                    ViewContext viewCtx = tableContext.getViewContext();
                    String typeID = (String) viewCtx.getStateParameter("TypeID");
                    if (typeID != null && !typeID.trim().equals("")) {
                        String resourceType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(new Long(typeID));
                        if (resourceType != null && "Component".equals(resourceType)) {
                            return false;
                        }
                    }
                }
            }
            // The CI type comes from the parameter, or else from the request attribute.
            String citypeId = request.getParameter("ciTypeId");
            if (citypeId == null && request.getAttribute("ciTypeId") != null) {
                try {
                    citypeId = String.valueOf(request.getAttribute("ciTypeId"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A literal "null" string counts as no CI type. With a CI type and CMDB disabled,
            // every remaining column is shown and the Region check below is skipped. With CMDB
            // enabled, each of these four columns is hidden when the source field checked for it
            // is configured for the CI type.
            if (citypeId != null && !citypeId.equals("null")) {
                boolean status = false;
                if (!cmdbEnabled) {
                    return true;
                }
                if (propName.equals("AssetModel")) {
                    status = CMDBUtil.checkSourceFieldConfigured(new Long(citypeId), "MODEL");
                    return !status;
                } else if (propName.equals("OS")) {
                    status = CMDBUtil.checkSourceFieldConfigured(new Long(citypeId), "SERVICETAG");
                    return !status;
                } else if (propName.equals("AssetServiceTag")) {
                    status = CMDBUtil.checkSourceFieldConfigured(new Long(citypeId), "OSNAME");
                    return !status;
                } else if (propName.equals("ProductName")) {
                    status = CMDBUtil.checkSourceFieldConfigured(new Long(citypeId), "COMPONENTNAME");
                    return !status;
                }
            }
            // Under an MSP license, the Region column is hidden.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                if ("Region".equals(propName)) {
                    return false;
                }
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception while fetching permission for the user.", e);
        }
        return true;
    }
}
