/*
 * Manages customer-facing portals kept in PortalLayout and its related tables. It reads and
 * toggles the default and enabled portals, and maps portals to helpdesks through PortalToHelpdesk.
 * It also builds a nested JSON configuration per portal, which the feature checks (login,
 * register, solutions, announcements, product basis) read through a cache. Theme colours flow from
 * PortalProperties rows through getPortalProperties and getThemeFileContent into a per-portal CSS
 * file under the server directory. Request submission and self-registration load a helpdesk into
 * MDHThreadLocal, do their work, and clear it in a finally block. Registration takes two calls:
 * registerUser stores a RegisterList row and mails an encrypted link, and validateRegister later
 * turns it into a user.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.SCPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.SCPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.CaptchaGenerator;
import com.adventnet.servicedesk.notification.SCPNotificationStringParser;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SCPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class keeps no per-instance state; all data lives in the database tables, the cache, the
 * HTTP session or request attributes.
 */
public class CustomerPortalUtil {

    /**
     * Shared instance created lazily by getInstance. Several methods below call getInstance()
     * again instead of using this, which reaches the same object.
     */
    private static CustomerPortalUtil customerPortalUtil = null;
    private static Logger logger = Logger.getLogger(CustomerPortalUtil.class.getName());

    /**
     * Creates the instance on the first call and hands back the same object on later calls.
     */
    public static CustomerPortalUtil getInstance() throws Exception {

        if (customerPortalUtil == null) {
            customerPortalUtil = new CustomerPortalUtil();
        }
        return customerPortalUtil;
    }

