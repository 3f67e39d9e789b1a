/*
 * Fills a new customer-portal entity with a default layout before it is stored, and creates or
 * updates the portal's themes file after it is stored. beforeDBEvent builds a JSON layout of
 * section categories, links and colour properties and merges it into the new bean on ADD events.
 * Two link entries in that layout carry icon media ids from DEFAULT_IMAGE_IDS. That static map is
 * filled lazily by defaultPortalIcons, which queries media records by file name. afterDBEvent
 * hands the stored entity's id to CustomerPortalUtil, choosing the create or update themes-file
 * call by event type.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.CustomerPortalUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomerPortalListener implements EntityListener {

    private static Logger logger = Logger.getLogger(CustomerPortalListener.class.getName());
    /**
     * Maps an icon file name to its MediaDetails MEDIAID. It is static, so every listener instance
     * shares it, and only defaultPortalIcons writes to it.
     */
    static final HashMap<String, Long> DEFAULT_IMAGE_IDS = new HashMap<>();

    public void beforeDBEvent(EntityEvent event) throws Exception {
        // The map is loaded only while it is empty. If the lookup found no rows or threw, the
        // query runs again on the next event.
        if (DEFAULT_IMAGE_IDS.isEmpty()) {
            defaultPortalIcons();
        }
        // The layout has five categories, each holding a sectionconfigurations array with
        // is_enabled, sequence, name, type and display_name. Property sections add
        // section_properties entries of name, value and property_name. The content-area links
        // section embeds link_icon ids looked up by file name. A missing key concatenates as the
        // text null inside the quoted id. The string is built on every event, but only ADD uses
        // it.
        String json = "{\"categories\": [{\"name\": \"section_header_and_footer\",\"sectionconfigurations\": [{\"is_enabled\": true,\"sequence\": \"1\",\"name\": \"logo\",\"type\": \"general\",\"display_name\": \"scp.customerportal.sections.logo\"},{\"is_enabled\": true,\"sequence\": \"2\",\"name\": \"portal_name\",\"type\": \"general\",\"display_name\": \"scp.customerportal.portal.name\"},{\"is_enabled\": true,\"sequence\": \"3\",\"name\": \"login\",\"type\": \"general\",\"display_name\": \"sdp.login\"},{\"is_enabled\": true,\"sequence\": \"4\",\"name\": \"links\",\"type\": \"links\",\"display_name\": \"scp.customerportal.sections.links\"},{\"is_enabled\": true,\"sequence\": \"5\",\"name\": \"footer\",\"type\":\"footer\",\"display_name\": \"scp.customerportal.sections.footer\",\"description\":\"\"}]},{\"name\": \"section_content_area\",\"sectionconfigurations\": [{\"is_enabled\": true,\"sequence\": \"1\",\"name\": \"search_solutions\",\"type\": \"general\",\"display_name\": \"sdp.home.searchsolution\"},{\"is_enabled\": true,\"sequence\": \"2\",\"name\": \"links\",\"type\": \"links\",\"links\": [{\"is_enabled\": true,\"sequence\": \"1\",\"name\": \"Browse Solutions\",\"icon\":\"browse-soln.png\",\"description\":\"Click here to look up our knowledge base to find solutions to common problems/queries.\",\"url\": \"/sd/PortalHome.sd?mode=viewSolutions\",\"link_icon\":{\"id\":\"" + DEFAULT_IMAGE_IDS.get("browse-soln.png") + "\"}},{\"is_enabled\": true,\"sequence\": \"2\",\"name\": \"Submit a Ticket\",\"icon\":\"submit-request.png\",\"link_icon\":{\"id\":\"" + DEFAULT_IMAGE_IDS.get("submit-request.png") + "\"},\"description\":\"Click here to raise a ticket/request to the Helpdesk.\",\"url\": \"/sd/PortalHome.sd?mode=submitRequest\"}],\"display_name\": \"scp.customerportal.sections.links\"},{\"is_enabled\": true,\"sequence\": \"3\",\"name\": \"announcements\",\"type\": \"general\",\"display_name\": \"sdp.home.announcement.label\"},{\"is_enabled\": true,\"sequence\": \"4\",\"name\": \"recent_solutions\",\"type\": \"general\",\"display_name\": \"scp.dashboard.widget.name.RecentSolutions\"},{\"is_enabled\": true,\"sequence\": \"5\",\"name\": \"popular_solutions\",\"type\": \"general\",\"display_name\": \"sdp.home.popularsolutions\"}]},{\"name\": \"portal_options\",\"sectionconfigurations\": [{\"is_enabled\": true,\"sequence\": \"2\",\"name\": \"register\",\"type\": \"registrationApproval\",\"display_name\": \"scp.customerportal.sections.register\",\"section_properties\": [{\"name\": \"Portal Options\",\"value\": \"true\",\"property_name\": \"NeedApproval\"}]},{\"is_enabled\": true,\"sequence\": \"3\",\"name\": \"non-logged_user_solutions\",\"type\": \"solutionView\",\"display_name\": \"scp.customerportal.sections.solutions\",\"section_properties\": [{\"name\": \"Portal Options\",\"value\": \"alltopics\",\"property_name\": \"SolutionsView\"}]},{\"is_enabled\": true,\"sequence\": \"4\",\"name\": \"form_field\",\"type\": \"formField\",\"display_name\": \"scp.customerportal.sections.addrequest\",\"section_properties\": [{\"name\": \"Portal Options\",\"value\": \"portals\",\"property_name\": \"FormField\"}]}]},{\"name\": \"properties_header_and_footer\",\"sectionconfigurations\": [{\"is_enabled\": true,\"sequence\": \"1\",\"name\": \"body\",\"type\": \"property\",\"display_name\": \"scp.customerportal.sections.body\",\"section_properties\": [{\"name\": \"BodyColor\",\"value\": \"#F5F6F7\",\"property_name\": \"BgColor\",\"display_name\": \"scp.customerportal.properties.bodybg\"}]},{\"is_enabled\": true,\"sequence\": \"2\",\"name\": \"header\",\"type\": \"property\",\"display_name\": \"scp.customerportal.sections.header\",\"section_properties\": [{\"name\": \"HeaderColor\",\"value\": \"#2C3644\",\"property_name\": \"BgColor\",\"display_name\": \"scp.customerportal.properties.headerbg\"},{\"name\": \"HeaderColor\",\"value\": \"#FFFFFF\",\"property_name\": \"FontColor\",\"display_name\": \"scp.customerportal.properties.headerfontclr\"},{\"name\": \"HeaderColor\",\"value\": \"#FFFFFF\",\"property_name\": \"LinkColor\",\"display_name\": \"scp.customerportal.properties.headerlinkclr\"},{\"name\": \"HeaderColor\",\"value\": \"#2C3644\",\"property_name\": \"BorderColor\",\"display_name\": \"scp.customerportal.properties.borderbtmclr\"}]},{\"is_enabled\": true,\"sequence\": \"3\",\"name\": \"footer\",\"type\": \"property\",\"display_name\": \"scp.customerportal.sections.footer\",\"section_properties\": [{\"name\": \"FooterColor\",\"value\": \"#F5F5F5\",\"property_name\": \"BgColor\",\"display_name\": \"scp.customerportal.properties.footerbg\"},{\"name\": \"FooterColor\",\"value\": \"#515151\",\"property_name\": \"FontColor\",\"display_name\": \"scp.customerportal.properties.footerfontclr\"},{\"name\": \"FooterColor\",\"value\": \"#D8D8D8\",\"property_name\": \"BorderTopColor\",\"display_name\": \"scp.customerportal.properties.footerbordertop\"},{\"name\": \"FooterColor\",\"value\": \"#D8D8D8\",\"property_name\": \"BorderBottomColor\",\"display_name\": \"scp.customerportal.properties.footerborderbtm\"}]}]},{\"name\": \"properties_content_area\",\"sectionconfigurations\": [{\"is_enabled\": true,\"sequence\": \"1\",\"name\": \"search\",\"type\": \"property\",\"display_name\": \"common.search.title\",\"section_properties\": [{\"name\": \"Search\",\"value\": \"#F8F8F9\",\"property_name\": \"BgColor\",\"display_name\": \"scp.customerportal.properties.searchbg\"},{\"name\": \"Search\",\"value\": \"#E0E0E0\",\"property_name\": \"BorderBottomColor\",\"display_name\": \"scp.customerportal.properties.searchborder\"}]},{\"is_enabled\": true,\"sequence\": \"2\",\"name\": \"link\",\"type\": \"property\",\"display_name\": \"sdp.common.link\",\"section_properties\": [{\"name\": \"Section\",\"value\": \"#ffffff\",\"property_name\": \"BgColor\",\"display_name\": \"scp.customerportal.properties.sectionbg\"},{\"name\": \"Section\",\"value\": \"#E0E0E0\",\"property_name\": \"BorderColor\",\"display_name\": \"scp.customerportal.properties.sectionborderclr\"}]},{\"is_enabled\": true,\"sequence\": \"3\",\"name\": \"sub_header\",\"type\": \"property\",\"display_name\": \"scp.customerportal.sections.subheader\",\"section_properties\": [{\"name\": \"SubHeader\",\"value\": \"#F9F9FA\",\"property_name\": \"BgColor\",\"display_name\": \"scp.customerportal.properties.subheaderbg\"},{\"name\": \"SubHeader\",\"value\": \"#333333\",\"property_name\": \"FontColor\",\"display_name\": \"scp.customerportal.properties.subheaderfontclr\"}]}]}]}";
        EntityBeanObject newBean = event.new_beanobj;
        if (event.getType().equals(EventType.ADD)) {
            // Merging happens only on ADD, so updates keep whatever layout the entity already has.
            newBean.merge(new JSONObject(json));
        }
    }

    /**
     * Runs one query joining MediaDetails to FileInfo and to PortalLinkImages, then records each
     * returned media row's id under its file name. Any failure is logged rather than thrown, so
     * the caller continues with whatever entries were added before the failure.
     */
    public void defaultPortalIcons() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MediaDetails"));
        Join join1 = new Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, 2);
        sq.addJoin(join1);
        Join join2 = new Join("MediaDetails", "PortalLinkImages", new String[]{"MEDIAID"}, new String[]{"MEDIAID"}, 1);
        sq.addJoin(join2);
        // Matches either of the two icon file names used by the link entries in the default
        // layout.
        Criteria cri1 = new Criteria(Column.getColumn("FileInfo", "NAME"), "browse-soln.png", 2);
        cri1 = cri1.or(new Criteria(Column.getColumn("FileInfo", "NAME"), "submit-request.png", 2));
        // The name criteria are ANDed with these: ADDEDBY compared with "1" and
        // PortalLinkImages.MEDIAID compared with null.
        Criteria cri2 = new Criteria(Column.getColumn("MediaDetails", "ADDEDBY"), "1", 0);
        cri2 = cri2.and(new Criteria(Column.getColumn("PortalLinkImages", "MEDIAID"), null, 0));
        Criteria cri = cri1.and(cri2);
        sq.setCriteria(cri);
        // Both tables' columns are selected so the FileInfo row for each media row can be found in
        // the same DataObject, without a second query.
        sq.addSelectColumn(Column.getColumn("FileInfo", "*"));
        sq.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        // Results are ordered by MEDIAID. When two rows share a file name, the later put replaces
        // the earlier one, so the last row iterated wins.
        sq.addSortColumn(new SortColumn(Column.getColumn("MediaDetails", "MEDIAID"), true));

        try {
            DataObject defaultIds = DataAccessUtil.getInstance().get(sq);
            Iterator iterator = defaultIds.getRows("MediaDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                long mediaId = (long) row.get("MEDIAID");
                // Finds the FileInfo row whose FILEID equals the media row's FILEID to read the
                // file name. This relies on the join having returned that FileInfo row.
                Row fileRow = defaultIds.getRow("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), (long) row.get("FILEID"), 0));
                String fileName = (String) fileRow.get("NAME");
                // Example: a media row with MEDIAID 42 whose file is browse-soln.png stores
                // browse-soln.png → 42. beforeDBEvent then writes "42" as that link's icon id.
                DEFAULT_IMAGE_IDS.put(fileName, mediaId);
            }
        } catch (Exception e) {
            // The exception is logged at SEVERE level and swallowed, leaving DEFAULT_IMAGE_IDS
            // possibly empty or partly filled.
            logger.log(Level.SEVERE, "Exception while fetching defaultPortalIcons for cxportal: {0}", e);
        }
    }

    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject newBean = event.new_beanobj;
        // The id is read from the bean after the database event, so on ADD it refers to the stored
        // entity.
        Long entityId = newBean.getId();
        if (event.getType().equals(EventType.ADD)) {
            // A newly added portal gets a fresh themes file keyed by its id.
            CustomerPortalUtil.getInstance().createThemesFileForPortal(entityId);
        } else if (event.getType().equals(EventType.UPDATE)) {
            // On UPDATE, the existing themes file for the id is regenerated. Other event types
            // fall through with no file work.
            CustomerPortalUtil.getInstance().updatePortalThemesFile(entityId);
        }
    }

    /**
     * Returns false, so a failed delete of this entity does not ask for a notification.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
