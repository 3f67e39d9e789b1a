package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.dto.DTObject;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes, changes and removes the service desk's help desks (the v3 "portal" entity's add, its owners' and licence's
 * change, its delete; MDHApiHandler, MDHApiListener). A help desk is its HelpDeskDetails row, in state New, with its
 * kind, description and licence, and its owners (HelpDeskOwners). Without the several-help-desk setup (MDHSettings) the
 * help desks share their data, so a new one gets no copy of its own; its files (theme, scripts, translations) are those
 * MDHUtil keeps per help desk, and go with it.
 */
public class MDHFactory {

    private static final Logger LOGGER = Logger.getLogger(MDHFactory.class.getName());

    /**
     * The help desk of the input's "portal" ({name, type: {id}, owners: [{id}], description, license_details: {name}}),
     * whose id is put into it; status 200, else the failure's.
     */
    public DTObject addNewHelpDesk(JSONObject input) throws Exception {
        JSONObject portal = input.getJSONObject("portal");
        DataObject helpdesk = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("HelpDeskDetails");
        row.set("NAME", portal.getString("name").trim());
        row.set("INTERNALNAME", portal.getString("name").trim());
        row.set("TYPEID", portal.getJSONObject("type").getLong("id"));
        row.set("STATUSID", MDHSettings.getInstance().getPortalStatusId("New"));
        row.set("DESCRIPTION", portal.optString("description", null));
        row.set("LICENSE_COMPONENT_NAME", licenseName(portal));
        row.set("ISDEFAULT", Boolean.FALSE);
        row.set("IS_ALLUSER_AS_REQUESTER", Boolean.FALSE);
        row.set("ORDERINDEX", MDHSettings.getInstance().getHelpdeskDetails().size() + 1);
        helpdesk.addRow(row);
        Long helpdeskId = (Long) DataAccess.add(helpdesk).getFirstValue("HelpDeskDetails", "HELPDESKID");
        MDHSettings.getInstance().newlyCreatedHelpdeskId = helpdeskId;
        setOwners(helpdeskId, portal.getJSONArray("owners"));
        portal.put("id", helpdeskId);
        LOGGER.log(Level.INFO, "The help desk {0} ({1}) is made", new Object[]{portal.getString("name"), helpdeskId});
        return success();
    }

    /**
     * The owners (isOwnersAssigned) and the licence (isLicenseAllocated; none when license_details is absent) of the
     * help desk of the bean's id, as its update gives them.
     */
    public DTObject updateHelpDesk(JSONObject portal) throws Exception {
        Long helpdeskId = portal.getLong("id");
        if (portal.optBoolean("isOwnersAssigned")) {
            DataAccess.delete(new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0));
            setOwners(helpdeskId, portal.getJSONArray("owners"));
        }
        if (portal.optBoolean("isLicenseAllocated")) {
            DataObject helpdesk = DBUtilities.getInstance().getRows("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), helpdeskId, 0));
            Row row = helpdesk.getRow("HelpDeskDetails");
            row.set("LICENSE_COMPONENT_NAME", licenseName(portal));
            helpdesk.updateRow(row);
            DataAccess.update(helpdesk);
        }
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
        return success();
    }

    /** The help desk of the given id ({id}) goes, with its owners and the files MDHUtil keeps for it. */
    public DTObject deleteHelpdesk(JSONObject portal) throws Exception {
        Long helpdeskId = portal.getLong("id");
        DataAccess.delete(new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), helpdeskId, 0));
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
        MDHUtil files = MDHUtil.getInstance();
        files.deleteDefaultTheme(helpdeskId);
        files.deleteCustomFiles(helpdeskId);
        files.deleteTranslationFiles(helpdeskId);
        files.deleteSSPFolder(helpdeskId);
        files.deleteZiaBotJSON(helpdeskId);
        files.deleteAssociatedFiles(new File(System.getProperty("server.dir") + File.separator + "custom" + File.separator + helpdeskId));
        LOGGER.log(Level.INFO, "The help desk {0} is deleted", helpdeskId);
        return success();
    }

    private void setOwners(Long helpdeskId, JSONArray owners) throws Exception {
        DataObject rows = ResourcesUtil.getInstance().constructDataObject();
        for (int i = 0; i < owners.length(); i++) {
            Row owner = new Row("HelpDeskOwners");
            owner.set("HELPDESKID", helpdeskId);
            owner.set("USERID", owners.getJSONObject(i).getLong("id"));
            rows.addRow(owner);
        }
        DataAccess.add(rows);
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
    }

    private static String licenseName(JSONObject portal) {
        JSONObject license = portal.optJSONObject("license_details");
        return license == null ? null : license.optString("name", null);
    }

    private static DTObject success() {
        DTObject dto = new DTObject();
        dto.statusCode = 200;
        dto.message = "success";
        return dto;
    }
}
