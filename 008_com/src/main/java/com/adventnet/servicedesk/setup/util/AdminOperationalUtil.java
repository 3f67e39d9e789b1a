package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The administrator's operations on support groups (QueueDefinition with their technicians, Queue_Technician),
 * departments (DepartmentDefinition) and sites (SDOrganization, SiteDefinition), and on the settings that a site takes
 * from the default settings (SiteConfigSettings: for each configuration, 1 operational hours, 2 holidays,
 * 3 departments, 4 support groups, 5 business rules, 6 SLAs, 7 technicians' sites, 8 related settings, the site
 * refers to another site's, or to the default, copies the default ones, or keeps its own). The default departments
 * and groups are those without a site; a site that copies them holds same-named copies.
 */
public class AdminOperationalUtil {

    private static final Logger LOGGER = Logger.getLogger(AdminOperationalUtil.class.getName());

    private static final AdminOperationalUtil INSTANCE = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return INSTANCE;
    }

    /** The sites (their names by their ids) that refer, for the configuration, to the site (null: to the default settings). */
    public Map getSitesForSiteConfig(Long referredSiteId, int configId) throws Exception {
        Map<Long, String> sites = new LinkedHashMap<>();
        for (Object siteId : SiteUtil.getInstance().getSitesForConfig(configId, SiteUtil.REFER_STRING_CONSTANT, referredSiteId)) {
            sites.put((Long) siteId, ServiceDeskUtil.getInstance().getSiteName((Long) siteId));
        }
        return sites;
    }

    /** The sites that copy the configuration's default settings. */
    public ArrayList getCopyDefaultSettingsSites(Integer configId) throws Exception {
        return SiteUtil.getInstance().getCopyDefaultSettingsSites(configId);
    }

    /** The site whose settings of the configuration the site uses: the one it refers to (null: the default), else itself. */
    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        Row setting = DBUtilities.getInstance().getTheFirstRow("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL)));
        if (setting != null && SiteUtil.REFER_STRING_CONSTANT.equals(setting.get("SETTINGDETAIL"))) {
            return (Long) setting.get("REFER_TO_SITE_ID");
        }
        return siteId;
    }

    /** Keeps the new site's choice for each configuration (the form's; refer where it makes none). */
    public void setSiteConfigurationSettings(Long siteId, SiteDefForm form) throws Exception {
        String[] settings = {form.getOperationalHoursSetting(), form.getHolidaysSetting(), form.getDepartmentsSetting(), form.getGroupsSetting(),
                form.getRulesSetting(), form.getSlaSetting(), form.getAssocTechSetting(), form.getRelatedSettings()};
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        for (int config = 1; config <= settings.length; config++) {
            String setting = settings[config - 1] == null ? SiteUtil.REFER_STRING_CONSTANT : settings[config - 1];
            Row row = new Row("SiteConfigSettings");
            row.set("SITEID", siteId);
            row.set("CONFIGID", config);
            row.set("SETTINGDETAIL", setting);
            row.set("REFER_TO_SITE_ID", null);
            dataObject.addRow(row);
        }
        ResourcesUtil.getInstance().add(dataObject);
        if (SiteUtil.REFER_STRING_CONSTANT.equals(settings[6] == null ? SiteUtil.REFER_STRING_CONSTANT : settings[6])) {
            addUserSiteMappingEntries(siteId);
        }
    }

    /** Gives the technicians of the default site the site too (a site that refers to the default technicians' sites). */
    public void addUserSiteMappingEntries(Long siteId) throws Exception {
        addUserSiteMappingEntries(ServiceDeskUtil.getInstance().getDefaultSiteId(), siteId);
    }

    /**
     * A new site whose technicians' sites refer to another site's (parentSiteId; null: the default site's, when its
     * technicians' setting refers) gives that site's technicians the new site too.
     */
    public void handleUserSiteMappingEntries(Long parentSiteId, Long siteId) throws Exception {
        if (parentSiteId != null) {
            addUserSiteMappingEntries(parentSiteId, siteId);
        } else if (getReferedSiteID(siteId, 7) == null) {
            addUserSiteMappingEntries(siteId);
        }
    }

    private void addUserSiteMappingEntries(Long fromSite, Long siteId) throws Exception {
        if (fromSite == null || fromSite.equals(siteId)) {
            return;
        }
        List technicians = DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), fromSite, QueryConstants.EQUAL), "USERID");
        List mapped = DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "USERID");
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        for (Object userId : technicians) {
            if (!mapped.contains(userId)) {
                Row row = new Row("UserSiteMapping");
                row.set("USERID", userId);
                row.set("SITEID", siteId);
                dataObject.addRow(row);
            }
        }
        if (!dataObject.isEmpty()) {
            ResourcesUtil.getInstance().add(dataObject);
        }
    }

    /** A site that keeps or copies its own operational hours starts with the default site's (OperationalHourSiteMapping). */
    public void addOperationalHoursToCopySite(Long siteId) throws Exception {
        Criteria ofSite = new Criteria(Column.getColumn("OperationalHourSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL);
        if (DBUtilities.getInstance().getTheFirstRow("OperationalHourSiteMapping", ofSite) != null) {
            return;
        }
        Row defaultHours = DBUtilities.getInstance().getTheFirstRow("OperationalHourSiteMapping",
                new Criteria(Column.getColumn("OperationalHourSiteMapping", "SITEID"), ServiceDeskUtil.getInstance().getDefaultSiteId(), QueryConstants.EQUAL));
        Object hours = defaultHours != null ? defaultHours.get("OPERATIONALHOURID")
                : DBUtilities.getInstance().getTheFirstRow("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, QueryConstants.EQUAL)).get("OPERATIONALHOURSDEFID");
        Row row = new Row("OperationalHourSiteMapping");
        row.set("OPERATIONALHOURID", hours);
        row.set("SITEID", siteId);
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
    }

    /** Removes the copies (in the sites that copy the defaults) of the default group (Queue) or department that the criteria names. */
    public void deleteReferingSiteConfigs(Criteria criteria, String type) throws Exception {
        Criteria copies = getCopiesCriteria(criteria, type);
        if (copies != null) {
            DataAccess.delete(copies);
        }
    }

    private Criteria getCopiesCriteria(Criteria criteria, String type) throws Exception {
        String table = getDefinitionTable(type);
        List sites = getCopyDefaultSettingsSites("Queue".equals(type) ? 4 : 3);
        return sites.isEmpty() ? null : criteria.and(new Criteria(Column.getColumn(table, "SITEID"), sites.toArray(), QueryConstants.IN));
    }

    private String getDefinitionTable(String type) {
        return "Queue".equals(type) ? "QueueDefinition" : "DepartmentDefinition";
    }

    /**
     * Carries the edit of a default group (Queue) or department (the one idCriteria names; before, its rows before
     * the edit) over to its copies in the sites that copy the defaults, which oldNameCriteria finds by its old name.
     */
    public void updateReferredSitesSettings(DataObject before, String type, Criteria idCriteria, Criteria oldNameCriteria, SelectQueryImpl copiesQuery) throws Exception {
        String table = getDefinitionTable(type);
        Row edited = DBUtilities.getInstance().getTheFirstRow(table, idCriteria);
        Criteria copiesCriteria = getCopiesCriteria(oldNameCriteria, type);
        if (edited == null || copiesCriteria == null) {
            return;
        }
        DataObject copies = DBUtilities.getInstance().getRows(table, copiesCriteria);
        String nameColumn = "Queue".equals(type) ? "QUEUENAME" : "DEPTNAME";
        for (Iterator<?> rows = copies.getRows(table); rows.hasNext();) {
            Row copy = (Row) rows.next();
            copy.set(nameColumn, edited.get(nameColumn));
            if ("Queue".equals(type)) {
                copy.set("DESCRIPTION", edited.get("DESCRIPTION"));
            } else {
                copy.set("DEPTHEADID", edited.get("DEPTHEADID"));
            }
            copies.updateRow(copy);
        }
        ResourcesUtil.getInstance().update(copies);
    }

    /** As above, for the edit that the form made. */
    public void updateReferredSitesSettings(DataObject before, String type, Criteria idCriteria, Criteria oldNameCriteria, SelectQueryImpl copiesQuery, AddCIForm form) throws Exception {
        updateReferredSitesSettings(before, type, idCriteria, oldNameCriteria, copiesQuery);
    }

    /**
     * Carries a new default group (Queue) or department (its rows as added) over to its copies, made under the same
     * name (nameCriteria) in the sites that copy the defaults (their CIs, ciIds): they get its other details too.
     */
    public void addConfigToReferedSites(DataObject added, String type, Criteria nameCriteria, ArrayList ciIds) throws Exception {
        String table = getDefinitionTable(type);
        String idColumn = "Queue".equals(type) ? "QUEUEID" : "DEPTID";
        updateReferredSitesSettings(added, type, new Criteria(Column.getColumn(table, idColumn), added.getFirstValue(table, idColumn), QueryConstants.EQUAL), nameCriteria, null);
    }

    /** The groups that the criteria names (of the site, when given), with their technicians. */
    public DataObject getQueueDefintionDO(Long siteId, Criteria criteria) throws Exception {
        if (siteId != null) {
            criteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL).and(criteria);
        }
        DataObject queues = DBUtilities.getInstance().getRows("QueueDefinition", criteria);
        List queueIds = new ArrayList();
        for (Iterator<?> rows = queues.getRows("QueueDefinition"); rows.hasNext();) {
            queueIds.add(((Row) rows.next()).get("QUEUEID"));
        }
        if (!queueIds.isEmpty()) {
            queues.merge(DBUtilities.getInstance().getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueIds.toArray(), QueryConstants.IN)));
        }
        return queues;
    }

    /** The departments that the criteria names (of the site, when given). */
    public DataObject getDepartmentDefDO(Long siteId, Criteria criteria) throws Exception {
        if (siteId != null) {
            criteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL).and(criteria);
        }
        return DBUtilities.getInstance().getRows("DepartmentDefinition", criteria);
    }

    /** A new group of the form (its name, description, site and technicians), to be added with its CI. */
    public DataObject addQueueDefinition(QueueDefForm form, boolean addEmailInDB) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row queue = new Row("QueueDefinition");
        setQueue(queue, form);
        dataObject.addRow(queue);
        addTechnicians(dataObject, queue, form.getQueueTechnicians());
        return dataObject;
    }

    private void setQueue(Row queue, QueueDefForm form) {
        queue.set("QUEUENAME", form.getQueueName() != null ? form.getQueueName() : form.getCiName());
        queue.set("DESCRIPTION", form.getCiDescription() != null ? form.getCiDescription() : form.getDescription());
        queue.set("SITEID", getSiteId(form.getQueueSITEID()));
    }

    private Long getSiteId(String site) {
        return site == null || site.trim().isEmpty() || "null".equals(site) || "-1".equals(site) || "0".equals(site) ? null : Long.valueOf(site.trim());
    }

    private void addTechnicians(DataObject dataObject, Row queue, String[] technicians) throws Exception {
        for (String technician : technicians == null ? new String[0] : technicians) {
            if (technician != null && !technician.trim().isEmpty()) {
                Row row = new Row("Queue_Technician");
                row.set("QUEUEID", queue.get("QUEUEID"));
                row.set("TECHNICIANID", Long.valueOf(technician.trim()));
                dataObject.addRow(row);
            }
        }
    }

    /** The group of the form (getQueueID) with its name, description and site as the form gives them, to be saved with its CI. */
    public DataObject saveQueueDefinition(QueueDefForm form) throws Exception {
        DataObject dataObject = getQueueDefintionDO(null, new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), Long.valueOf(form.getQueueID()), QueryConstants.EQUAL));
        Row queue = dataObject.getFirstRow("QueueDefinition");
        setQueue(queue, form);
        dataObject.updateRow(queue);
        return dataObject;
    }

    /** The group's technicians made those of the form. */
    public DataObject updateQueueDetails(DataObject dataObject, QueueDefForm form) throws Exception {
        Row queue = dataObject.getFirstRow("QueueDefinition");
        if (dataObject.containsTable("Queue_Technician")) {
            dataObject.deleteRows("Queue_Technician", (Criteria) null);
        }
        addTechnicians(dataObject, queue, form.getQueueTechnicians());
        return dataObject;
    }

    /** A new department of the form (its name, site and head), to be added with its CI. */
    public DataObject addDepartmentInfo(DepartmentDefForm form) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row department = new Row("DepartmentDefinition");
        setDepartment(department, form);
        dataObject.addRow(department);
        return dataObject;
    }

    private void setDepartment(Row department, DepartmentDefForm form) {
        department.set("DEPTNAME", form.getDepartmentName() != null ? form.getDepartmentName() : form.getCiName());
        // the department page names its site "location" (DepartmentDefAction reads it there), a CI's form "ciSite"
        department.set("SITEID", getSiteId(form.getLocation() != null ? form.getLocation() : form.getCiSite()));
        department.set("DEPTHEADID", form.getDepartmentHeadID() == null || form.getDepartmentHeadID().trim().isEmpty() ? null : Long.valueOf(form.getDepartmentHeadID().trim()));
    }

    /** The department of the form (getDeptId) with its name, site and head as the form gives them, to be saved with its CI. */
    public DataObject saveDepartmentInfo(DepartmentDefForm form) throws Exception {
        DataObject dataObject = getDepartmentDefDO(null, new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), Long.valueOf(form.getDeptId()), QueryConstants.EQUAL));
        Row department = dataObject.getFirstRow("DepartmentDefinition");
        setDepartment(department, form);
        dataObject.updateRow(department);
        return dataObject;
    }

    /**
     * Adds the site of the form (SiteDefForm: its name, description and region, by id or name) as an organisation
     * (SDOrganization) and its site (SiteDefinition); returns the rows added.
     */
    public DataObject addSiteInfo(ActionForm actionForm, Long userId, boolean isDefault) throws Exception {
        SiteDefForm form = (SiteDefForm) actionForm;
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row organization = new Row("SDOrganization");
        organization.set("NAME", form.getSiteName().trim());
        organization.set("DESCRIPTION", form.getDescription());
        organization.set("CREATEDTIME", System.currentTimeMillis());
        dataObject.addRow(organization);
        Row site = new Row("SiteDefinition");
        site.set("SITEID", organization.get("ORG_ID"));
        site.set("ISDEFAULT", isDefault);
        site.set("REGIONID", getRegionId(form.getRegion()));
        dataObject.addRow(site);
        if (form.getCity() != null || form.getStreet() != null || form.getCountry() != null) {
            Row address = new Row("AaaPostalAddress");
            setAddress(address, form);
            dataObject.addRow(address);
            Row link = new Row("SDOrgPostalAddr");
            link.set("ORG_ID", organization.get("ORG_ID"));
            link.set("POSTALADDR_ID", address.get("POSTALADDR_ID"));
            dataObject.addRow(link);
        }
        dataObject = ResourcesUtil.getInstance().add(dataObject);
        LOGGER.log(Level.INFO, "Site {0} added by {1}", new Object[] {form.getSiteName(), userId});
        return dataObject;
    }

    private Long getRegionId(String region) throws Exception {
        if (region == null || region.trim().isEmpty() || "None".equalsIgnoreCase(region.trim())) {
            return null;
        }
        if (region.trim().matches("\\d+")) {
            return Long.valueOf(region.trim());
        }
        return (Long) DBUtilities.getInstance().getResultObject("RegionDefinition", new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), region.trim(), QueryConstants.EQUAL), "REGIONID");
    }

    /**
     * Deletes the contact rows (infoTable, e.g. AaaContactInfo) that the owner's link rows (linkTable, e.g.
     * SDOrgContactInfo, whose ownerColumn holds the owner) name in linkColumn.
     */
    public void deleteEntityContactInfo(String linkTable, String linkColumn, String ownerColumn, String infoTable, String infoColumn, Long ownerId) throws Exception {
        List ids = DBUtilities.getInstance().getResultVector(linkTable, new Criteria(Column.getColumn(linkTable, ownerColumn), ownerId, QueryConstants.EQUAL), linkColumn);
        if (!ids.isEmpty()) {
            DataAccess.delete(new Criteria(Column.getColumn(infoTable, infoColumn), ids.toArray(), QueryConstants.IN));
        }
    }

    /**
     * Mails the portal's administrators (role SDAdmin) the system log entry (SystemLog, by its id) of an operation
     * that could not be done (e.g. site-association: a site still in use); the initiator gets no copy.
     */
    public void sendNotificationToPortalAdmins(Long logId, String type, int initiator) throws Exception {
        Row log = DBUtilities.getInstance().getTheFirstRow("SystemLog", new Criteria(Column.getColumn("SystemLog", "LOGID"), logId, QueryConstants.EQUAL));
        List admins = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");
        if (log == null || admins == null) {
            return;
        }
        String subject = log.get("MODULE") + " - " + log.get("COMPONENT") + ": " + log.get("DETAILS");
        for (Object admin : admins) {
            Long adminId = Long.valueOf(admin.toString());
            String email = adminId.longValue() == initiator ? null : ServiceDeskUtil.getInstance().getUserEMailID(adminId);
            if (email != null && !email.trim().isEmpty()) {
                String messageId = NotificationFactory.getInstance().sendMailNotification(email, subject, (String) log.get("MESSAGE"));
                NotificationFactory.getInstance().populateNotificationTable(adminId, (long) initiator, subject, (String) log.get("MESSAGE"), type, messageId, email);
            }
        }
    }

    /**
     * The group (QueueDefinition, by its id) with its technicians (Queue_Technician), its notifications of requests
     * added to it or left unpicked in it (QueueEscalation), the users they go to (EscalateToN, with their AaaUser rows)
     * and its mail addresses (Queue_Email).
     */
    public DataObject getQDetails(Long queueId) throws Exception {
        DataObject queue = getQueueDefintionDO(null, new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL));
        DataObject escalations = DBUtilities.getInstance().getRows("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueId, QueryConstants.EQUAL));
        queue.merge(escalations);
        List escalateToIds = new ArrayList();
        for (Iterator<?> rows = escalations.getRows("QueueEscalation"); rows.hasNext();) {
            Object escalateToId = ((Row) rows.next()).get("ESCALATETOID");
            if (escalateToId != null) {
                escalateToIds.add(escalateToId);
            }
        }
        if (!escalateToIds.isEmpty()) {
            DataObject users = DBUtilities.getInstance().getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), QueryConstants.IN));
            queue.merge(users);
            List userIds = new ArrayList();
            for (Iterator<?> rows = users.getRows("EscalateToN"); rows.hasNext();) {
                userIds.add(((Row) rows.next()).get("USERID"));
            }
            if (!userIds.isEmpty()) {
                queue.merge(DBUtilities.getInstance().getRows("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds.toArray(), QueryConstants.IN)));
            }
        }
        queue.merge(DBUtilities.getInstance().getRows("Queue_Email", new Criteria(Column.getColumn("Queue_Email", "QUEUEID"), queueId, QueryConstants.EQUAL)));
        return queue;
    }

    /** Adds the technicians (their ids) to the group (its id, or the id of its row still to be added). */
    public DataObject addTechsToQDO(DataObject dataObject, Object queueId, String[] technicians) throws Exception {
        Row queue = new Row("QueueDefinition");
        queue.set("QUEUEID", queueId);
        addTechnicians(dataObject, queue, technicians);
        return dataObject;
    }

    /** As addConfigToReferedSites, where no CIs of the copies are named. */
    public void addConfigToReferedSites(DataObject added, String type, Criteria nameCriteria) throws Exception {
        addConfigToReferedSites(added, type, nameCriteria, null);
    }

    /**
     * The site (its organisation, SDOrganization, and SiteDefinition) with its postal address (AaaPostalAddress, through
     * SDOrgPostalAddr) and contact details (AaaContactInfo, through SDOrgContactInfo); empty for no such site.
     */
    public DataObject getSiteDetails(Long siteId) throws Exception {
        DataObject site = DBUtilities.getInstance().getRows("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
        site.merge(DBUtilities.getInstance().getRows("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL)));
        mergeLinked(site, "SDOrgPostalAddr", "POSTALADDR_ID", "AaaPostalAddress", siteId);
        mergeLinked(site, "SDOrgContactInfo", "CONTACTINFO_ID", "AaaContactInfo", siteId);
        return site;
    }

    private void mergeLinked(DataObject site, String linkTable, String idColumn, String infoTable, Long siteId) throws Exception {
        DataObject links = DBUtilities.getInstance().getRows(linkTable, new Criteria(Column.getColumn(linkTable, "ORG_ID"), siteId, QueryConstants.EQUAL));
        if (links.containsTable(linkTable)) {
            site.merge(links);
            site.merge(DBUtilities.getInstance().getRows(infoTable, new Criteria(Column.getColumn(infoTable, idColumn), links.getFirstValue(linkTable, idColumn), QueryConstants.EQUAL)));
        }
    }

    /**
     * Saves the site (its rows as getSiteDetails read them) as the form gives it: name, description, region, time zone,
     * postal address and contact details (added where the site had none); returns the rows saved.
     */
    public DataObject updateSiteInfo(SiteDefForm form, DataObject site, javax.servlet.http.HttpServletRequest request) throws Exception {
        Row organization = site.getFirstRow("SDOrganization");
        organization.set("NAME", form.getSiteName().trim());
        organization.set("DESCRIPTION", form.getDescription());
        site.updateRow(organization);
        Row definition = site.getFirstRow("SiteDefinition");
        definition.set("REGIONID", getRegionId(form.getRegion()));
        definition.set("TIMEZONEID", form.getTimeZone());
        site.updateRow(definition);
        Row address = site.containsTable("AaaPostalAddress") ? site.getFirstRow("AaaPostalAddress") : new Row("AaaPostalAddress");
        setAddress(address, form);
        saveLinked(site, address, "SDOrgPostalAddr", "POSTALADDR_ID", organization.get("ORG_ID"));
        Row contact = site.containsTable("AaaContactInfo") ? site.getFirstRow("AaaContactInfo") : new Row("AaaContactInfo");
        contact.set("EMAILID", form.getOrganizationEmail());
        contact.set("LANDLINE", form.getOrganizationPhone());
        contact.set("FAX", form.getOrganizationFax());
        contact.set("WEB_URL", form.getOrganizationUrl());
        saveLinked(site, contact, "SDOrgContactInfo", "CONTACTINFO_ID", organization.get("ORG_ID"));
        return ResourcesUtil.getInstance().update(site);
    }

    private void setAddress(Row address, SiteDefForm form) {
        address.set("DOOR_NO", form.getDoorNumber());
        address.set("STREET", form.getStreet());
        address.set("LANDMARK", form.getLandmark());
        address.set("CITY", form.getCity());
        address.set("POSTALCODE", form.getPostalCode());
        address.set("STATE", form.getState());
        address.set("COUNTRY", form.getCountry());
    }

    private void saveLinked(DataObject site, Row info, String linkTable, String idColumn, Object orgId) throws Exception {
        if (site.containsTable(info.getTableName())) {
            site.updateRow(info);
        } else {
            site.addRow(info);
            Row link = new Row(linkTable);
            link.set("ORG_ID", orgId);
            link.set(idColumn, info.get(idColumn));
            site.addRow(link);
        }
    }

    /** The mail addresses of the list that no other group (than the group of that id, when given) has (Queue_Email). */
    public ArrayList getValidQGroupEmailIDs(ArrayList emailIds, String queueId) throws Exception {
        Criteria taken = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), emailIds.toArray(), QueryConstants.IN, false);
        if (queueId != null && !queueId.trim().isEmpty()) {
            taken = taken.and(new Criteria(Column.getColumn("Queue_Email", "QUEUEID"), Long.valueOf(queueId.trim()), QueryConstants.NOT_EQUAL));
        }
        List<String> takenIds = new ArrayList<String>();
        for (Iterator<?> rows = DBUtilities.getInstance().getRows("Queue_Email", taken).getRows("Queue_Email"); rows.hasNext();) {
            takenIds.add(((String) ((Row) rows.next()).get("EMAIL")).toLowerCase());
        }
        ArrayList valid = new ArrayList();
        for (Object emailId : emailIds) {
            if (!takenIds.contains(String.valueOf(emailId).toLowerCase())) {
                valid.add(emailId);
            }
        }
        return valid;
    }
}
