package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class CMDBUtil
{

  /**
   * Function to get the i18n key describing the source of an edit.
   * 
   * @param form is the CI form holding the source of the data.
   * @return String
   * @throws Exception
   */
  public String getI18nKeyForEditMode(AddCIForm form) throws Exception
  {
    String editMode = null;
    // The checks run in order and the first matching source wins, so a CSV flag outranks API,
    // import and module values.
    if (form.isDataFromCSVFile())
    {
      editMode = "sdp.history.csv.import";
    }
    else if (form.isDataFromAPI())
    {
      editMode = "sdp.admin.api.key.head";
    }
    else if (form.isDataFromADImport())
    { // No I18N
      editMode = "sdp.history.AD.import";
    }
    else if (form.isDataFromLDAPImport())
    { // No I18N
      editMode = "sdp.history.LDAP.import";
    }
    else if (form.isDataFromDynamicUserAdd())
    { // No I18N
      editMode = "sdp.history.Dynamic.user.add";
    }
    else if (form.isDataFromMailAPI())
    {
      editMode = "sdp.history.mail.api";
    }
    else if (form.getFromModule() != null)
    {
      if ("RoboInstall".equals(form.getFromModule()))
      {
        editMode = "sdp.history.robo.add";
      }
      else if ("requester_servlet".equals(form.getFromModule()))
      {
        editMode = "sdp.history.requester.servlet.api";
      }
      else if ("technician_servlet".equals(form.getFromModule()))
      {
        editMode = "sdp.history.technician.servlet.api";
      }
      else if ("problem".equals(form.getFromModule()))
      {
        editMode = "sdp.history.problem.user.add";
      }
      else if ("scheduleRequestAction".equals(form.getFromModule()))
      {
        editMode = "sdp.history.schedule.request.action";
      }
      else if ("request".equals(form.getFromModule()))
      {
        editMode = "sdp.history.request.user.add";
      }
      else if ("requestoperationalutil".equals(form.getFromModule()))
      {
        editMode = "sdp.history.request.operational.util";
      }
      else if ("autoassignowner".equals(form.getFromModule()))
      { // No I18N
        editMode = "sdp.inventory.autoassign.title";
      }
      else if ("RemoteServer".equals(form.getFromModule()))
      {
        editMode = "sdp.api.user.history.remote.server";
      }
    }
    else
    {
      // The manual key is used only when no source flag is set and no module is given.
      editMode = "sdp.history.manual";
    }
    return editMode;
  }

  /**
   * Function to get the admin label of a column.
   * 
   * @return String
   * @throws Exception
   */
  public String getAdminLabel(String columnName, String tableName) throws Exception
  {
    String toReturn = "";
    DataObject dObj = ServiceDeskUtil.getInstance().getUDFDO(tableName);
    // Returns an empty string when there is no UDF data or no alias row for this column and table.
    if (dObj != null && !dObj.isEmpty())
    {
      Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
      cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
      Row row = dObj.getRow("ColumnAliases", cri);
      if (row != null)
      {
        // A matching alias with no admin label gives "-".
        toReturn = row.get("ADMINLABEL") == null?"-":(String) row.get("ADMINLABEL"); // No I18N
      }
    }
    return toReturn;
  }

  /**
   * Generic method to add/delete/edit attribute entries in the CIHistoryDetails
   * table.
   * 
   * @param getObj is the Row object to be deleted/added when CI is deleted/re-added.
   * @param oldRow is the Row object with old values when CI is edited.
   * @param woID is the resourceID of the CI.
   * @param tableName is the table Name.
   * @param operation is the integer value to specify whether add/delete/edit.
   * @param operationTime is the long time.
   * @param array is the array of input values.
   * @return DataObject object.
   * @throws Exception
   */
  public DataObject handleAddDeleteCIhistory(Row getObj, Row oldRow, Long woID, String tableName, int operation, Long operationTime, ArrayList array
      , Object ciHistoryId) throws Exception
  {
    String attribute = ""; // No I18N
    Long[] ids = null;
    Long ciTypeId = getCITypeId(woID);
    // A null time defaults to the current time.
    operationTime = operationTime == null ? new Long(System.currentTimeMillis()) : operationTime;
    String newValue = "-"; // No I18N
    String oldValue = "-"; // No I18N
    DataObject ciHistoryDO = null;
    // Number of summary rows (0 or 1) written by the loop below. A null array gives none unless a
    // branch below sets it back to 1.
    int no = 1;
    if (array == null)
    {
      no = 0;
    }
    // A new header is built only when the caller passed no history id. The header is always tagged
    // as a manual edit with operationTime.
    if (ciHistoryId == null)
    {
      ciHistoryDO = CMDBUtil.getInstance().constructDOForCIHistory(woID, "sdp.history.manual", operationTime); // No I18N
      ciHistoryId = CMDBUtil.getInstance().getCIHistoryId(ciHistoryDO);
    }
    String additionalInfo = "";
    DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
    HashMap<Long, String> userCount = new HashMap<Long, String>();
    Boolean isUserTable = true;
    String name = "";
    if ("SoftwareList".equals(tableName)) // No I18N
    {
      attribute = "Software";
      // Software rows are recorded under the table name "Software".
      tableName = "Software";
      if (operation == 1)
      {
        // Here the array holds software ids, joined by name, e.g. ids 5 and 9 give "A,B".
        for (int i = 0; i < array.size(); i++)
        {
          if ("".equals(additionalInfo))
          {
            additionalInfo = CommonAssetUtil.getInstance().getSoftwareName(Long.valueOf(array.get(i).toString()));
          }
          else
          {
            additionalInfo += "," + CommonAssetUtil.getInstance().getSoftwareName(Long.valueOf(array.get(i).toString()));
          }
        }
      }
      else if (operation == 3)
      {
        additionalInfo = getSoftwareNamesAsString(array);
      }
      else if (operation == -3)
      {
        for (int i = 0; i < array.size(); i++)
        {
          if ("".equals(additionalInfo))
          {
            additionalInfo = array.get(i).toString();
          }
          else
          {
            additionalInfo += "," + array.get(i);
          }
        }
        // This branch takes names that are already resolved, then records them under operation 3,
        // like the id-based branch.
        operation = 3;
      }

    }
    else if ("SoftwareInfo".equals(tableName))// No I18N
    {
      // The first array element is stored as the info text.
      additionalInfo = (String) array.get(0);
      tableName = "Software"; // No I18N
      attribute = "Software"; // No I18N
    }
    else if ("ResourceCost".equals(tableName)) // No I18N
    {
      no = 0;
      // With no row given on operation 3, the cost is loaded by the ids in the array, and only the
      // first row found is described. If none is found, no summary row is written.
      if (getObj == null && operation == 3)
      {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        Criteria cri = new Criteria(Column.getColumn(tableName, "RESOURCECOSTID"), array.toArray(new Long[array.size()]), 8);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn(tableName, "*")); // No I18N
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable(tableName) && !dObj.isEmpty())
        {
          getObj = dObj.getFirstRow(tableName);
        }
      }
      if (getObj != null)
      {
        no = 1;
        attribute = "Cost"; // No I18N
        String date = ServiceDeskUtil.getInstance().convertLongToDate((Long) getObj.get("DATE")); // No I18N
        String costFactor = CommonAssetUtil.getInstance().getCostFactor((Long) getObj.get("RESOURCECOSTFACTORID")); // No I18N
        // For example, "Cost Factor - X, Cost - 100, Description - , Date - d". A null description
        // gives an empty text.
        additionalInfo = "Cost Factor - " + costFactor + ", Cost - " + getObj.get("COST").toString() + ", Description - " + (getObj.get("DESCRIPTION") != null ? getObj.get("DESCRIPTION").toString() : "") // No I18N  // No I18N
            + ", Date - " + date; // No I18N
      }

    }
    else if ("QueueDefinition".equals(tableName))// No I18N
    {
      if (operation == 3)
      {
        additionalInfo = "sdp.admin.group.delete.history.inactive"; // No I18N
      }
      else if (operation == 2)
      {
        additionalInfo = "sdp.admin.group.delete.history.active";// No I18N
        // Operation 2 is rewritten to 3 after picking its key, so both cases are stored as
        // operation 3 and differ only by the key text.
        operation = 3;
      }
      no = 1;
    }
    else if ("Barcodes".equals(tableName)) // No I18N
    {
      // Barcode rows are recorded under the table name "Barcode".
      tableName = "Barcode"; // No I18N
      additionalInfo = (String) array.get(0);
    }
    else if ("reconcile".equals(tableName)) // No I18N
    {
      // Only an array of exactly two CI ids is used, and index 1 is described as reconciled with
      // index 0. Any other size leaves the info empty and the table name unchanged.
      if (array != null && array.size() == 2)
      {
        additionalInfo = "The " + getCINameToDisplay(Long.valueOf(array.get(1).toString())) + " is reconciled with "+ getCINameToDisplay(Long.valueOf(array.get(0).toString())); // No I18N
        tableName = "-"; // No I18N
      }
    }
    else if ("Domain".equals(tableName)) // No I18N
    {
      // Only a single-element array of a domain id is described.
      if (array != null && array.size() == 1)
      {
        additionalInfo = ServiceDeskUtil.getInstance().getDomainName((Long) array.get(0));
      }
    }
    else if (!("Resources".equals(tableName) || "PurchaseCost".equals(tableName) || "CI".equals(tableName) || "UserDeptHistory".equals(tableName))) // No
                                                                                                                                                   // I18N
    {

      if ("ComponentDefinition".equals(tableName)) // No I18N
      {
        newValue = AssetUtil.getInstance().getComponentName((Long) array.get(0));
        oldValue = AssetUtil.getInstance().getComponentName((Long) array.get(1));
        attribute = "Product Name"; // No I18N
      }
      else if ("SWInstallationKeyInfo".equals(tableName))
      {
        newValue = (String) array.get(0);
        oldValue = (String) array.get(1);
        attribute = (String) array.get(2);
      }
      else if ("NetworkInfo".equals(tableName)) // No I18N
      {
        newValue = array.get(0).toString();
        oldValue = array.get(1).toString();
        attribute = getUIFieldName("NetworkInfo", "IPADDRESS", null, ciTypeId);
      }
      else if ("SDOrganization".equals(tableName)) // No I18N
      {
        newValue = array.get(0) != null ? ServiceDeskUtil.getInstance().getSiteName((Long) array.get(0)) : "-";
        oldValue = array.get(1) != null ? ServiceDeskUtil.getInstance().getSiteName((Long) array.get(1)) : "-";
        attribute = "Site"; // No I18N
        // An unchanged site writes no summary row.
        if (newValue.equals(oldValue))
        {
          no = 0;
        }
      }
      else if ("UserDepartment".equals(tableName)) // No I18N
      {
        newValue = array.get(0) != null ? ServiceDeskUtil.getInstance().getDepartmentName((Long) array.get(0)) : "-";
        oldValue = array.get(1) != null ? ServiceDeskUtil.getInstance().getDepartmentName((Long) array.get(1)) : "-";
        // A null department name becomes "-". The new value is not normalised.
        oldValue = oldValue == null ? "-" : oldValue;
        attribute = "Department name"; // No I18N
      }
    }
    else
    {
      // For Resources, CI, PurchaseCost and UserDeptHistory, array[0] is the new text and array[1]
      // the old one.
      newValue = (String) array.get(0);
      oldValue = (String) array.get(1);
      attribute = "CI type"; // No I18N
      if ("PurchaseCost".equals(tableName)) // No I18N
      {
        String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
        // The currency is appended with no separator, e.g. "250" followed by the currency text.
        // "-" is left as is.
        newValue = !"-".equals(newValue) ? newValue + "" + currency : newValue; // No I18N
        oldValue = !"-".equals(oldValue) ? oldValue + "" + currency : oldValue; // No I18N
        attribute = "Purchase Cost"; // No I18N
        tableName = "ResourceCost"; // No I18N
      }
      else if ("UserDeptHistory".equals(tableName)) // No I18N
      {
        attribute = "User type"; // No I18N
        // Switches to a UserDeptHistory header, with array[2] passed as its third argument. The
        // loop below then writes to UserDeptHistoryDetails.
        ciHistoryDO = CMDBUtil.getInstance().constructDOForUserDeptHistory(woID, null, (String) array.get(2), operationTime);
        ciHistoryId = CMDBUtil.getInstance().getUserDeptHistoryId(ciHistoryDO);
      }
    }
    for (int i = 0; i < no; i++)
    {
      Row historyRow = null;
      if (ciHistoryDO != null && ciHistoryDO.containsTable("UserDeptHistory"))
      {
        historyRow = constructRowForCIHistory(ciHistoryId, tableName, attribute, "-", newValue, oldValue, "-", operation, additionalInfo, "UserDeptHistoryDetails");
      }
      else
      {
        historyRow = constructRowForCIHistory(ciHistoryId, tableName, attribute, "-", newValue, oldValue, "-", operation, additionalInfo, "CIHistoryDetails");
      }
      addDO.addRow(historyRow);
    }
    // A field-by-field diff runs only when both old and new rows are given. The table name then
    // comes from the new row and overrides any renaming above.
    if (oldRow != null && getObj != null)
    {
      List<String> columnList = new ArrayList<String>();
      columnList = getObj.getColumns();
      tableName = getObj.getTableName();
      // Only the first primary key column is excluded from the diff.
      String primaryKeyName = (String) MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
      String columnName;
      for (Iterator iter = columnList.iterator(); iter.hasNext();)
      {
        columnName = (String) iter.next();
        // HELPDESKID changes are never recorded.
        if ("HELPDESKID".equals(columnName)) // No I18N
        {
          continue;
        }
        attribute = columnName;
        if (getObj.get(columnName) != null && oldRow.get(columnName) != null)
        {
          newValue = getObj.get(columnName).toString();
          oldValue = oldRow.get(columnName).toString();
        }
        else if (getObj.get(columnName) != null && oldRow.get(columnName) == null)
        {
          newValue = getObj.get(columnName).toString();
          oldValue = "-"; // No I18N
        }
        else if (getObj.get(columnName) == null && oldRow.get(columnName) != null)
        {
          newValue = "-"; // No I18N
          oldValue = oldRow.get(columnName).toString();
        }
        else
        {
          newValue = null;
          oldValue = null;
        }
        // Both-null columns are skipped, and so are department name and description changes.
        if (newValue != null && oldValue != null && !newValue.equals(oldValue) && !("DepartmentDefinition".equals(tableName) && "DEPTNAME".equals(columnName)) && !("DepartmentDefinition".equals(tableName) && "DEPTDESC".equals(columnName))) // No
                                                                                                                                                                                                                                   // I18N
        {
          if ("DepartmentDefinition".equals(tableName) && "DEPTHEADID".equals(columnName))
          {
            newValue = newValue != "-" ? ServiceDeskUtil.getInstance().getUserName(Long.valueOf(newValue)) : "-";
            oldValue = oldValue != "-" ? ServiceDeskUtil.getInstance().getUserName(Long.valueOf(oldValue)) : "-";
          }
          // The primary key column is never recorded. A change from "-" (old value was null) to an
          // empty string does not count. The values are compared again because two different head
          // ids can map to the same user name.
          if (!columnName.equals(primaryKeyName) && !newValue.equals(oldValue) && !("".equals(newValue) && "-".equals(oldValue)))
          {
            attribute = getUIFieldName(tableName, columnName, null, ciTypeId);
            // Falls back to the raw column name when no UI label is found.
            Row ciHistory = constructRowForCIHistory(ciHistoryId, tableName, attribute != null ? attribute : columnName, "-", newValue, oldValue, "-", operation, additionalInfo,
                "CIHistoryDetails");
            addDO.addRow(ciHistory);
          }
        }

      }
    }
    // Persists only when this method built the history header itself (no id passed in) or switched
    // to a user/department header. Header and detail rows are merged so they go in one add. With a
    // caller-supplied id nothing is written here.
    if (ciHistoryDO != null && !ciHistoryDO.isEmpty() && !addDO.isEmpty())
    {
      ciHistoryDO.merge(addDO);

      ResourcesUtil.getInstance().add(ciHistoryDO);
    }
    // Returns the detail rows whether or not they were stored above, so a caller holding its own
    // header can merge them.
    return addDO;
  }

  /**
   * Function to get the Software name in String.
   * 
   * @param softwareInfoIds is the list of soft info ids.
   * @return String
   * @throws Exception
   */
  private String getSoftwareNamesAsString(ArrayList softwareInfoIds) throws Exception
  {
    // Stays null, not empty, when no software matches. Names are comma-joined in the order the
    // rows are returned.
    String toReturn = null;
    SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));// No I18N
    String[] softwareIds = { "SOFTWAREID" }; // No I18N
    Join softJoin = new Join("SoftwareInfo", "SoftwareList", softwareIds, softwareIds, 1); // No I18N
    sql.addJoin(softJoin);
    sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*")); // No I18N
    sql.addSelectColumn(Column.getColumn("SoftwareList", "*")); // No I18N
    Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoIds.toArray(new Long[softwareInfoIds.size()]), 8);
    sql.setCriteria(cri);
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SoftwareList"))
    {
      Iterator itr = dObj.getRows("SoftwareList");
      while(itr.hasNext())
      {
        Row row = (Row) itr.next();
        if (toReturn == null)
        {
          toReturn = (String) row.get("SOFTWARENAME");
        }
        else
        {
          toReturn += "," + (String) row.get("SOFTWARENAME");
        }
      }
    }
    return toReturn;
  }

  /**
   * Function to get the completed CI History.
   * 
   * @param operationTime is the long time.
   * @param ciId  is the ci id of this history.
   * @return JSONObject
   * @throws Exception
   */
  public JSONObject getCompletedCIHistory(Long operationTime, Long ciId) throws Exception
  {

    return getCompletedCIHistory(operationTime, ciId, false);
  }

}
