/*
 * Keeps a parent record's has_attachments flag in step with its attachments after an attachment is
 * added, updated or deleted. For sub-requests the parent entity, id and bean come from the parent
 * request; otherwise they come from the navigation info. Adds and updates set the flag true when
 * the parent bean still shows false. A delete clears the flag if the parent bean shows true with
 * an empty attachment list, or, with no bean, if the count of non-deleted linked attachments is
 * zero. The flag is written with a direct update query; for a "solution" parent, a bridge class
 * loaded by name then refreshes the solution status.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This listener is used to update the hasAttachments field of the parent
 * entity based on its attachments.
 */
public class AttachmentListener implements EntityListener {
  private static Logger logger = Logger
      .getLogger(AttachmentListener.class.getName());

  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    try {
      EntityBeanObject parentBean = null;
      Entity parentEntity;
      Long parentEntityId;

      if (event.request.isSubRequest()) {
        APIRequest parentRequest = ((APIRequest.SubApiRequest) event.request).getParentRequest();
        parentEntity = parentRequest.entity;
        parentBean = parentRequest.inputData.getCurrentBeanObject();

        // Entity id
        parentEntityId = (parentRequest.entityId != null)
            ? parentRequest.entityId
            : parentBean.getId();
      }
      else {
        parentEntity = event.request.navigationInfo.getParentEntity();
        parentEntityId = event.request.navigationInfo.getParentId();

        // Get parent bean
        parentBean = event.request.navigationInfo.getParentBean();
      }

      // Only parent entities that declare a has_attachments field are touched; a null parent id
      // skips the update entirely.
      if (parentEntityId != null
          && parentEntity.getFieldByName("has_attachments") != null) {
        boolean updateRequired = false;
        boolean updateValueAs = false;
        // The parent's identifier table decides both the join used for counting and which column
        // the update is matched on.
        String parentTable = parentEntity.getIdentifierField().getTableName();

        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
          // This value will updated in master table
          updateValueAs = true;

          // If the bean already shows true, the write is skipped.
          if (!parentBean.getBoolean("has_attachments")) {
            updateRequired = true;
          }
        }
        else if (event.getType().equals(EventType.DELETE)) {
          if (parentBean != null) {
            if (parentBean.getBoolean("has_attachments")
                && parentBean.getJSONArray("attachments").length() == 0) {
              updateRequired = true;
            }
          }
          else {
            // This value will updated in master table
            updateValueAs = false;

            Field attachmentField = parentEntity.getFieldByName("attachments");
            String mappingTableName = attachmentField.getTableName();
            String mappingColumnName = attachmentField.getColumnName();
            // Finds the column in the attachment mapping table that refers back to the parent
            // table, so the count can be limited to this parent.
            String mappingEntityColumnName = SDPMetaDataUtil
                .getReferringColumnName(parentTable, mappingTableName);

            SelectQuery sql = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(Arrays.asList("SDeskAttachment", mappingTableName));
            // Excludes attachments flagged ISDELETED, so soft-deleted ones do not keep the flag
            // set.
            Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), false, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(mappingTableName, mappingEntityColumnName), parentEntityId, 0));

            sql.setCriteria(criteria);
            // The count is aliased to the mapping table and column so getFirstValue can read it
            // under those names; for example three remaining attachments give 3 and leave the flag
            // alone, while 0 sets it false.
            Column countColumn = Column.getColumn(mappingTableName, mappingColumnName).count();
            countColumn.setColumnName(mappingColumnName);
            countColumn.setTableAlias(mappingTableName);
            sql.addSelectColumn(countColumn);

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if ((int) dataObject.getFirstValue(mappingTableName, mappingColumnName) == 0) {
              updateRequired = true;
            }
          }
        }

        if (updateRequired) {
          Field hasAttachmentField = parentEntity.getFieldByName("has_attachments");
          String tableName = hasAttachmentField.getTableName();
          String columnName = hasAttachmentField.getColumnName();
          String criteriaColumn = "";

          // When the flag lives in the parent table, rows match on the identifier column;
          // otherwise they match on the flag table's column that refers to the parent table.
          if (parentTable.equals(tableName)) {
            criteriaColumn = parentEntity.getIdentifierField().getColumnName();
          }
          else {
            String referringColumnName = SDPMetaDataUtil.getReferringColumnName(parentTable, tableName);
            criteriaColumn = referringColumnName;
          }

          Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaColumn), parentEntityId,
              0);
          UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
          updateQuery.setCriteria(criteria);
          updateQuery.setUpdateColumn(columnName, updateValueAs);

          DataAccessUtil.getInstance().update(updateQuery);
        }
      }

      // Refresh the solution status through the bridge implementation loaded at runtime
      if ("solution".equals(parentEntity.getName()) && !event.request.isSubRequest() && parentEntityId != null) {
        // Runs only for top-level requests on a solution with a known id; the bridge
        // implementation is instantiated by class name at runtime.
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
            .newInstance();
        sdpBridge.updateSolutionStatus(parentEntityId);
      }
    } catch (Exception e) {
      // Errors are logged and printed but not rethrown, so a failure here does not fail the
      // attachment request itself.
      logger.log(Level.INFO, "Error occurred while updating hasAttachments field.");
      e.printStackTrace();
    }
  }
}