    /**
     * Selects every PortalLayout row whose ISDEFAULT flag is true. The query does not limit the
     * count, so the result may hold zero or several rows; markAsDefaultPortal reads one of them
     * through getRow.
     */
    public DataObject getDefaultPortalDO() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PortalLayout"));
        Criteria crit = new Criteria(Column.getColumn("PortalLayout", "ISDEFAULT"), true, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("PortalLayout", "*"));

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Selects the PortalLayout row with the given PORTALID. Callers in this class test such
     * results with isEmpty, or read the single row directly with getRow.
     */
    public DataObject getCustomerPortalDetailsDo(Long portalId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PortalLayout"));
        Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"), portalId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("PortalLayout", "*"));

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Both DataObjects are read before either is changed, so each holds its own copy of its row.
     * The old default is cleared and the new one set, and merging lets one update call persist
     * both changes together.
     */
    public void markAsDefaultPortal(Long portalId) throws Exception {
        DataObject oldDefaultPortalDo = getDefaultPortalDO();
        DataObject newDefaultPortalDo = getCustomerPortalDetailsDo(portalId);

        Row portalRow = oldDefaultPortalDo.getRow("PortalLayout");
        portalRow.set("ISDEFAULT", false);
        oldDefaultPortalDo.updateRow(portalRow);

        portalRow = newDefaultPortalDo.getRow("PortalLayout");
        portalRow.set("ISDEFAULT", true);
        newDefaultPortalDo.updateRow(portalRow);

        // Merge folds the new default's changed row into the old default's object, so the single
        // update below writes the cleared flag and the set flag together.
        oldDefaultPortalDo.merge(newDefaultPortalDo);
        ResourcesUtil.getInstance().update(oldDefaultPortalDo);
    }

    /**
     * Lists every production helpdesk as accessible_portals, then drops each helpdesk already
     * mapped in PortalToHelpdesk and lists what remains as available_portals. For example,
     * production {1,2,3} with helpdesk 2 mapped gives accessible [1,2,3] and available [1,3].
     */
    public JSONObject getAvailablePortalsJson() throws Exception {
        JSONObject returnJson = new JSONObject();

        // This map is changed by the removal loop below, so accessible_portals must be serialized
        // before that loop runs.
        Map accessiblePortals = MDHSettings.getInstance().getProductionPortals();

        returnJson.put("accessible_portals", AccountUtil.getInstance().convertMapToJSON(accessiblePortals, "key", "id", "name"));

        SelectQueryImpl portalSql = new SelectQueryImpl(Table.getTable("PortalToHelpdesk"));
        portalSql.addSelectColumn(Column.getColumn("PortalToHelpdesk", "*"));

        // The mapping rows are read through getAllHelpdeskData rather than DataAccessUtil, so
        // mappings from every helpdesk count when removing entries.
        DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData(portalSql);

        // A null or empty result leaves the map untouched, so available_portals then equals
        // accessible_portals.
        if (portalDO != null && !portalDO.isEmpty()) {
            Iterator portalIT = portalDO.getRows("PortalToHelpdesk");

            while (portalIT.hasNext()) {
                Row r = (Row) portalIT.next();
                Long deptID = (Long) r.get("HELPDESKID");
                // Map keys are compared as Long helpdesk ids. A mapped id that is not among the
                // production portals is simply not found, and remove does nothing for it.
                accessiblePortals.remove(deptID);
            }
        }
        returnJson.put("available_portals", AccountUtil.getInstance().convertMapToJSON(accessiblePortals, "key", "id", "name"));
        return returnJson;
    }

    /**
     * Returns the HELPDESKID values mapped to the portal, in row order, as Long objects; the list
     * is empty when there are no mappings. associatePortals and
     * handlePortalAssociationForRetiredHelpdesk depend on the Long element type, because their
     * contains and remove calls compare against Long ids.
     */
    public ArrayList getAssociatedPortals(Long portalId) throws Exception {
        ArrayList associatedPortals = new ArrayList();
        SelectQueryImpl portalSql = new SelectQueryImpl(Table.getTable("PortalToHelpdesk"));
        portalSql.addSelectColumn(Column.getColumn("PortalToHelpdesk", "*"));

        Criteria crit = new Criteria(Column.getColumn("PortalToHelpdesk", "PORTALID"), portalId, QueryConstants.EQUAL);

        portalSql.setCriteria(crit);
        DataObject portalDO = DataAccessUtil.getInstance().get(portalSql);

        if (!portalDO.isEmpty()) {
            Iterator iter = portalDO.getRows("PortalToHelpdesk");

            while (iter.hasNext()) {
                Row buRow = (Row) iter.next();
                Long buId = (Long) buRow.get("HELPDESKID");
                associatedPortals.add(buId);
            }

        }
        return associatedPortals;
    }

    /**
     * Seeds a portal's theme by copying default-portal-theme.css to portal_<id>_theme.css in
     * custom/style/CustomerPortal under the server.dir directory. For example, portal 7 gets
     * .../CustomerPortal/portal_7_theme.css. Any failure, such as a missing source file, is logged
     * and not thrown. If server.dir is unset, string concatenation makes the path start with the
     * text null.
     */
    public void createThemesFileForPortal(Long portalID) throws Exception {
        try {
            String serverHome = System.getProperty("server.dir");
            // The same name pattern is used by updatePortalThemesFile and by the portal_css URL
            // built in getPortalLoginPlaceHolderDetails; all three must stay in step.
            String fileName = "portal_" + portalID + "_theme.css";
            String path = serverHome + File.separator + "custom" + File.separator + "style" + File.separator + "CustomerPortal" + File.separator + fileName;
            String currentDir = serverHome + File.separator + "custom" + File.separator + "style" + File.separator + "CustomerPortal" + File.separator + "default-portal-theme.css";

            File src = new File(currentDir);
            File dest = new File(path);
            // Commons IO copyFile creates a missing destination directory and overwrites an
            // existing destination file, so this also resets a customised theme to the default.
            FileUtils.copyFile(src, dest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while creating themes", e);
        }
    }

    /**
     * Wraps the default colour map in a JSON object with the same keys, for example
     * "BodyColor_BgColor": "#F5F6F7".
     */
    public JSONObject getPortalDefaultColorsJson() {
        return new JSONObject(getDefaultColors());
    }

    /**
     * The 15 keys follow the PANELNAME_PROPERTYNAME form that getPortalProperties produces, so
     * this map can be handed straight to getThemeFileContent. The values match the colour
     * properties listed in getPortalDefaultDetails.
     */
    public HashMap getDefaultColors() {
        HashMap defaultColors = new HashMap();
        defaultColors.put("BodyColor_BgColor", "#F5F6F7");
        defaultColors.put("HeaderColor_BgColor", "#2C3644");
        defaultColors.put("HeaderColor_FontColor", "#FFFFFF");
        defaultColors.put("HeaderColor_LinkColor", "#FFFFFF");
        defaultColors.put("HeaderColor_BorderColor", "#2C3644");
        defaultColors.put("FooterColor_BgColor", "#F5F5F5");
        defaultColors.put("FooterColor_FontColor", "#515151");
        defaultColors.put("FooterColor_BorderTopColor", "#D8D8D8");
        defaultColors.put("FooterColor_BorderBottomColor", "#D8D8D8");
        defaultColors.put("Search_BgColor", "#F8F8F9");
        defaultColors.put("Search_BorderBottomColor", "#E0E0E0");
        defaultColors.put("SubHeader_BgColor", "#F9F9FA");
        defaultColors.put("SubHeader_FontColor", "#333333");
        defaultColors.put("Section_BgColor", "#ffffff");
        defaultColors.put("Section_BorderColor", "#E0E0E0");
        return defaultColors;
    }

    /**
     * Builds the theme CSS by concatenating each map value into a fixed class rule; the 15 keys
     * read here are those of getDefaultColors. A missing key is concatenated as the text null, so
     * an empty map gives rules like ".body-bg{background:null;}". The footer background rule also
     * carries fixed positioning at the bottom of the page. Values are inserted exactly as stored.
     */
    public String getThemeFileContent(HashMap propertiesMap) {
        String returnStr = "/* CSS Document */"
                + "\n\n/*Body Background color*/"
                + "\n.body-bg{background:" + propertiesMap.get("BodyColor_BgColor") + ";}"
                + "\n\n/*Header section*/"
                + "\n.header-bg{background:" + propertiesMap.get("HeaderColor_BgColor") + ";}"
                + "\n.header-fnt-clr{color:" + propertiesMap.get("HeaderColor_FontColor") + ";}"
                + "\n.header-link{color:" + propertiesMap.get("HeaderColor_LinkColor") + ";}"
                + "\n.header-bdr-b{border-bottom:1px solid " + propertiesMap.get("HeaderColor_BorderColor") + "}"
                + "\n\n/*Footer section*/"
                + "\n.footer-bg{background:" + propertiesMap.get("FooterColor_BgColor") + "; position:fixed;bottom:0px;width:100%;}"
                + "\n.footer-fnt-clr{color:" + propertiesMap.get("FooterColor_FontColor") + ";}"
                + "\n.footer-bdr-t{border-top:1px solid " + propertiesMap.get("FooterColor_BorderTopColor") + ";}"
                + "\n.footer-bdr-b{border-bottom:1px solid " + propertiesMap.get("FooterColor_BorderBottomColor") + ";}"
                + "\n\n/*Search section*/"
                + "\n.search-bg{background:" + propertiesMap.get("Search_BgColor") + ";}"
                + "\n.search-bdr-b{border-bottom:1px solid " + propertiesMap.get("Search_BorderBottomColor") + ";}"
                + "\n\n/*Subheader section*/"
                + "\n.sub-header-bg{background:" + propertiesMap.get("SubHeader_BgColor") + ";}"
                + "\n.sub-header-fnt-clr{color:" + propertiesMap.get("SubHeader_FontColor") + ";}"
                + "\n\n/*Link section*/"
                + "\n.link-bg{background:" + propertiesMap.get("Section_BgColor") + ";}"
                + "\n.link-bdr{border:1px solid " + propertiesMap.get("Section_BorderColor") + ";}";

        return returnStr;
    }

    /**
     * Regenerates the portal's CSS from its stored colour properties and overwrites
     * portal_<id>_theme.css. Errors from the database read propagate to the caller, but errors
     * while writing the file are only logged. A portal with no property rows gets a file in which
     * every colour is the text null.
     */
    public void updatePortalThemesFile(Long portalID) throws Exception {
        HashMap propertiesMap = getPortalProperties(portalID);
        String fileContent = getThemeFileContent(propertiesMap);
        String serverHome = System.getProperty("server.dir");
        String fileName = "portal_" + portalID + "_theme.css";
        String path = serverHome + File.separator + "custom" + File.separator + "style" + File.separator + "CustomerPortal" + File.separator + fileName;

        try {
            File src = new File(path);
            // getBytes with no argument encodes with the JVM's default charset.
            byte[] bytes = fileContent.getBytes();
            // Commons IO writeByteArrayToFile creates missing parent directories and replaces any
            // existing content of the file.
            FileUtils.writeByteArrayToFile(src, bytes);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while writing themes to file", e);
        }
    }

    /**
     * Loads the whole portal tree with no category filter.
     */
    public DataObject getPortalDO(Long portalId) throws Exception {
        return getPortalDO(portalId, null);
    }

    /**
     * Loads a portal and its dependent rows in one query. The joins run from PortalLayout to
     * PortalToHelpdesk and PortalCategory on PORTALID, from categories to sections on CATEGORYID,
     * from sections to properties and links on SECTIONID, and from links to images on LINKID.
     * Callers then walk the tree with getRows(table, parentRow).
     */
    public DataObject getPortalDO(Long portalId, ArrayList categories) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PortalLayout"));

        Join join = new Join("PortalLayout", "PortalToHelpdesk", new String[]{"PORTALID"}, new String[]{"PORTALID"}, 1);
        sq.addJoin(join);

        join =  new Join("PortalLayout", "PortalCategory", new String[] {"PORTALID"}, new String[] {"PORTALID"}, 2);
        sq.addJoin(join);

        join = new Join("PortalCategory", "PortalSectionConfiguration", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, 2);
        sq.addJoin(join);

        join = new Join("PortalSectionConfiguration", "PortalProperties", new String[] {"SECTIONID"}, new String[] {"SECTIONID"}, 1);
        sq.addJoin(join);

        join = new Join("PortalSectionConfiguration", "PortalLinkConfiguration", new String[] {"SECTIONID"}, new String[] {"SECTIONID"}, 1);
        sq.addJoin(join);

        join = new Join("PortalLinkConfiguration", "PortalLinkImages", new String[] {"LINKID"}, new String[] {"LINKID"}, 1);
        sq.addJoin(join);
        
        sq.addSelectColumn(new Column("PortalLayout", "*"));
        sq.addSelectColumn(new Column("PortalToHelpdesk", "*"));
        sq.addSelectColumn(new Column("PortalCategory", "*"));
        sq.addSelectColumn(new Column("PortalSectionConfiguration", "*"));
        sq.addSelectColumn(new Column("PortalProperties", "*"));
        sq.addSelectColumn(new Column("PortalLinkConfiguration", "*"));
        sq.addSelectColumn(new Column("PortalLinkImages", "*"));

        // The portal id is the only restriction on the root table; every other table is limited
        // through its join path back to this row.
        Criteria crit = new Criteria(new Column("PortalLayout", "PORTALID"), portalId, QueryConstants.EQUAL);

        // When category names are given, only PortalCategory rows whose CATEGORYNAME is in the
        // list are kept, which also narrows the sections, properties and links joined beneath
        // them.
        if(categories != null) {
            Criteria categoriesCrit = new Criteria(new Column("PortalCategory", "CATEGORYNAME"), categories.toArray(), QueryConstants.IN);
            crit = crit.and(categoriesCrit);
        }

        sq.setCriteria(crit);

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Loads only the two properties_* categories and flattens each PortalProperties row into a
     * PANELNAME_PROPERTYNAME key. For example, panel HeaderColor, property FontColor and value
     * #FFFFFF give "HeaderColor_FontColor" -> "#FFFFFF". If two rows produce the same key, the
     * later row wins. The map is empty when the result has no PortalProperties table.
     */
    public HashMap getPortalProperties(Long portalId) throws Exception {
        HashMap propertiesMap = new HashMap();
        ArrayList categoriesNeeded = new ArrayList();
        categoriesNeeded.add("properties_header_and_footer");
        categoriesNeeded.add("properties_content_area");

        DataObject propertiesDO = getPortalDO(portalId, categoriesNeeded);

        if (propertiesDO.containsTable("PortalProperties")) {
            Iterator iter = propertiesDO.getRows("PortalProperties");

            while (iter.hasNext()) {
                Row propertyRow = (Row) iter.next();
                String key = ((String) propertyRow.get("PANELNAME")) + "_" + ((String) propertyRow.get("PROPERTYNAME"));
                String value = (String) propertyRow.get("VALUE");
                propertiesMap.put(key, value);
            }
        }
        return propertiesMap;
    }
 
    /**
     * Reads portal_options.form_field.value from the cached configuration. Only the exact value
     * "portals" makes the portal helpdesk-based; any other value makes it product-based. The
     * defaults in getPortalDefaultDetails set "portals". If either nested object is absent,
     * org.json's getJSONObject throws JSONException.
     */
    public boolean isPortalProductBased(Long portalId) throws Exception {
   
        JSONObject portalConfJson = getPortalConfigurationsJson(portalId);
          
        String value = portalConfJson.getJSONObject("portal_options").getJSONObject("form_field").getString("value");
        if ("portals".equals(value)) {
            return false;
        }
        return true;
    }

    /**
     * A portal whose accessible flag is false reports false without checking the section.
     * Otherwise the stored is_enabled flag of portal_options.non-logged_user_solutions is
     * returned.
     */
    public Boolean isSolutionsEnabled(Long portalId) throws Exception {
        JSONObject portalConf = getInstance().getPortalConfigurationsJson(portalId);
        if (!portalConf.getBoolean("accessible")) {
            return false;
        }
        return portalConf.getJSONObject("portal_options").getJSONObject("non-logged_user_solutions").getBoolean("is_enabled");
    }

    /**
     * Follows the same pattern as isSolutionsEnabled, returning the announcements section flag
     * from section_content_area when the portal is accessible.
     */
    public Boolean isAnnouncementsEnabled(Long portalId) throws Exception {
        JSONObject portalConf = getInstance().getPortalConfigurationsJson(portalId);
        if (!portalConf.getBoolean("accessible")) {
            return false;
        }
        return portalConf.getJSONObject("section_content_area").getJSONObject("announcements").getBoolean("is_enabled");
    }

    /**
     * The normal, non-preview path: a cached configuration is returned when present, and a freshly
     * built one is stored in the cache.
     */
    public JSONObject getPortalConfigurationsJson(Long portalId) throws Exception {
        return getPortalConfigurationsJson(portalId, false);
    }
    
    /**
     * The result holds name (taken from CONTENTTYPE), accessible, associated_portals, and one
     * object per category keyed by CATEGORYNAME. Each category object holds its sections keyed by
     * SECTIONNAME plus a custom_sections array. Preview calls rebuild every time, also include
     * disabled links, footers and custom sections, and skip the cache write. Non-preview calls
     * build only on a cache miss and then store the result under CUSTOMER_PORTAL and the portal
     * id.
     */
    public JSONObject getPortalConfigurationsJson(Long portalId, Boolean forPreview) throws Exception {
        JSONObject returnJson = (JSONObject)SCPCacheUtil.getFromCache("CUSTOMER_PORTAL", portalId);
        
        // forPreview is unboxed here, so it must not be null. A preview always bypasses the cached
        // value, even when one exists.
        if(returnJson == null || forPreview) {
        
        returnJson = new JSONObject();
        ArrayList categoriesNeeded = new ArrayList();
        categoriesNeeded.add("section_header_and_footer");
        categoriesNeeded.add("section_content_area");
        categoriesNeeded.add("portal_options");

        DataObject portalDO = getPortalDO(portalId, categoriesNeeded);

        // For an unknown portal the result stays an empty JSON object. On the non-preview path
        // that empty object is still cached, and readers such as isSolutionsEnabled then fail when
        // getBoolean finds no "accessible" key.
        if (!portalDO.isEmpty()) {
            
            Row portalRow = portalDO.getRow("PortalLayout");
            returnJson.put("name", (String) portalRow.get("CONTENTTYPE"));
            returnJson.put("accessible", (portalRow.getBoolean("ISENABLED")));
            
            JSONArray associatedPortals = new JSONArray(); 
            Iterator portalIter = portalDO.getRows("PortalToHelpdesk");
            while(portalIter.hasNext()) {
                Row helpdeskMapRow = (Row)portalIter.next();
                JSONObject portalObj = new JSONObject();
                Long helpdeskId = (Long)helpdeskMapRow.get("HELPDESKID");
                portalObj.put("id", helpdeskId);
                // The display name of each associated helpdesk is looked up one at a time through
                // MDHSettings.
                portalObj.put("name", MDHSettings.getInstance().getHelpdeskName(helpdeskId));
                associatedPortals.put(portalObj);
               
            }
            returnJson.put("associated_portals", associatedPortals);
            
            JSONObject categJson;
            JSONObject sectionObj;

            Iterator iter = portalDO.getRows("PortalCategory");
            while (iter.hasNext()) {
                Row categRow = (Row) iter.next();
                categJson = new JSONObject();
                JSONArray customSecArray = new JSONArray();

                // getRows with a parent row returns only the child rows joined to that row, here
                // the sections belonging to the current category.
                Iterator sectionsIter = portalDO.getRows("PortalSectionConfiguration", categRow);
                while (sectionsIter.hasNext()) {
                    Row sectionRow = (Row) sectionsIter.next();
                    String type = (String) sectionRow.get("TYPE");
                    String name = (String) sectionRow.get("SECTIONNAME");
                    // PRESENCE is unboxed in the enabled-or-preview checks below, so a null value
                    // in the column would throw NullPointerException.
                    Boolean isEnabled = (Boolean)sectionRow.get("PRESENCE");
                    sectionObj = new JSONObject();
                    sectionObj.put("is_enabled", isEnabled);

                    // The section type decides which extra data is attached. links adds
                    // links_array; footer adds content; registrationApproval, solutionView and
                    // formField add the value of their property row. Custom sections are collected
                    // separately. general and any other type, such as property, keep only
                    // is_enabled.
                    if (!"general".equals(type) && !"custom".equals(type)) {
                        if ("links".equals(type)) {
                            JSONArray linksArray = new JSONArray();
                            // A disabled links section outside preview still gets an empty
                            // links_array, so readers always find that key on links sections.
                            if (isEnabled || forPreview ) {

                                Iterator linksIter = portalDO.getRows("PortalLinkConfiguration", sectionRow);
                                while (linksIter.hasNext()) {
                                    Row linkRow = (Row) linksIter.next();
                                    Row linkImageRow = portalDO.getRow("PortalLinkImages", linkRow);
                                    Boolean isLinkEnabled = (Boolean) linkRow.get("PRESENCE");
                                    // Outside preview, disabled links are skipped one by one; in
                                    // preview every link appears with its own is_enabled flag.
                                    if (!isLinkEnabled && !forPreview) {
                                        continue;
                                    }
                                    JSONObject linkObj = new JSONObject();
                                    linkObj.put("id", linkRow.get("LINKID"));
                                    linkObj.put("name", linkRow.get("LINKNAME"));
                                    linkObj.put("is_enabled", isLinkEnabled);
                                    linkObj.put("url", linkRow.get("URL"));
                                    linkObj.put("description", linkRow.get("DESCRIPTION"));
                                    linkObj.put("sequence", linkRow.get("SEQUENCE"));
                                    String imagetoken = "";
                                    String imageUrl = "";
                                    // An image URL is built only when an image row with a MEDIAID
                                    // exists; otherwise imageUrl stays an empty string. The token
                                    // is issued for the link id and the current user. Example
                                    // shape:
                                    // /api/v3/customer_portals/5/categories/2/sectionconfigurations/9/links/14/images/30?key=<token>&res=64x48.
                                    if(linkImageRow != null && linkImageRow.get("MEDIAID")!= null) {
                                        imagetoken = InlineImageUtil.getInstance().getImageToken("customer_portal_link_conf", (Long) linkRow.get("LINKID"), ServiceDeskUtil.getInstance().getUserId());
                                        imageUrl = "/api/v3/customer_portals/"+portalId+"/categories/"+categRow.get("CATEGORYID")+"/sectionconfigurations/"+sectionRow.get("SECTIONID")+"/links/"+linkRow.get("LINKID")+"/images/"+linkImageRow.get("MEDIAID")+"?key="+imagetoken+"&res=64x48";
                                    }
                                    linkObj.put("imageUrl", imageUrl);                                    
                                    linksArray.put(linkObj);
                                }
                            }
                            sectionObj.put("links_array", linksArray);
                        } else if ("footer".equals(type)) {
                            // Content is omitted when the footer is disabled outside preview;
                            // getPortalLoginPlaceHolderDetails checks has("content") before
                            // reading it.
                            if (isEnabled || forPreview) {
                                String content = (String) sectionRow.get("DESCRIPTION");
                                sectionObj.put("content", content);
                            }
                        } else if ("registrationApproval".equals(type) || "solutionView".equals(type) || "formField".equals(type)) {

                            // Reads one property row linked to the section and passes its VALUE on
                            // as the stored string, for example "true" for register or "portals"
                            // for form_field.
                            Row propertyRow = portalDO.getRow("PortalProperties", sectionRow);
                            sectionObj.put("value", propertyRow.get("VALUE"));
                        }
                    }
                    // Only enabled custom sections are listed, or every custom section in preview,
                    // each with its id, title and content. Disabled custom sections outside
                    // preview leave no trace in the result.
                    if ("custom".equals(type)) {
                        if (isEnabled || forPreview) {
                            sectionObj.put("id", (Long)sectionRow.get("SECTIONID"));
                            sectionObj.put("title", name);
                            sectionObj.put("is_enabled", isEnabled);
                            sectionObj.put("content", (String)sectionRow.get("DESCRIPTION"));
                            customSecArray.put(sectionObj);
                        }
                       
                    } 
                    else {
                         // Non-custom sections are keyed by SECTIONNAME, so two sections with the
                         // same name in one category leave only the later one.
                         categJson.put(name, sectionObj);
                    }
                }
                categJson.put("custom_sections", customSecArray);
                returnJson.put((String) categRow.get("CATEGORYNAME"), categJson);
            }
        }
        // The cached entry is registered against the seven tables it was built from; preview
        // results are never cached.
        if(!forPreview) {
        ArrayList tableNames =  new ArrayList(6);
        tableNames.add("PortalLayout");
        tableNames.add("PortalToHelpdesk");
        tableNames.add("PortalCategory");
        tableNames.add("PortalSectionConfiguration");
        tableNames.add("PortalProperties");
        tableNames.add("PortalLinkConfiguration");
        tableNames.add("PortalLinkImages");
        SCPCacheUtil.addToCache("CUSTOMER_PORTAL", portalId, returnJson, tableNames);
        }
    }

        return returnJson;
    }

    /**
     * Describes the built-in portal layout as a list of five category maps, each holding a
     * "category" name and an ordered "sections" list. Every section map has name, type and
     * displaykey, and option and property sections add a "properties" list of panelname,
     * propertyname, value and displaykey maps. Category names, section names and types match what
     * getPortalConfigurationsJson reads back, and the colour values repeat getDefaultColors.
     */
    public ArrayList getPortalDefaultDetails() {
        ArrayList defaultDetails = new ArrayList();
        HashMap categoryMap = new HashMap();
        LinkedList sectionsList = new LinkedList();
        HashMap sectionMap = new HashMap();

        // A new map is created for each section before it is filled, so no two list entries share
        // one map object.
        sectionMap.put("name", "logo");
        sectionMap.put("type", "general");
        sectionMap.put("displaykey", "scp.customerportal.sections.logo");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        sectionMap.put("name", "portal_name");
        sectionMap.put("type", "general");
        sectionMap.put("displaykey", "scp.customerportal.portal.name");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        // The login, logo, portal_name and footer sections of this category are read by name in
        // getPortalLoginPlaceHolderDetails and isLoginEnabled.
        sectionMap.put("name", "login");
        sectionMap.put("type", "general");
        sectionMap.put("displaykey", "sdp.login");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        sectionMap.put("name", "header_links");
        sectionMap.put("type", "links");
        sectionMap.put("displaykey", "scp.customerportal.sections.links");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        sectionMap.put("name", "footer");
        sectionMap.put("type", "footer");
        sectionMap.put("displaykey", "scp.customerportal.sections.footer");
        sectionsList.add(sectionMap);

        // Category name used as the PortalCategory CATEGORYNAME that getPortalConfigurationsJson
        // filters and keys by.
        categoryMap.put("category", "section_header_and_footer");
        categoryMap.put("sections", sectionsList);
        defaultDetails.add(categoryMap);

        ///////////////// PORTAL SECTION/////////////// //////////////
        categoryMap = new HashMap();
        sectionsList = new LinkedList();
        sectionMap = new HashMap();

        // The search_solutions section flag controls portal_solution_css on the login page.
        sectionMap.put("name", "search_solutions");
        sectionMap.put("type", "general");
        sectionMap.put("displaykey", "sdp.home.searchsolution");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        sectionMap.put("name", "links");
        sectionMap.put("type", "links");
        sectionMap.put("displaykey", "scp.customerportal.sections.links");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        // isAnnouncementsEnabled reads this section's is_enabled flag.
        sectionMap.put("name", "announcements");
        sectionMap.put("type", "general");
        sectionMap.put("displaykey", "sdp.home.announcement.label");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        sectionMap.put("name", "recent_solutions");
        sectionMap.put("type", "general");
        sectionMap.put("displaykey", "scp.dashboard.widget.name.RecentSolutions");
        sectionsList.add(sectionMap);

        sectionMap = new HashMap();
        sectionMap.put("name", "popular_solutions");
        sectionMap.put("type", "general");
        sectionMap.put("displaykey", "sdp.home.popularsolutions");
        sectionsList.add(sectionMap);

        categoryMap.put("category", "section_content_area");
        categoryMap.put("sections", sectionsList);
        defaultDetails.add(categoryMap);

        ///////////////////PORTAL SEcTION ENDS/////////////////////////

        ///////////////////OPTIONS/////////////////////////
        categoryMap = new HashMap();
        sectionsList = new LinkedList();
        ArrayList propertiesArray = new ArrayList();
        HashMap propertiesMap = new HashMap();

        propertiesMap.put("panelname", "Portal Options");
        propertiesMap.put("propertyname", "NeedApproval");
        // Stored as the string "true"; isApprovalNeededForRegistration parses it with
        // Boolean.valueOf, so new registrations need approval by default.
        propertiesMap.put("value", "true");
        propertiesMap.put("displaykey", "");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "register");
        // A registrationApproval type makes getPortalConfigurationsJson expose this property's
        // value as register.value, and isRegisterEnabled reads register.is_enabled.
        sectionMap.put("type", "registrationApproval");
        sectionMap.put("displaykey", "scp.customerportal.sections.register");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "Portal Options");
        propertiesMap.put("propertyname", "SolutionsView");
        propertiesMap.put("value", "alltopics");
        propertiesMap.put("displaykey", "");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "non-logged_user_solutions");
        sectionMap.put("type", "solutionView");
        sectionMap.put("displaykey", "scp.customerportal.sections.solutions");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "Portal Options");
        propertiesMap.put("propertyname", "FormField");
        // The default "portals" makes isPortalProductBased return false, so submissions and
        // registrations take the helpdesk id from buId.
        propertiesMap.put("value", "portals");
        propertiesMap.put("displaykey", "");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "form_field");
        sectionMap.put("type", "formField");
        sectionMap.put("displaykey", "scp.customerportal.sections.addrequest");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        categoryMap.put("category", "portal_options");
        categoryMap.put("sections", sectionsList);
        defaultDetails.add(categoryMap);

        ///////////////////OPTIONS/////////////////////////

        ///////////////////PROPERTIES/////////////////////////
        categoryMap = new HashMap();
        sectionsList = new LinkedList();
        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        // Property panel and name join as BodyColor_BgColor, the key getThemeFileContent reads for
        // the body background.
        propertiesMap.put("panelname", "BodyColor");
        propertiesMap.put("propertyname", "BgColor");
        propertiesMap.put("value", "#F5F6F7");
        propertiesMap.put("displaykey", "scp.customerportal.properties.bodybg");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "body");
        sectionMap.put("type", "property");
        sectionMap.put("displaykey", "scp.customerportal.sections.body");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "HeaderColor");
        propertiesMap.put("propertyname", "BgColor");
        propertiesMap.put("value", "#2C3644");
        propertiesMap.put("displaykey", "scp.customerportal.properties.headerbg");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "HeaderColor");
        propertiesMap.put("propertyname", "FontColor");
        propertiesMap.put("value", "#FFFFFF");
        propertiesMap.put("displaykey", "scp.customerportal.properties.headerfontclr");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "HeaderColor");
        propertiesMap.put("propertyname", "LinkColor");
        propertiesMap.put("value", "#FFFFFF");
        propertiesMap.put("displaykey", "scp.customerportal.properties.headerlinkclr");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "HeaderColor");
        propertiesMap.put("propertyname", "BorderColor");
        propertiesMap.put("value", "#2C3644");
        propertiesMap.put("displaykey", "scp.customerportal.properties.borderbtmclr");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "header");
        sectionMap.put("type", "property");
        sectionMap.put("displaykey", "scp.customerportal.sections.header");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "FooterColor");
        propertiesMap.put("propertyname", "BgColor");
        propertiesMap.put("value", "#F5F5F5");
        propertiesMap.put("displaykey", "scp.customerportal.properties.footerbg");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "FooterColor");
        propertiesMap.put("propertyname", "FontColor");
        propertiesMap.put("value", "#515151");
        propertiesMap.put("displaykey", "scp.customerportal.properties.footerfontclr");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "FooterColor");
        propertiesMap.put("propertyname", "BorderTopColor");
        propertiesMap.put("value", "#D8D8D8");
        propertiesMap.put("displaykey", "scp.customerportal.properties.footerbordertop");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "FooterColor");
        propertiesMap.put("propertyname", "BorderBottomColor");
        propertiesMap.put("value", "#D8D8D8");
        propertiesMap.put("displaykey", "scp.customerportal.properties.footerborderbtm");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "footer");
        sectionMap.put("type", "property");
        sectionMap.put("displaykey", "scp.customerportal.sections.footer");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        // This category and properties_content_area are the two that getPortalProperties loads to
        // build the theme.
        categoryMap.put("category", "properties_header_and_footer");
        categoryMap.put("sections", sectionsList);
        defaultDetails.add(categoryMap);

        ///////////////////NEXT PROPERTY/////////////////////////
        categoryMap = new HashMap();
        sectionsList = new LinkedList();
        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "Search");
        propertiesMap.put("propertyname", "BgColor");
        propertiesMap.put("value", "#F8F8F9");
        propertiesMap.put("displaykey", "scp.customerportal.properties.searchbg");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "Search");
        propertiesMap.put("propertyname", "BorderBottomColor");
        propertiesMap.put("value", "#E0E0E0");
        propertiesMap.put("displaykey", "scp.customerportal.properties.searchborder");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "search");
        sectionMap.put("type", "property");
        sectionMap.put("displaykey", "common.search.title");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "Section");
        propertiesMap.put("propertyname", "BgColor");
        propertiesMap.put("value", "#ffffff");
        propertiesMap.put("displaykey", "scp.customerportal.properties.sectionbg");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "Section");
        propertiesMap.put("propertyname", "BorderColor");
        propertiesMap.put("value", "#E0E0E0");
        propertiesMap.put("displaykey", "scp.customerportal.properties.sectionborderclr");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "link");
        sectionMap.put("type", "property");
        sectionMap.put("displaykey", "sdp.common.link");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        propertiesArray = new ArrayList();
        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "SubHeader");
        propertiesMap.put("propertyname", "BgColor");
        propertiesMap.put("value", "#F9F9FA");
        propertiesMap.put("displaykey", "scp.customerportal.properties.subheaderbg");
        propertiesArray.add(propertiesMap);

        propertiesMap = new HashMap();

        propertiesMap.put("panelname", "SubHeader");
        propertiesMap.put("propertyname", "FontColor");
        propertiesMap.put("value", "#333333");
        propertiesMap.put("displaykey", "scp.customerportal.properties.subheaderfontclr");
        propertiesArray.add(propertiesMap);

        sectionMap = new HashMap();

        sectionMap.put("name", "sub_header");
        sectionMap.put("type", "property");
        sectionMap.put("displaykey", "scp.customerportal.sections.subheader");
        sectionMap.put("properties", propertiesArray);
        sectionsList.add(sectionMap);

        categoryMap.put("category", "properties_content_area");
        categoryMap.put("sections", sectionsList);
        defaultDetails.add(categoryMap);

        return defaultDetails;
    }

    /**
     * Creates a request for a portal visitor identified only by email. It checks that submitting
     * is enabled, takes the helpdesk from productId on product-based portals or from buId
     * otherwise, and loads that helpdesk into the thread context. It then finds the requester by
     * email, or adds one when new-user emails are processed, and adds the request through the API
     * layer. It returns summary fields of the new request, or ERRORMSG holding a resource key.
     * Missing portalId, productId, buId, email, subject or description keys throw JSONException
     * before the try block.
     */
    public JSONObject submitNLRequest(JSONObject requestDetails) throws Exception {
        Long helpdeskId = null;
        JSONObject returnJson = new JSONObject();
        Long cxPortalId = requestDetails.getLong("portalId");
        Long productId = null;
        // The enabled check reads the database directly and runs before any helpdesk context is
        // loaded.
        if (!isSubmitRequestEnabled(cxPortalId)) {
            returnJson.put("ERRORMSG", "scp.customerportal.submit.request.errormsg");
            return returnJson;
        }

        if (isPortalProductBased(cxPortalId)) {
            productId = requestDetails.getLong("productId");
            // The product lookup may yield no helpdesk; that case is reported by the null check
            // below.
            helpdeskId = SCPProductUtil.getInstance().getHelpdeskIdForProduct(productId);
        } else {
            // getLong returns a primitive that is boxed here, so on this branch helpdeskId cannot
            // be null.
            helpdeskId = requestDetails.getLong("buId");
        }
        if (helpdeskId == null) {
            returnJson.put("ERRORMSG", "scp.customerportal.submit.request.errormsg");
            return returnJson;
        }

        String emailId = requestDetails.getString("email");
        String subject = requestDetails.getString("subject");
        String desc = requestDetails.getString("description");
        String contactName = null;
        // A blank name is treated like an absent one, so the contact name passed on stays null.
        if (requestDetails.has("name") && !"".equals(requestDetails.getString("name"))) {
            contactName = requestDetails.getString("name");
        }
        try {
            // The helpdesk context must be loaded before the user lookup and request creation,
            // which run against that helpdesk; the finally block removes it.
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
            Long userID = UserAdminUtil.getInstance().getUserId(emailId);

            // An unknown email gets a new user only when processEmailFromNewUser allows it;
            // otherwise the request is refused below.
            if (userID == null && MailAPI.getInstance().processEmailFromNewUser()) {
                userID = MailAPI.getInstance().getAddedUserID(emailId, null, contactName);
            }

            if (userID != null) {
                SCPWorkOrder woBean;
                woBean = (SCPWorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                woBean.setRequesterID(userID);
                woBean.setDescription(desc);
                woBean.setSubject(subject);
                // The request's account is taken from the requester's account.
                Long accountId = AccountUtil.getInstance().getRequesterAccount(userID);
                woBean.setAccountID(accountId);
                if (productId != null) {
                    woBean.setProductID(productId);
                }
                APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woBean, null, null, true, userID, true, null);
                // Data in the result means the request was created; its nested created_by and
                // created_time objects are flattened into the reply.
                if (newRequest.er.getData() != null) {
                    JSONObject requestdetails = (JSONObject) newRequest.er.getData();
                    returnJson.put("email_id", requestdetails.getJSONObject("created_by").getString("email_id"));
                    returnJson.put("created_time", requestdetails.getJSONObject("created_time").getString("display_value"));
                    returnJson.put("description", requestdetails.getString("description"));
                    returnJson.put("id", requestdetails.getString("id"));
                    returnJson.put("subject", requestdetails.getString("subject"));
                } else {
                    // On failure the visitor is mailed the first API error message, with texts
                    // localised for the current user's locale, and the processing-error key is
                    // returned. If building or sending that mail fails, the generic error key is
                    // set instead.
                    JSONObject errorJson = newRequest.er.getResultJSON(newRequest.operation);

                    try {
                        java.util.Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
                        SDResourceBundle bnd = new SDResourceBundle(locale);
                        String mailSubject = bnd.getString("scp.customerportal.submitrequest.errormail.subject");
                        // The message is read from response_status.messages at index 0. An empty
                        // array makes getJSONObject(0) throw, which the inner catch turns into the
                        // generic error key.
                        String errorMsg = errorJson.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
                        String mailDesc = bnd.getString("scp.customerportal.submitrequest.errormail.description", new Object[]{errorMsg});
                        NotificationFactory.getInstance().sendMailNotification(emailId, mailSubject, mailDesc, null);
                        returnJson.put("ERRORMSG", "scp.customerportal.submitrequest.processrequest.error");
                        logger.log(Level.SEVERE, "Exception occured when adding the request..... {0}", errorJson);
                    } catch (Exception err) {
                        returnJson.put("ERRORMSG", "scp.customerportal.submit.request.errormsg");
                        logger.log(Level.SEVERE, "Exception occured while sending error mail:", err);
                    }
                }
            } else {
                returnJson.put("ERRORMSG", "scp.customerportal.submit.request.errormsg");
                // The email address is logged only at FINE level; the INFO line omits it.
                logger.log(Level.INFO, "User doesn't exist to submit request with email ");
                logger.log(Level.FINE, "Email id -- > {0}", emailId);
            }
        } catch (Exception e) {
            returnJson.put("ERRORMSG", "scp.customerportal.submit.request.errormsg");
            logger.log(Level.SEVERE, "Exception occured when adding the request.....", e);
        } finally {
            // Runs on every exit from the try block, so a pooled thread does not keep this
            // helpdesk's context.
            MDHThreadLocal.remove();
        }
        return returnJson;
    }

    /**
     * Returns true only when an enabled link in the two section categories points at the fixed
     * submitRequest URL and the section holding that link is also enabled. For example, an enabled
     * link inside a disabled header section gives false. It reads the database rather than the
     * cached configuration.
     */
    public boolean isSubmitRequestEnabled(Long portalId) throws Exception {
        HashMap propertiesMap = new HashMap();
        ArrayList categoriesNeeded = new ArrayList();
        categoriesNeeded.add("section_header_and_footer");
        categoriesNeeded.add("section_content_area");

        DataObject portalDO = getPortalDO(portalId, categoriesNeeded);
        Criteria crit = new Criteria(new Column("PortalLinkConfiguration", "URL"), "/sd/PortalHome.sd?mode=submitRequest", QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column("PortalLinkConfiguration", "PRESENCE"), true, QueryConstants.EQUAL));

        // getRows with a Criteria filters the link rows already loaded in the DataObject by URL
        // and PRESENCE; it does not run a new query.
        Iterator linkRows = portalDO.getRows("PortalLinkConfiguration", crit);
        while (linkRows.hasNext()) {
            Row linkRow = (Row) linkRows.next();
            // Looks up the section that owns the matched link; both the link flag and the section
            // flag must be true.
            Row secConfRow = portalDO.getRow("PortalSectionConfiguration", linkRow);
            if ((Boolean)secConfRow.get("PRESENCE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * First registration step. It checks that registering is enabled and resolves the helpdesk the
     * same way submitNLRequest does. In that helpdesk's context, when the email has no user and
     * outgoing mail is configured, it stores a RegisterList row and mails a validation link. It
     * returns SUCCESSMSG or ERRORMSG resource keys.
     */
    public JSONObject registerUser(JSONObject registerDetails) throws Exception {
        JSONObject returnJson = new JSONObject();
        Long cxPortalId = registerDetails.getLong("portalId");
        // The permission-failure key is returned when the register section is disabled in the
        // portal configuration.
        if (!isRegisterEnabled(cxPortalId)) {
            returnJson.put("ERRORMSG", "sdp.api.operation.failure.permission");
            return returnJson;
        }
        Long helpdeskId = null;

        if (isPortalProductBased(cxPortalId)) {
            Long productId = registerDetails.getLong("productId");
            helpdeskId = SCPProductUtil.getInstance().getHelpdeskIdForProduct(productId);
        } else {

            helpdeskId = registerDetails.getLong("buId");
        }
        if (helpdeskId == null) {
            returnJson.put("ERRORMSG", "scp.customerportal.register.errormsg");
            logger.log(Level.SEVERE, "Portal Id is not available");
            return returnJson;

        }
        String emailId = registerDetails.getString("email");
        String name = registerDetails.getString("name");
        String phone = null;

        // Phone is optional and stays null when absent; name and email are required and getString
        // throws when they are missing.
        if (registerDetails.has("phone")) {
            phone = registerDetails.getString("phone");
        }

        // The "value" entry must be a JSON object. The cast and the lookup happen before the try,
        // so a wrong or missing entry propagates to the caller. Its string form is stored and
        // later merged into the user by getInputUserJSON.
        JSONObject value = (JSONObject) registerDetails.get("value");


        try {
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
            Long userID = UserAdminUtil.getInstance().getUserId(emailId);

            if (userID == null) {
                // Without outgoing mail the link could not be delivered, so nothing is stored and
                // the mail-server error key is returned.
                if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("RegisterList");
                    row.set("NAME", name);
                    row.set("EMAILID", emailId);
                    row.set("PHONENO", phone);
                    row.set("VALUE", value.toString());

                    dobj.addRow(row);
                    DataObject registerDO = null;
                    // Any exception from the insert is answered with the already-registered key
                    // and an early return; the finally block still clears the helpdesk context.
                    try {
                        registerDO = ResourcesUtil.getInstance().add(dobj);
                    } catch (Exception e) {
                        returnJson.put("ERRORMSG", "scp.customerportal.register.email.registered");
                        return returnJson;
                    }

                    HashMap paramsMap = new HashMap();
                    // The generated REGISTERID and the helpdesk id are encrypted together into one
                    // token; validateRegister decrypts it and reads both back.
                    paramsMap.put("registerId", registerDO.getRow("RegisterList").get("REGISTERID"));
                    paramsMap.put("helpdeskId", helpdeskId);

                    String encData = SecurityUtil.getInstance().encryptParamValues(paramsMap, null, ServiceDeskUtil.getInstance().getSystemUser());
                    // Link shape: <scheme>://<web
                    // url>/sd/PortalHome.sd?mode=validateRegister&portalID=<id>&registerId=<token>.
                    // The token is appended as returned by encryptParamValues.
                    String urlLink = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/PortalHome.sd?mode=validateRegister&portalID=" + cxPortalId + "&registerId=" + encData;

                    // Subject and body come from the Registration_E-Mail notification template,
                    // and first_name and registration_link are filled in from userJson.
                    String subject = SCPNotificationStringParser.getInstance().getSubjectConfiguration("Registration_E-Mail");
                    String description = SCPNotificationStringParser.getInstance().getContentConfiguration("Registration_E-Mail");

                    JSONObject userJson = new JSONObject();
                    userJson.put("first_name", name);
                    userJson.put("registration_link", urlLink);

                    subject = SCPNotificationStringParser.getInstance().getNotificationStringBasedOnJSON(userJson, subject);
                    description = SCPNotificationStringParser.getInstance().getNotificationStringBasedOnJSON(userJson, description);

                    NotificationFactory.getInstance().sendMailNotificationAsHtml(emailId, subject, description, null);
                    returnJson.put("SUCCESSMSG", "scp.customerportal.register.successmsg");
                } else {
                    returnJson.put("ERRORMSG", "sdp.common.mail.serverErr");
                }
            } else {
                returnJson.put("ERRORMSG", "scp.customerportal.register.email.exists");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while Register.....", e);
            returnJson.put("ERRORMSG", "scp.customerportal.register.errormsg");

        } finally {
            MDHThreadLocal.remove();
        }
        return returnJson;
    }

    /**
     * Second registration step. It decrypts the token and loads its helpdesk. If the RegisterList
     * row still exists and no user has the email, it imports a user from the stored fields and, on
     * success, deletes the row, so reopening the link yields the already-validated key. The
     * outcome goes into the registrationInfo request attribute. That attribute is an empty JSON
     * object after an exception inside the try.
     */
    public void validateRegister(HttpServletRequest request) throws Exception {
        // Long.valueOf throws NumberFormatException for a missing or non-numeric portalID, so past
        // this line cxPortalId is never null.
        Long cxPortalId = Long.valueOf(request.getParameter("portalID"));
        String encRegisterId = request.getParameter("registerId");
        JSONObject returnJson = new JSONObject();
        if (cxPortalId != null && encRegisterId != null) {
            // Decryption and parsing of helpdeskId sit outside the try, so a bad token propagates
            // and registrationInfo is not set.
            HashMap paramsMap = (HashMap) SecurityUtil.getInstance().decryptParamValues(encRegisterId);
            Long helpdeskId = Long.parseLong((String) paramsMap.get("helpdeskId"));
            try {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RegisterList"));
                Criteria crit = new Criteria(Column.getColumn("RegisterList", "REGISTERID"), paramsMap.get("registerId"), QueryConstants.EQUAL);

                sq.setCriteria(crit);
                sq.addSelectColumn(Column.getColumn("RegisterList", "*"));

                DataObject registerDO = DataAccessUtil.getInstance().get(sq);

                if (!registerDO.isEmpty()) {
                    Row row = registerDO.getFirstRow("RegisterList");
                    String name = (String) row.get("NAME");
                    String email = (String) row.get("EMAILID");
                    // The stored email is trimmed and lowercased before the lookup, and the same
                    // form becomes the login name.
                    email = email.trim().toLowerCase();
                    String contactNo = (String) row.get("PHONENO");
                    String customerFields = (String) row.get("VALUE");

                    Long userID = UserAdminUtil.getInstance().getUserId(email);
                    if (userID == null) {

                        JSONObject userDetails = new JSONObject();
                        userDetails.put("first_name", name);
                        userDetails.put("name", name);
                        userDetails.put("phone", contactNo);
                        userDetails.put("email_id", email);
                        // Stored extra fields are merged in after the core fields are set, so they
                        // cannot replace name, phone or email.
                        getInputUserJSON(customerFields, userDetails);
                        String successMsg = null;
                        // With approval needed, the user is created with REGISTERED status and no
                        // login name or password. Otherwise the email becomes the login name,
                        // paired with a password from getUserPassword.
                        if (isApprovalNeededForRegistration(cxPortalId)) {
                            userDetails.put("org_user_status", "REGISTERED");
                            successMsg = "scp.customerportal.register.mail.success.apporval.waiting";
                        } else {
                            userDetails.put("login_name", email);
                            userDetails.put("password", ServiceDeskUtil.getInstance().getUserPassword());
                            successMsg = "scp.customerportal.register.mail.success";
                        }
                        userID = UserAPIUtil.getInstance().importNewUserInSchedule(userDetails);
                        // The row is deleted only when the import returned a user id, so a failed
                        // import leaves the link usable.
                        if (userID != null) {
                            returnJson.put("SUCCESSMSG", successMsg);
                            Criteria regCrit = new Criteria(new Column("RegisterList", "REGISTERID"), paramsMap.get("registerId"), QueryConstants.EQUAL);

                            DataAccessUtil.getInstance().delete(regCrit);
                        }
                    } else {
                        returnJson.put("ERRORMSG", "scp.customerportal.register.email.exists");
                    }
                } else {
                    returnJson.put("ERRORMSG", "scp.customerportal.register.mail.already.validated");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while Creating user.....", e);
            } finally {
                MDHThreadLocal.remove();
            }
        }

        request.setAttribute("registrationInfo", returnJson);

    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case; any other stored value,
     * including a missing one, gives false.
     */
    public Boolean isApprovalNeededForRegistration(Long cxPortalId) throws Exception {
        JSONObject portalConf = getPortalConfigurationsJson(cxPortalId);
        String value = portalConf.getJSONObject("portal_options").getJSONObject("register").getString("value");

        return Boolean.valueOf(value);
    }

    /**
     * Reads portal_options.register.is_enabled from the cached configuration.
     */
    public boolean isRegisterEnabled(Long cxPortalId) throws Exception {
        JSONObject portalConf = getPortalConfigurationsJson(cxPortalId);
        boolean isEnabled = portalConf.getJSONObject("portal_options").getJSONObject("register").getBoolean("is_enabled");
        return isEnabled;

    }

    /**
     * Reads the login section flag of section_header_and_footer from the cached configuration.
     */
    public boolean isLoginEnabled(Long cxPortalId) throws Exception {
        JSONObject portalConf = getPortalConfigurationsJson(cxPortalId);
        boolean isEnabled = portalConf.getJSONObject("section_header_and_footer").getJSONObject("login").getBoolean("is_enabled");
        return isEnabled;

    }

    /**
     * Builds the values that fill the login page template. An inaccessible portal gets only
     * is_portal_accessible false, and a disabled login adds only is_enabled false. Otherwise each
     * section flag becomes an empty CSS string or "display: none", alongside the encoded portal
     * name, header link HTML, footer content, the theme URL, localised labels and the portal home
     * URL.
     */
    public JSONObject getPortalLoginPlaceHolderDetails(HttpServletRequest request, Long cxPortalId) throws Exception {

        JSONObject portalConf = getPortalConfigurationsJson(cxPortalId);

        JSONObject loginPagePlaceHolders = new JSONObject();
        // Accessibility is decided by SCPDeskUtil here, not by the accessible flag inside the
        // configuration.
        boolean isPortalAccessible = SCPDeskUtil.getInstance().isCXPortalAccessible(cxPortalId);

        if (!isPortalAccessible) {
            loginPagePlaceHolders.put("is_portal_accessible", false);
            return loginPagePlaceHolders;
        }
        loginPagePlaceHolders.put("is_portal_accessible", true);
        boolean isEnabled = portalConf.getJSONObject("section_header_and_footer").getJSONObject("login").getBoolean("is_enabled");
        loginPagePlaceHolders.put("is_enabled", isEnabled);

        if (isEnabled) {
            JSONObject dataJson = portalConf.getJSONObject("section_header_and_footer");
            if (dataJson.getJSONObject("logo").getBoolean("is_enabled")) {
                loginPagePlaceHolders.put("portal_logo_css", "");
                loginPagePlaceHolders.put("portal_logo_header", HeaderUtil.getInstance().getLogoURL(request));
            } else {
                loginPagePlaceHolders.put("portal_logo_css", "display: none");
                loginPagePlaceHolders.put("portal_logo_header", "");
            }

            if (dataJson.getJSONObject("portal_name").getBoolean("is_enabled")) {
                // The portal name is HTML-encoded before it is placed into the page.
                loginPagePlaceHolders.put("portal_name", XSSEncoder.getInstance().encodeHTML(portalConf.getString("name")));
            } else {
                loginPagePlaceHolders.put("portal_name", "");
            }

            if (!portalConf.getJSONObject("section_content_area").getJSONObject("search_solutions").getBoolean("is_enabled")) {
                loginPagePlaceHolders.put("portal_solution_css", "display: none");
            } else {
                loginPagePlaceHolders.put("portal_solution_css", "");

            }

            if (dataJson.getJSONObject("links").getBoolean("is_enabled")) {
                String value = "";
                JSONArray linksArray = dataJson.getJSONObject("links").getJSONArray("links_array");
                for (int i = 0; i < linksArray.length(); i++) {
                    JSONObject linkObj = linksArray.getJSONObject(i);
                    // Links are appended in array order. Each URL is encoded as an HTML attribute
                    // and each name as HTML text, so a link named Help gives <a href='...'
                    // aria-label='link' class='fr mr30'><span class='header-link'>Help</span></a>.
                    value = value + "<a href='" + XSSEncoder.getInstance().encodeHTMLAttribute(linkObj.getString("url")) + "' aria-label='link' class='fr mr30'><span class='header-link'>" + XSSEncoder.getInstance().encodeHTML(linkObj.getString("name")) + "</span></a>";

                }
                loginPagePlaceHolders.put("portal_header_links", value);
            } else {
                loginPagePlaceHolders.put("portal_header_links", "");
            }

            if (dataJson.getJSONObject("footer").getBoolean("is_enabled")) {
                loginPagePlaceHolders.put("footer_css", "");

                if (dataJson.getJSONObject("footer").has("content")) {
                    loginPagePlaceHolders.put("portal_footer_content", dataJson.getJSONObject("footer").getString("content"));
                } else {
                    loginPagePlaceHolders.put("portal_footer_content", "");
                }

            } else {
                loginPagePlaceHolders.put("footer_css", "display: none"); // to hide footer content
                loginPagePlaceHolders.put("portal_footer_content", "");
            }

            if (portalConf.getJSONObject("portal_options").getJSONObject("register").getBoolean("is_enabled")) {
                loginPagePlaceHolders.put("register_css", "");
            } else {
                loginPagePlaceHolders.put("register_css", "display: none");
            }

            // The current-time query string makes the URL differ on each call, so browsers fetch
            // the theme file again after updatePortalThemesFile rewrites it.
            loginPagePlaceHolders.put("portal_css", "/custom/style/CustomerPortal/portal_" + cxPortalId + "_theme.css?" + System.currentTimeMillis());

            // Labels are localised with the locale of the current user.
            java.util.Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);
            loginPagePlaceHolders.put("search_solutions_content", bnd.getString("sdp.home.searchsolution"));
            loginPagePlaceHolders.put("home_content", bnd.getString("common.home"));
            loginPagePlaceHolders.put("login_content", bnd.getString("sdp.login"));
            loginPagePlaceHolders.put("new_user_content", bnd.getString("mdm.new_user"));
            loginPagePlaceHolders.put("register_content", bnd.getString("scp.customerportal.register"));
            loginPagePlaceHolders.put("portal_home", "/sd/PortalHome.sd?mode=showPortalPage&portalID=" + cxPortalId);
        }

        return loginPagePlaceHolders;
    }

    /**
     * Enabling when isMDHSetup is false associates the default helpdesk automatically. When
     * isMDHSetup is true, enabling requires at least one existing association; otherwise
     * SDPAPIException is thrown before the update, so the stored flag is unchanged. Disabling only
     * clears the flag.
     */
    public void enableOrDisablePortal(Long portalId, boolean enablePortal) throws Exception {
        DataObject portalDO = getCustomerPortalDetailsDo(portalId);
        Row portalRow = portalDO.getRow("PortalLayout");

        if (enablePortal) {
            portalRow.set("ISENABLED", true);
            portalDO.updateRow(portalRow);

            if (!MDHSettings.getInstance().isMDHSetup()) {
                JSONObject helpdeskObj = new JSONObject();
                JSONArray inputArray = new JSONArray();
                helpdeskObj.put("id", MDHSettings.getInstance().getDefaultHelpdeskId());
                inputArray.put(helpdeskObj);

                // Runs before the enabled flag is saved. The mapping it adds means the
                // unmapped-portal disabling step inside associatePortals does not match this
                // portal, and the update below then stores it as enabled.
                associatePortals(portalId, inputArray, false);
            } else {
                ArrayList assoicatedPortals = getAssociatedPortals(portalId);

                if (assoicatedPortals.size() == 0) {
                    logger.log(Level.SEVERE, "No portals associated to enable Customer portal");
                    throw new SDPAPIException("scp.customerportal.noportals.associated.errormsg", 4002);
                }
            }
        } else {
            portalRow.set("ISENABLED", false);
            portalDO.updateRow(portalRow);
        }
        ResourcesUtil.getInstance().update(portalDO);
    }

    /**
     * Selects every PortalLayout row whose ISENABLED flag is true.
     */
    public DataObject getEnabledPortalDO() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PortalLayout"));
        Criteria crit = new Criteria(Column.getColumn("PortalLayout", "ISENABLED"), true, QueryConstants.EQUAL);

        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("PortalLayout", "*"));

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Wraps each helpdesk id as an {"id": id} object and delegates with isFromAPI false, so the
     * setup check is skipped.
     */
    public void associatePortals(Long portalId, ArrayList helpdeskArray) throws Exception {
        JSONArray inputArray = new JSONArray();

        for (int i = 0; i < helpdeskArray.size(); i++) {
            JSONObject helpdeskObj = new JSONObject();
            helpdeskObj.put("id", helpdeskArray.get(i));
            inputArray.put(helpdeskObj);
        }
        associatePortals(portalId, inputArray, false);
    }

    /**
     * Makes the given helpdesks the portal's association set and enforces the rules that follow.
     * Missing mappings are inserted, and the listed helpdesks' mappings to other portals are
     * deleted. Helpdesks previously mapped to this portal but not listed lose every mapping, and
     * any portal left with no mapping is disabled. Example: portal 5 holds {1,2}, input {2,3},
     * portal 8 holds {3}: mapping 5->3 is inserted, 8->3 and every mapping of 1 are deleted, and
     * portal 8 is disabled if it has nothing left.
     */
    public void associatePortals(Long portalId, JSONArray helpdeskArray, boolean isFromAPI) throws Exception {

        // Only API callers are refused when isMDHSetup is false; internal callers pass false and
        // always proceed.
        if (isFromAPI && !MDHSettings.getInstance().isMDHSetup()) {
            logger.log(Level.SEVERE, "User doesn't have provision to associate portals");
            throw new SDPAPIException("sdp.msp.api.v3.authorization.failure", 4002);
        }

        ArrayList helpdeskList = new ArrayList();
        DataObject associationDO = ResourcesUtil.getInstance().constructDataObject();
        Row associationRow = null;
        ArrayList associatedHelpdesks = getAssociatedPortals(portalId);

        for (int i = 0; i < helpdeskArray.length(); i++) {

            Long helpdeskId = helpdeskArray.getJSONObject(i).getLong("id");
            // helpdeskId is a Long, so contains and the remove below compare by value and
            // remove(Object) is chosen, not remove(int). Removing matched ids leaves
            // associatedHelpdesks holding only the mappings that are no longer listed.
            if (!associatedHelpdesks.contains(helpdeskId)) {
                associationRow = new Row("PortalToHelpdesk");
                associationRow.set("PORTALID", portalId);
                associationRow.set("HELPDESKID", helpdeskArray.getJSONObject(i).get("id"));
                associationDO.addRow(associationRow);
            } else {
                associatedHelpdesks.remove(helpdeskId);
            }

            helpdeskList.add(helpdeskId);
        }

        // Drop the given helpdesks' links to other portals and this portal's links that are no longer listed
        Criteria crit = new Criteria(new Column("PortalToHelpdesk", "HELPDESKID"), helpdeskList.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(new Column("PortalToHelpdesk", "PORTALID"), portalId, QueryConstants.NOT_EQUAL));
        // This criterion matches by helpdesk id alone, with no portal condition.
        Criteria crit2 = new Criteria(new Column("PortalToHelpdesk", "HELPDESKID"), associatedHelpdesks.toArray(), QueryConstants.IN);
        crit = crit.or(crit2);
        ResourcesUtil.getInstance().delete(crit);

        // New mappings are inserted after the deletion, in a separate call.
        ResourcesUtil.getInstance().add(associationDO);

        // The subquery selects portals with no PortalToHelpdesk row: the joined PORTALID is null
        // for them.
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("PortalLayout"));
        Join join = new Join("PortalLayout", "PortalToHelpdesk", new String[]{"PORTALID"}, new String[]{"PORTALID"}, 1);

        subquery.addJoin(join);
        subquery.addSelectColumn(Column.getColumn("PortalLayout", "PORTALID"));

        Criteria subCrit = new Criteria(Column.getColumn("PortalToHelpdesk", "PORTALID"), (Object) null, QueryConstants.EQUAL);
        subquery.setCriteria(subCrit);

        DerivedColumn column = new DerivedColumn("PORTALID", subquery);
        Criteria updateQueryCrit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"), (Object) column, QueryConstants.IN);
        UpdateQueryImpl updateSql = new UpdateQueryImpl("PortalLayout");
        updateSql.setCriteria(updateQueryCrit);
        // Every portal without a mapping is disabled, not only the one passed in.
        updateSql.setUpdateColumn("ISENABLED", false);

        ResourcesUtil.getInstance().update(updateSql);
    }

    /**
     * Formats a SecureRandom int as hex padded to eight digits; a negative int also prints as
     * eight digits, so the substring keeps the whole text. The image goes into request attribute
     * "<from>_captcha_image" and the text into session attribute "<from>_captcha_text", so
     * "register" gives register_captcha_image and register_captcha_text. When the generator
     * returns null, nothing is set and any earlier session text stays.
     */
    public void generateCaptchaImage(HttpServletRequest request, String from) throws Exception {

        String captchaText = String.format("%08x", new SecureRandom().nextInt());
        captchaText = captchaText.substring(0, 8);
        String captchaImage = new CaptchaGenerator().getCaptchaImage(captchaText);
        if (captchaImage != null) {
            request.setAttribute(from + "_captcha_image", captchaImage);
            request.getSession().setAttribute(from + "_captcha_text", captchaText);
        }

    }

    /**
     * Compares the given text with the session text for the same prefix by exact, case-sensitive
     * equality. A null input, or no stored text, returns false. The session value is left in place
     * after the check.
     */
    public boolean isVaildCaptcha(HttpServletRequest request, String from, String captcha) throws Exception {

        String generatedCaptcha = (String) request.getSession().getAttribute(from + "_captcha_text");
        if (captcha != null && captcha.equals(generatedCaptcha)) {
            
            return true;
        }
        return false;

    }

    /**
     * Finds the portal mapped to the retired helpdesk and re-associates the portal's remaining
     * helpdesks through associatePortals, whose deletion of unlisted mappings removes the retired
     * one. Nothing happens when the helpdesk has no mapping.
     */
    public void handlePortalAssociationForRetiredHelpdesk(Long helpdeskId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("PortalToHelpdesk", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);

        Long cxPortalId = (Long) DBUtilities.getInstance().getResultObject("PortalToHelpdesk", crit, "PORTALID");

        if (cxPortalId != null) {
            ArrayList associatedPortals = getAssociatedPortals(cxPortalId);
            // helpdeskId is a Long, so this is remove(Object) and drops the element with that
            // value.
            associatedPortals.remove(helpdeskId);

            associatePortals(cxPortalId, associatedPortals);
        }
    }

    /**
     * Returns the PORTALID of a mapping row for the helpdesk, or null when the helpdesk is
     * unmapped.
     */
    public Long getCustomerPortalIdOfHelpdesk(Long helpdeskId) throws Exception {
        SelectQueryImpl portalSql = new SelectQueryImpl(Table.getTable("PortalToHelpdesk"));
        portalSql.addSelectColumn(Column.getColumn("PortalToHelpdesk", "*"));

        Criteria crit = new Criteria(Column.getColumn("PortalToHelpdesk", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);

        portalSql.setCriteria(crit);
        DataObject portalDO = DataAccessUtil.getInstance().get(portalSql);

        if (!portalDO.isEmpty()) {
            Row assocRow = portalDO.getRow("PortalToHelpdesk");
            return (Long) assocRow.get("PORTALID");
        }
        return null;
    }

    /**
     * Merges stored registration JSON into userDetails. Keys containing "udf_" go into a nested
     * user_udf_fields object. Other keys are copied only when userDetails lacks them and they are
     * not org_user_status, login_name or password. For example,
     * {"udf_dept":"IT","mobile":"1","name":"X"} adds user_udf_fields {"udf_dept":"IT"} and mobile,
     * and keeps the name already set.
     */
    private void getInputUserJSON(String userJsonSting, JSONObject userDetails) throws Exception {
        JSONObject userJson = new JSONObject(userJsonSting);
        Iterator itr = userJson.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            // contains, not startsWith, so any key with udf_ anywhere in it, such as user_udf_x,
            // goes into the nested object.
            if (key.contains("udf_")) {
                // An existing user_udf_fields object is extended in place; otherwise a new one is
                // created on the first udf key.
                if (userDetails.has("user_udf_fields")) {
                    JSONObject udffields = userDetails.getJSONObject("user_udf_fields");
                    udffields.put(key, userJson.getString(key));
                    userDetails.put("user_udf_fields", udffields);
                } else {
                    JSONObject udffields = new JSONObject();
                    udffields.put(key, userJson.getString(key));
                    userDetails.put("user_udf_fields", udffields);
                }
            } else if (!userDetails.has(key) && !"org_user_status".equals(key) && !"login_name".equals(key) && !"password".equals(key)) {
                userDetails.put(key, userJson.getString(key));
            }
        }
    }

    public HashMap getTransientObjForCustomerPortalCalls(HashMap map) throws Exception {
        return getTransientObjForCustomerPortalCalls(map, null);
    }

    /**
     * Marks a transient map so that isCallMadeFromCustomerPortal recognises the API call, creating
     * the map when null. cx_PortalID is added only when a portal id is given. The map passed in is
     * changed and returned.
     */
    public HashMap getTransientObjForCustomerPortalCalls(HashMap map, Long cxPortalId) throws Exception {
        if (map == null) {
            map = new HashMap();
        }
        map.put("isV3CallFromCustomerPortal", true);
        if (cxPortalId != null) {
            map.put("cx_PortalID", cxPortalId);
        }
        return map;
    }

    /**
     * Parses the value's toString, so a Boolean true or the string "true" in any case gives true;
     * a missing request or value gives false.
     */
    public boolean isCallMadeFromCustomerPortal(APIRequest apiRequest) throws Exception {
        if (apiRequest != null && apiRequest.getTransientValue("isV3CallFromCustomerPortal") != null) {
            return Boolean.parseBoolean(apiRequest.getTransientValue("isV3CallFromCustomerPortal").toString());
        }
        return false;
    }

    /**
     * Returns the portal id only for calls marked as portal calls that carry a numeric
     * cx_PortalID. A non-numeric value is caught and falls through to the final null.
     */
    public Long getCxPortalIdFromAPIRequest(APIRequest apiRequest) throws Exception {
        if (isCallMadeFromCustomerPortal(apiRequest)) {
            if (apiRequest != null && apiRequest.getTransientValue("cx_PortalID") != null) {
                try {
                    return Long.valueOf(apiRequest.getTransientValue("cx_PortalID").toString());
                } catch (NumberFormatException e) {
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Removes every top-level key not in requiredFields, iterating over a copy of the key set so
     * that removal does not disturb the loop. Each required user field is then replaced by an
     * object holding only its name. userFields is narrowed in place by retainAll. Example: keys
     * {id, subject, requester}, required {id, requester}, user {requester, technician} gives {id,
     * requester:{name}}.
     */
    public void removeUnwantedFieldsFromResponseForCustomerPortal(EntityBeanObject entityJson, Set<String> requiredFields, Set<String> userFields) throws Exception {
        Set<String> keys = new HashSet<>(entityJson.keySet());
        keys.removeAll(requiredFields);
        for (String key : keys) {
            entityJson.remove(key);
        }
        if(userFields != null && !userFields.isEmpty()) {
            userFields.retainAll(requiredFields);
            for(String field : userFields) {
                JSONObject userObj = new JSONObject();
                userObj.put("name", entityJson.getJSONObject(field).getString("name"));
                entityJson.put(field, userObj);
            }
        }
    }
    
    /**
     * Returns all PortalLayout rows from the CXPORTALS_DO cache entry, which is registered against
     * the PortalLayout table. On a miss it queries the table and stores the result before
     * returning it.
     */
    public DataObject getAllPortalDetailsDOFromCache() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("PortalLayout");
        DataObject portalsDO = (DataObject) SCPCacheUtil.getFromCache("CXPORTALS_DO", tableNames, false);
        if (portalsDO == null) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PortalLayout"));
            sq.addSelectColumn(Column.getColumn("PortalLayout", "*"));
            portalsDO = DataAccessUtil.getInstance().get(sq);
            SCPCacheUtil.addToCache("CXPORTALS_DO", portalsDO, tableNames);
        }
        return portalsDO;
    }

}
