/*
 * Adds account, sub-account, technician and product choices to the survey criteria lists, and
 * gives survey lookups account- and product-aware queries. getAllCriteriaValues appends one
 * {criteria, values} object per extra criterion id. Each is filled by getCriteriaValues, which
 * turns a source map into VALUE/TITLE pairs and leaves other ids to the parent.
 * getSurveyWOSelectQuery widens the parent's work-order query with account, product and
 * account-definition joins. The two survey-id methods resolve ids from Survey_Main,
 * SurveyPerRequest and global configuration.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPSurveyUtil extends SurveyUtil
{
  private static Logger logger = Logger.getLogger(SCPSurveyUtil.class.getName());
  /**
   * Created on the first getInstance call and reused after that.
   */
  private static SCPSurveyUtil scpSurveyUtil = null;
  
  public SCPSurveyUtil() throws Exception {}
  
  public static SCPSurveyUtil getInstance()
    throws Exception
  {
    if (scpSurveyUtil == null) {
      scpSurveyUtil = new SCPSurveyUtil();
    }
    return scpSurveyUtil;
  }
  
  public JSONArray getAllCriteriaValues()
    throws Exception
  {
    // The parent's array is extended and returned, so its entries come first and the four added
    // objects follow in the order 600, 603, 604, 202.
    JSONArray critValuesArray = super.getAllCriteriaValues();
    JSONObject accJSON = new JSONObject();
    accJSON.put("criteria", 600);
    // Values are fetched through SurveyUtil.getInstance() rather than this object, with -1 passed
    // as the survey group id.
    accJSON.put("values", SurveyUtil.getInstance().getCriteriaValues(600, -1));
    critValuesArray.put(accJSON);
    JSONObject subAccJSON = new JSONObject();
    subAccJSON.put("criteria", 603);
    subAccJSON.put("values", SurveyUtil.getInstance().getCriteriaValues(603, -1));
    critValuesArray.put(subAccJSON);
    JSONObject techJSON = new JSONObject();
    techJSON.put("criteria", 604);
    techJSON.put("values", SurveyUtil.getInstance().getCriteriaValues(604, -1));
    critValuesArray.put(techJSON);
    JSONObject prodJSON = new JSONObject();
    prodJSON.put("criteria", 202);
    prodJSON.put("values", SurveyUtil.getInstance().getCriteriaValues(202, -1));
    critValuesArray.put(prodJSON);
    return critValuesArray;
  }
  
  public JSONArray getCriteriaValues(int id, int surveyGroupID)
    throws Exception
  {
    JSONArray critArr = new JSONArray();
    // Ids 600, 202, 603 and 604 read the account, product, sub-account and technician maps. Any
    // other id goes to the parent together with its survey group id.
    switch (id)
    {
    case 600: 
      HashMap allPortalAcc = new HashMap();
      // The new HashMap is replaced by the returned map. Each key becomes VALUE and each value
      // becomes TITLE, so an entry 5 to "Sales" turns into {"VALUE":5,"TITLE":"Sales"}.
      allPortalAcc = SCPAccountUtil.getInstance().getAllAccounts(true);
      Iterator iter = allPortalAcc.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry account = (Map.Entry)iter.next();
        JSONObject critObj = new JSONObject();
        critObj.put("VALUE", account.getKey());
        critObj.put("TITLE", account.getValue());
        critArr.put(critObj);
      }
      break;
    case 202: 
      Map prodMap = SCPProductUtil.getInstance().getProductsAsHash();
      iter = prodMap.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry product = (Map.Entry)iter.next();
        
        JSONObject critObj = new JSONObject();
        critObj.put("VALUE", product.getKey());
        critObj.put("TITLE", product.getValue());
        critArr.put(critObj);
      }
      break;
    case 603: 
      HashMap allPortalSubAcc = new HashMap();
      allPortalSubAcc = SCPAccountUtil.getInstance().getPortalSubAccounts(true);
      iter = allPortalSubAcc.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry subAccount = (Map.Entry)iter.next();
        JSONObject critObj = new JSONObject();
        critObj.put("VALUE", subAccount.getKey());
        critObj.put("TITLE", subAccount.getValue());
        critArr.put(critObj);
      }
      break;
    case 604: 
      Map techHash = new Hashtable();
      techHash = ServiceDeskUtil.getInstance().getAllTechnician();
      iter = techHash.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry tech = (Map.Entry)iter.next();
        JSONObject critObj = new JSONObject();
        critObj.put("VALUE", tech.getKey());
        critObj.put("TITLE", tech.getValue());
        critArr.put(critObj);
      }
      break;
    default: 
      return super.getCriteriaValues(id, surveyGroupID);
    }
    // Reached only for the four handled ids, since the default case returns before this line.
    logger.log(Level.FINE, "critArr is " + critArr);
    return critArr;
  }
  
  public JSONArray getUserGroupList()
    throws Exception
  {
    // Lists user groups whose account mapping has ISSUPERGROUP false, sorted by NAME, as {id,
    // text} objects.
    JSONArray ugArr = new JSONArray();
    SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
    sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
    sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
    // Joins UserGroups.ID to UserGroupsAccMapping.USERGROUPID so the ISSUPERGROUP filter below can
    // apply.
    sq.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" }, 1));
    Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), Boolean.valueOf(false), 0);
    sq.setCriteria(cri);
    SortColumn asc = new SortColumn(Column.getColumn("UserGroups", "NAME"), true);
    sq.addSortColumn(asc);
    DataObject ugDo = ResourcesUtil.getInstance().get(sq);
    Iterator itr = ugDo.getRows("UserGroups");
    while (itr.hasNext())
    {
      Row ugRow = (Row)itr.next();
      JSONObject ugObj = new JSONObject();
      ugObj.put("id", (Long)ugRow.get("ID"));
      ugObj.put("text", (String)ugRow.get("NAME"));
      ugArr.put(ugObj);
    }
    return ugArr;
  }
  
  public SelectQuery getSurveyWOSelectQuery(Long ticketID)
    throws Exception
  {
    // Starts from the parent's work-order query and adds joins. Later joins hang off tables added
    // earlier, so their order matters.
    SelectQuery woQuery = super.getSurveyWOSelectQuery(ticketID);
    String[] joinCol1 = { "WORKORDERID" };
    String[] joinCol2 = { "WORKORDERID" };
    Join join1 = new Join("WorkOrder", "WorkOrderAccountMapping", joinCol1, joinCol2, 1);
    woQuery.addJoin(join1);
    woQuery.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
    
    String[] joinCol3 = { "WORKORDERID" };
    // Reuses joinCol1 on the WorkOrder side, matching WORKORDERID to
    // WorkOrder_Product.WORKORDERID.
    Join join2 = new Join("WorkOrder", "WorkOrder_Product", joinCol1, joinCol3, 1);
    woQuery.addJoin(join2);
    woQuery.addSelectColumn(Column.getColumn("WorkOrder_Product", "*"));
    
    String[] joinCol4 = { "ACCOUNTID" };
    String[] joinCol5 = { "ACCOUNTID" };
    // Joins from WorkOrderAccountMapping, so it must follow join1, which brings that table in.
    Join join3 = new Join("WorkOrderAccountMapping", "PortalAccounts", joinCol4, joinCol5, 1);
    woQuery.addJoin(join3);
    woQuery.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
    
    String[] joinCol6 = { "ORG_ID" };
    // Matches PortalAccounts.ACCOUNTID (joinCol5) to AccountDefinition.ORG_ID, and depends on
    // join3 being added first.
    Join join4 = new Join("PortalAccounts", "AccountDefinition", joinCol5, joinCol6, 1);
    woQuery.addJoin(join4);
    woQuery.addSelectColumn(new Column("AccountDefinition", "*"));
    
    return woQuery;
  }
  
  protected long getDefaultSurveyID(Long helpdeskID)
    throws Exception
  {
    // Reads the surveys for one helpdesk sorted by SURVEYID ascending and returns the SURVEYID of
    // the row getRow yields.
    SelectQueryImpl sql = new SelectQueryImpl(new Table("Survey_Main"));
    sql.addSelectColumn(new Column("Survey_Main", "*"));
    sql.setCriteria(new Criteria(Column.getColumn("Survey_Main", "HELPDESKID"), helpdeskID, 0));
    sql.addSortColumn(new SortColumn(new Column("Survey_Main", "SURVEYID"), true));
    DataObject dobj = ResourcesUtil.getInstance().get(sql);
    Row r = dobj.getRow("Survey_Main");
    return ((Long)r.get("SURVEYID")).longValue();
  }
  
  protected Long getMigratedSurveyID(Long oldSurveyId)
    throws Exception
  {
    // Finds the SurveyPerRequest entry for the old survey id to learn which work order used it.
    SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyPerRequest"));
    sql.addSelectColumn(new Column("SurveyPerRequest", "*"));
    sql.setCriteria(new Criteria(new Column("SurveyPerRequest", "SURVEYID"), oldSurveyId, 0));
    DataObject respDO = ResourcesUtil.getInstance().get(sql);
    Long woID = null;
    // woID stays null when no SurveyPerRequest row matches.
    if (respDO.containsTable("SurveyPerRequest"))
    {
      Row rr = respDO.getRow("SurveyPerRequest");
      woID = (Long)rr.get("WORKORDERID");
    }
    DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(woID);
    // The work order's helpdesk decides which global setting is read.
    Long helpdeskID = (Long)woDO.getFirstValue("WorkOrder", "HELPDESKID");
    
    // Reads the Survey-category value named MigratedSurvey_ plus the helpdesk id, such as
    // MigratedSurvey_3 for helpdesk 3, and parses it as a long. A non-numeric value makes
    // parseLong throw NumberFormatException.
    Long surveyID = Long.valueOf(Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurvey_" + helpdeskID, "Survey")));
    return surveyID;
  }
}
