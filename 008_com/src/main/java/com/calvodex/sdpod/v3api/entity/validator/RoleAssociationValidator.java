/*
 * Checks role-association input before it is saved. For a support group role association it finds
 * the queue id from the input's support_group block or from the parent entity. For users without
 * the SDAdmin role it confirms that the queue exists, is not deleted and belongs to one of their
 * sites. It then requires the target user to be mapped to that queue. For a site role association,
 * checkAndFillRefEntityIDs drops a site reference whose id is -1 before the base class resolves
 * references.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RoleAssociationValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(RoleAssociationValidator.class
            .getName());

    public RoleAssociationValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        try {
            super.validateAndPreProcess(oldBean, newBean);
            // Only this entity gets the queue and user checks; every other entity name gets just
            // the base validation from the line above.
            if (entity.getName().equals("support_group_role_association")) {
                // check if the logged in user has access to this queue, otherwise reject the operation
                Long qid = -1L;
                String qName = "";
                JSONObject qJson = null;
                if (newBean.has("support_group")) { //support group given in input
                    qJson = newBean.getJSONObject("support_group");
                } else { //queue taken from the parent entity
                    // qid starts at -1 and stays -1 only when support_group is present, which is
                    // the one case the next block resolves.
                    qid = newBean.getParentInfo().getParentId();
                }
                if (qid == -1 && qJson != null) {
                    // An explicit id wins over name. Example: {"id":5,"name":"x"} gives qid 5 and
                    // no name lookup.
                    if (qJson.has("id")) {
                        qid = qJson.getLong("id");
                    } else {
                        qName = qJson.getString("name");
                        // siteId stays null when there is no site block, or when that block has
                        // neither id nor name, so the name lookup runs with a null site.
                        Long siteId = null;
                        if (qJson.has("site")) {
                            JSONObject siteJson = qJson.getJSONObject("site");
                            if (siteJson.has("id")) {
                                siteId = siteJson.getLong("id");
                            } else if (siteJson.has("name")) {
                                siteId = AssetUtil.getInstance().getSiteId(siteJson.getString("name"));
                            }
                        }
                        // The lookup may give null or -1; the checks below treat both as
                        // unresolved.
                        qid = RoleAssociationUtil.getInstance().getQueueID(qName, siteId);
                    }
                }
                // An unresolved queue skips this site check but is still rejected by the user
                // check further down.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && qid != null && qid != -1L) { //only done for non admins.
                    Vector sites = ServiceDeskUtil.getInstance().getSites(APIContext.getLoggedInUserId(), null);
                    // Counts QueueDefinition rows that match qid, have a SITEID among the user's
                    // sites and have ISDELETED false.
                    SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    Column countColumn = Column.getColumn("QueueDefinition", "QUEUEID").count();
                    query.addSelectColumn(countColumn);
                    Criteria queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), qid, 0);
                    queueCrit = queueCrit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), 8)); //NO I18n
                    queueCrit = queueCrit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0)); //NO I18n
                    query.setCriteria(queueCrit);
                    Long count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
                    // No matching row means the caller cannot see this queue, so the request is
                    // rejected on the support_group field.
                    if (count == 0) {
                        throw new SDPAPIException(4001, "support_group"); //No I18n
                    }
                }
                //update check for user
                JSONObject userJson = newBean.getJSONObject("user");
                // Stays -1 when the user block has neither id nor name, and that is rejected
                // below.
                Long userId = -1L;
                if (userJson.has("id")) {
                    userId = userJson.getLong("id");
                } else if (userJson.has("name")) {
                    userId = ServiceDeskUtil.getInstance().getUserID(userJson.getString("name"));
                }
                // A missing queue, a missing user, or a user not mapped to the queue all give the
                // same USER error.
                if (qid == null || qid == -1L || userId == -1 || !RoleAssociationUtil.getInstance().checkGroupTechMap(qid, userId)) {
                    LOGGER.log(Level.SEVERE, "Invalid user provided in input data");
                    throw new SDPAPIException(4001, "USER"); //No I18n
                }
            }
        } catch (SDPAPIException sdpApiEx) {
            throw sdpApiEx;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // The entity is read from apiRequest, not from this validator's entity; a site key holding
        // null is left alone.
        if (apiRequest.entity.getName().equals("site_role_association") && newBean.has("site") && null != newBean.getEntityBeanObject("site")) { //No I18N
            EntityBeanObject siteJSON = newBean.getEntityBeanObject("site");
            // Example: {"site":{"id":-1}} loses its site key, while {"site":{"id":7}} is kept and
            // passed on.
            if (siteJSON.has("id") && siteJSON.getLong("id") == -1) { //No I18N
                newBean.remove("site"); //No I18N
            }
        }
        // Runs after the removal, so the base reference filling never sees a site with id -1.
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
    }

}
