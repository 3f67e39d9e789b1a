/*
 * Imports CI relationships one row at a time. Each row's CI names, relationship type and optional
 * CI type names are validated, and each name is resolved to a single CIID that the current user
 * may see. "Runs On" becomes a reversed "Runs" pair, and the ids go to
 * CMDBUtil.addRelationshipForCI. Each row yields one string: "EMPTYROW", "SUCCESS" or numbered
 * error messages such as "1. ... 2. ...". The shared singleton keeps the resource bundle and
 * locale built from the user id current when it was first constructed. All case-folding
 * comparisons use that locale.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ImportCIRelationshipUtil {

    private Logger logger = null;
    private static ImportCIRelationshipUtil util = null;
    /**
     * Message bundle and locale are set once in the constructor, and every error text and
     * lower-casing below goes through them.
     */
    private SDResourceBundle bnd = null;
    Locale locale;

    /**
     * Failures while reading the user id, bundle or locale are printed and swallowed, so bnd or
     * locale can be left null.
     */
    public ImportCIRelationshipUtil() {
        try {
            this.logger = Logger.getLogger(ImportCIRelationshipUtil.class.getName());
            this.bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            this.locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance and its
     * user-specific bundle and locale.
     */
    public static synchronized ImportCIRelationshipUtil getInstance() throws Exception {
        if (util == null) {
            util = new ImportCIRelationshipUtil();
        }
        return util;
    }

    /**
     * Returns a map holding either "ciid" or "error". An unknown type name fails before any query.
     * For example, two CIs named "db01" give "ambiguous" when no type was given and "tooambiguous"
     * when one was; zero rows give "cinotfound".
     */
    private HashMap getCI(String ciName, String ciType) throws ServiceDeskException, Exception {
        Long ciID = null;
        int length = 0;
        Long ciTypeId = null;
        HashMap result = new HashMap();
        if (ciType != null && !ciType.equals("")) {
            ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
            if (ciTypeId == null) {
                result.put("error", this.bnd.getString("ae.cmdb.importcirelationships.error.citypenotfound", new String[]{ciType}));
                return result;
            }
        }

        Iterator ciRow = getCIRowFromDB(ciName, ciTypeId);
        // Counts at most two rows, which is enough to tell a unique match from an ambiguous one;
        // ciID keeps the first row's id.
        while (ciRow.hasNext()) {
            length++;
            if (length > 1) {
                break;
            }

            Row ciR = (Row) ciRow.next();
            ciID = (Long) ciR.get("CIID");
        }
        if (length > 1 && ciTypeId == null) {
            result.put("error", this.bnd.getString("ae.cmdb.importcirelationships.error.ambiguous", new String[]{ciName}));
        } else if (length > 1) {
            result.put("error", this.bnd.getString("ae.cmdb.importcirelationships.error.tooambiguous", new String[]{ciName}));
        } else {
            if (ciID == null) {
                result.put("error", this.bnd.getString("ae.cmdb.importcirelationships.error.cinotfound", new String[]{ciName}));
            } else if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (!(ServiceDeskUtil.getInstance().isRestrictedAccess()) || !(CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciID)))) {
                result.put("error", this.bnd.getString("ae.cmdb.importcirelationships.error.cinotfound", new String[]{ciName}));
            } else {
                result.put("ciid", ciID);
            }
        }

        return result;

    }

    /**
     * Looks up SoftwareList by name with an extra CITYPEID condition. The loop keeps the last
     * matching row's SOFTWAREID, and the result is null when nothing matches.
     */
    private Long getSoftwareID(String softwareName) throws ServiceDeskException, Exception {
        Long softwareID = null;
        DataObject slDO = null;
        Iterator slRow = null;
        SelectQueryImpl slsql = new SelectQueryImpl(new Table("SoftwareList"));

        slsql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        slsql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        slsql.addSelectColumn(Column.getColumn("SoftwareList", "CITYPEID"));

        Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false);
        cri = cri.and(new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), null, 1));

        slsql.setCriteria(cri);

        slDO = DataAccessUtil.getInstance().get(slsql);
        slRow = slDO.getRows("SoftwareList", cri);

        while (slRow.hasNext()) {

            Row slR = (Row) slRow.next();
            softwareID = (Long) slR.get("SOFTWAREID");

        }

        return softwareID;

    }

    /**
     * Same as the five-argument form with no CI types, so both names are matched across all types.
     */
    public String addRelationship(String ci1, String ci2, String relationshipType) {
        return addRelationship(ci1, ci2, relationshipType, null, null);
    }

    /**
     * Returns null when the row is usable, "EMPTYROW" when all three main fields are blank, and a
     * message otherwise. Empty type strings count as no type. Names and types are trimmed and
     * lower-cased in the locale before comparing. Example: ci1 "web" typed "Server" and ci2 "Web"
     * untyped yield "ambiguous" naming "Web", the CI that lacks a type.
     */
    public String validateInput(String ci1, String ci2, String relationshipType, String ci1Type, String ci2Type) {

        if ("".equals(ci1Type)) {
            ci1Type = null;
        }
        if ("".equals(ci2Type)) {
            ci2Type = null;
        }
        if ((ci1 == null || ci1.trim().equals("")) && (ci2 == null || ci2.trim().equals("")) && (relationshipType == null || relationshipType.trim().equals(""))) {
            return "EMPTYROW";
        } else if ((ci1 == null || ci1.trim().equals("")) || (ci2 == null || ci2.trim().equals("")) || (relationshipType == null || relationshipType.trim().equals(""))) {
            return this.bnd.getString("ae.cmdb.importcirelationships.error.emptyfield");
        } else if (ci1Type != null && ci2Type != null) {
            if (ci1.trim().toLowerCase(locale).equals(ci2.trim().toLowerCase(locale)) && ci1Type.trim().toLowerCase(locale).equals(ci2Type.trim().toLowerCase(locale))) {
                return this.bnd.getString("ae.cmdb.importcirelationships.error.samecis");
            }

        } else if (ci1Type == null && ci2Type == null) {
            if (ci1.trim().toLowerCase(locale).equals(ci2.trim().toLowerCase(locale))) {
                return this.bnd.getString("ae.cmdb.importcirelationships.error.samecis");
            }

        } else if (ci1.trim().toLowerCase(locale).equals(ci2.trim().toLowerCase(locale))) {
            return ci1Type != null ? this.bnd.getString("ae.cmdb.importcirelationships.error.ambiguous", new String[]{ci2}) : this.bnd.getString("ae.cmdb.importcirelationships.error.ambiguous", new String[]{ci1});
        }
        return null;
    }

    /**
     * Keeps collecting problems instead of returning at the first one, so a row can report several
     * numbered errors. errorNumber supplies the next number, and each message ends with a space.
     */
    public String addRelationship(String ci1, String ci2, String relationshipType, String ci1Type, String ci2Type) {

        Long ciID1 = null;
        Long ciID2 = null;
        HashMap relAttrMap = new HashMap();
        String error = "";
        Integer errorNumber = 1;
        try {
            String runsOn = "";
            String runs = "";
            // Outside IT helpdesk mode both names stay empty. Validation rejects a blank type, so
            // the Runs and Runs On branches below cannot match then.
            if (MDHSettings.getInstance().isITHelpdesk()) {
                runsOn = CMDBUtil.getInstance().getEditedRelationshipType("Runs On").toLowerCase(locale);
                runs = CMDBUtil.getInstance().getEditedRelationshipType("Runs").toLowerCase(locale);
            }
            error = validateInput(ci1, ci2, relationshipType, ci1Type, ci2Type);
            if (error != null) {
                if (error.equals("EMPTYROW")) {
                    return error;
                } else {
                    return errorNumber + ". " + error;
                }
            } else {
                error = "";
            }
            // "Runs On" is stored as the reverse "Runs" relationship
            if (relationshipType.trim().toLowerCase(locale).equals(runsOn)) {
                // Names and types are swapped together so each type stays with its CI. For
                // example, "App" Runs On "Srv" becomes "Srv" with "App" under the lower-cased Runs
                // type.
                String t = ci1;
                ci1 = ci2;
                ci2 = t;
                t = ci1Type;
                ci1Type = ci2Type;
                ci2Type = t;
                relationshipType = runs;
            }

            // A missing type id is recorded but the CI lookups still run, so the same row also
            // reports bad CI names.
            Long relationshipTypeId = CMDBUtil.getInstance().getRelationshipTypeId(relationshipType);
            if (relationshipTypeId == null) {
                error = error + errorNumber.toString() + ". " + this.bnd.getString("ae.cmdb.importcirelationships.error.relationshiptypenotfound", new String[]{(relationshipType)}) + " ";
                errorNumber++;
            }
            HashMap ci = getCI(ci1, ci1Type);

            if (ci.containsKey("error")) {
                error = error + errorNumber.toString() + ". " + ci.get("error") + " ";
                errorNumber++;
            } else {
                ciID1 = (Long) ci.get("ciid");
            }

            ci = getCI(ci2, ci2Type);

            // For Runs, a failed second lookup is not recorded: ciID2 is simply null, and the
            // software lookup below may fill it or report softwarenotaci.
            if (relationshipType.trim().toLowerCase(locale).equals(runs) || !ci.containsKey("error")) {
                ciID2 = (Long) ci.get("ciid");
            } else {
                error = error + errorNumber.toString() + ". " + ci.get("error") + " ";
                errorNumber++;
            }
            if (relationshipType.trim().toLowerCase(locale).equals(runs) && ciID1 != null) {
                boolean status = false;

                if (isSoftwareCI(ciID2) && isServerOrWS(ciID1)) {
                    relAttrMap.put("isSWIns", "true");
                }
                // Only when ci2Type exactly equals the edited "Software" type name is ci2 looked
                // up in SoftwareList. ciID2 is then replaced by that SOFTWAREID, which may be
                // null.
                String softwareCI = CMDBUtil.getInstance().getEditedCIType("Software");
                if (ci2Type != null && ci2Type.equals(softwareCI)) {
                    ciID2 = getSoftwareID(ci2);

                    if (ciID2 != null && isSoftwareCI(ciID2) && isServerOrWS(ciID1)) {
                        relAttrMap.put("isSwIns", "true");
                    }
                }

                // The duplicate-installation check runs only when the first CI has a SystemInfo
                // record. A duplicate returns just that one numbered message, without the errors
                // collected so far.
                if (ciID2 == null) {
                    error = error + errorNumber.toString() + ". " + this.bnd.getString("ae.cmdb.importcirelationships.error.softwarenotaci", new String[]{ci2});
                    errorNumber++;
                } else if (isServerOrWS(ciID1)) {
                    status = isDuplicateSWInstallation(ciID2, ciID1);
                }

                if (ciID1 != null && ciID2 != null && status) {
                    return (new Integer(errorNumber)).toString() + ". " + this.bnd.getString("ae.cmdb.importcirelationships.error.duplicaterelationship", new String[]{ci1, ci2});
                }
            }
            else {
                // Every relationship that does not take the Runs branch, including Runs with an
                // unresolved first CI, is sent with isSWIns "false".
                relAttrMap.put("isSWIns", "false");
            }

            // Adds the relationship only when the type id and both CI ids are known. The form
            // holds ciID1 as the source and a one-element checkbox array with ciID2.
            if (relationshipTypeId != null && ciID1 != null && ciID2 != null) {
                if (ciID1 != null && ciID2 != null) {
                    AddRelationshipForWSForm form = new AddRelationshipForWSForm();
                    String[] cis = new String[1];
                    form.setciId((ciID1.toString()));
                    cis[0] = ciID2.toString();
                    form.setCheckbox(cis);
                    form.setRelationshipTypeId(relationshipTypeId.toString());
                    form.setAllAttrDataHash(relAttrMap);

                    CMDBUtil.getInstance().addRelationshipForCI(form);
                }
            }
        } catch (Exception e) {
            // A thrown message exactly equal to "Relationship already added." becomes the numbered
            // duplicate message. Any other exception gives the generic text. Either way the errors
            // collected so far are replaced.
            if ("Relationship already added.".equals(e.getMessage())) {
                error = errorNumber.toString() + ". " + this.bnd.getString("ae.cmdb.importcirelationships.error.duplicaterelationship", new String[]{ci1, ci2});
                errorNumber++;
            } else {
                error = this.bnd.getString("ae.cmdb.importcirelationships.error.generic");
            }
            logger.log(Level.SEVERE, "Exception", e);
        }

        // The reference comparison works here because an untouched error still holds the interned
        // "" literal assigned above, while any message built by concatenation is a different
        // object.
        if (error != "") {
            return error;
        } else {
            return "SUCCESS";
        }
    }

    /**
     * CI joins PortalUsers on CIID, and PortalUsers.CIID joins SDUser.USERID. The query filters on
     * portal-user STATUS (a RESIGNED condition or null), the name, and the type when one is given.
     * Rows are then read back from the CI table with the name and type criteria.
     */
    private Iterator getCIRowFromDB(String ciName, Long ciTypeId) throws Exception {

        DataObject ciDO = null;
        SelectQueryImpl cisql = new SelectQueryImpl(new Table("CI"));
        String ciid[] = {"CIID"};
        String ciid2[] = {"CIID"};
        String sduserid[] = {"USERID"};

        Join portalUserJoin = new Join("CI", "PortalUsers", ciid, ciid2, 1);
        cisql.addJoin(portalUserJoin);
        Join sduserJoin = new Join("PortalUsers", "SDUser", ciid2, sduserid, 1);
        cisql.addJoin(sduserJoin);

        cisql.addSelectColumn(Column.getColumn("CI", "CIID"));
        cisql.addSelectColumn(Column.getColumn("CI", "CINAME"));
        cisql.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
        cisql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        cisql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        cisql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        cisql.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
        Iterator ciRow = null;
        Criteria ciCriteria = new Criteria(Column.getColumn("CI", "CINAME"), ciName, 0, false);
        Criteria sdUserCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 3, false);
        Criteria sdUserIsNullCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), null, 0);
        Criteria finalCriteria = sdUserCriteria.or(sdUserIsNullCriteria);
        finalCriteria = finalCriteria.and(ciCriteria);
        if (ciTypeId != null) {
            finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0));
            ciCriteria = ciCriteria.and(new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0));
        }

        cisql.setCriteria(finalCriteria);
        ciDO = DataAccessUtil.getInstance().get(cisql);

        ciRow = ciDO.getRows("CI", ciCriteria);

        // No exact name match: fall back to a pattern match on the name
        if (!ciRow.hasNext()) {
            ciCriteria = new Criteria(Column.getColumn("CI", "CINAME"), ciName + ".*", 2, false);
            if (ciTypeId != null) {
                ciCriteria = ciCriteria.and(new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0));
            }

            cisql.setCriteria(ciCriteria);
            ciDO = DataAccessUtil.getInstance().get(cisql);
            ciRow = ciDO.getRows("CI", ciCriteria);

        }

        return ciRow;
    }

    /**
     * Two lookups: the CI's RESOURCEID from Resources, then a SoftwareInfo row with that id as
     * WORKSTATIONID and the given SOFTWAREID. It is true whenever a SOFTWAREINFOID comes back.
     */
    private boolean isDuplicateSWInstallation(Long sID, Long ciID) throws Exception {
        Long swInfoId = null;
        Long resourceId = null;
        Long wsId = null;
        Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"), ciID, 0);
        resourceId = (Long) DBUtilities.getInstance().getResultObject("Resources", resourceCriteria, "RESOURCEID");

        Criteria swInfoCriteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceId, 0);
        swInfoCriteria = swInfoCriteria.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), sID, 0));
        swInfoId = (Long) DBUtilities.getInstance().getResultObject("SoftwareInfo", swInfoCriteria, "SOFTWAREINFOID");

        if (swInfoId == null) {
            return false;
        }
        return true;
    }

    /**
     * Maps the CI to its RESOURCEID and is true when SystemInfo has a row whose WORKSTATIONID
     * equals that id.
     */
    private boolean isServerOrWS(Long ciID) throws Exception {
        Long wsId = null;
        Long resourceId = null;
        Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"), ciID, 0);
        resourceId = (Long) DBUtilities.getInstance().getResultObject("Resources", resourceCriteria, "RESOURCEID");

        Criteria systemInfoCriteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);
        wsId = (Long) DBUtilities.getInstance().getResultObject("SystemInfo", systemInfoCriteria, "WORKSTATIONID");

        if (wsId == null) {
            return false;
        }
        return true;
    }

    /**
     * True when the CI's type has OTHERMAPTO "Software Installation", judged by whether the
     * fetched DataObject contains CI rows.
     */
    private Boolean isSoftwareCI(Long ciid) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
        sql.addJoin(new Join("CI", "CIType", new String[]{"CITYPEID"}, new String[]{"TYPEID"}, 1));
        sql.addSelectColumn(Column.getColumn("CI", "CIID"));
        sql.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
        sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
        sql.addSelectColumn(Column.getColumn("CIType", "OTHERMAPTO"));

        Criteria cri = new Criteria(Column.getColumn("CI", "CIID"), ciid, 0);
        cri = cri.and(new Criteria(Column.getColumn("CIType", "OTHERMAPTO"), ("Software Installation"), 0));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("CI")) {
            return true;
        }
        return false;

    }
}
