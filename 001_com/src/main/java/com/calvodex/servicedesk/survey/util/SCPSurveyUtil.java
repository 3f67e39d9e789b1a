/*
 * Extends the common survey utility with customer-portal criteria: account, sub-account,
 * technician and product. Every criteria list is built the same way, as JSON objects of VALUE and
 * TITLE taken from a lookup map and keyed by a number that getCriteriaArrayForSCP ties to a column
 * name and a localized label. getAllCriteriaValues appends these four lists to the inherited ones,
 * and getCriteriaValues and getValueJSON pass any criterion they don't handle on to the parent.
 * Other helpers list user groups and look up a survey id for a help desk. A single shared instance
 * is created lazily on the first getInstance call.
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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPSurveyUtil extends CommonSurveyUtil
{
    private static Logger logger = Logger.getLogger(SCPSurveyUtil.class.getName());
    private static SCPSurveyUtil scpSurveyUtil = null;

    /**
     * Creating an instance of the SCP survey util class
     *
     * @throws Exception
     */
    public SCPSurveyUtil() throws Exception
    {
        super();
    }
    public static SCPSurveyUtil getInstance() throws Exception
    {
        // The instance is created on first use and reused by every later call.
        if(SCPSurveyUtil.scpSurveyUtil == null)
        {
            SCPSurveyUtil.scpSurveyUtil = new SCPSurveyUtil();
        }
        return SCPSurveyUtil.scpSurveyUtil;
    }

    /**
     * Returns all criteria values
     *
     * @return JSONArray - List of Criteria Values as a JSONOBject(Criteria Number, Criteria Values)
     * @throws Exception when there is a problem fetching data.
     */
    @Override
    public JSONArray getAllCriteriaValues() throws Exception{
        // The four entries are appended after the inherited ones in a fixed order: 600, 603, 604
        // and then 202; -1 is passed as the survey group id for each.
        JSONArray critValuesArray = super.getAllCriteriaValues();
        JSONObject accJSON = new JSONObject();
        accJSON.put("criteria", 600);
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

    @Override
    public JSONArray getCriteriaValues(int id,int surveyGroupID) throws Exception {
            // Each handled case copies map entries into objects of the form {VALUE: key, TITLE:
            // value}, so the output order follows the iteration order of the source map.
            JSONArray critArr = new JSONArray();
            switch(id){
            // The iterator declared here is reused by the later cases; Java lets it be assigned
            // again because all cases share one switch scope.
            case 202: Map prodMap = SCPProductUtil.getInstance().getProductsAsHash();
                      Iterator iter  = prodMap.entrySet().iterator();
                      while(iter.hasNext()){
                          Map.Entry product = (Map.Entry) iter.next();
                          JSONObject critObj = new JSONObject();
                          critObj.put("VALUE", product.getKey());
                          critObj.put("TITLE", product.getValue());
                          critArr.put(critObj);
                      }
                      break;
            case 600: Map allPortalAcc = SCPAccountUtil.getInstance().getAllAccounts(true);
                      iter = allPortalAcc.entrySet().iterator();
                      while(iter.hasNext()){
                          Map.Entry account = (Map.Entry) iter.next();
                          JSONObject critObj = new JSONObject();
                          critObj.put("VALUE", account.getKey());
                          critObj.put("TITLE", account.getValue());
                          critArr.put(critObj);
                      }
                      break;
            // The empty HashMap is replaced straight away by the map from the account util, so
            // only that returned map is iterated.
            case 603: HashMap allPortalSubAcc = new HashMap();
                      allPortalSubAcc = SCPAccountUtil.getInstance().getPortalSubAccounts(true);
                      iter = allPortalSubAcc.entrySet().iterator();
                      while(iter.hasNext()){
                          Map.Entry subAccount = (Map.Entry) iter.next();
                          JSONObject critObj = new JSONObject();
                          critObj.put("VALUE", subAccount.getKey());
                          critObj.put("TITLE", subAccount.getValue());
                          critArr.put(critObj);
                      }
                      break;
            case 604: Map techHash = new Hashtable();
                      techHash = ServiceDeskUtil.getInstance().getAllTechnician();
                      iter = techHash.entrySet().iterator();
                      while(iter.hasNext()){
                          Map.Entry tech = (Map.Entry) iter.next();
                          JSONObject critObj = new JSONObject();
                          critObj.put("VALUE", tech.getKey());
                          critObj.put("TITLE", tech.getValue());
                          critArr.put(critObj);
                      }
                      break;
            // Ids not handled here, together with the surveyGroupID, are passed unchanged to the
            // inherited implementation.
            default : return super.getCriteriaValues(id,surveyGroupID);
            }

            return critArr;


        }
    public JSONArray getUserGroupList() throws Exception{
            JSONArray ugArr = new JSONArray();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
            sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
            sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
            // User groups are joined to their account mapping so that the ISSUPERGROUP filter on
            // the mapping table can apply to them.
            sq.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[]{"ID"}, new String[]{"USERGROUPID"}, 1));
            Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), false, 0);
            sq.setCriteria(cri);
            // Groups are sorted by name in ascending order, and each one is emitted as {id, text}
            // for a selection list.
            SortColumn asc = new SortColumn(Column.getColumn("UserGroups", "NAME"), true);
            sq.addSortColumn(asc);
            DataObject ugDo = ResourcesUtil.getInstance().get(sq);
            Iterator itr = ugDo.getRows("UserGroups");
            while(itr.hasNext()){
                Row ugRow = (Row) itr.next();
                JSONObject ugObj = new JSONObject();
                ugObj.put("id",(Long) ugRow.get("ID"));
                ugObj.put("text",(String) ugRow.get("NAME"));
                ugArr.put(ugObj);
            }
            return ugArr;
        }

    protected long getDefaultSurveyID(Long helpdeskID) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Survey_Main"));
        sql.addSelectColumn(new Column("Survey_Main", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Survey_Main", "HELPDESKID"), helpdeskID, 0));
        // Matching surveys are sorted by ascending SURVEYID before the Survey_Main row is read and
        // its SURVEYID returned.
        sql.addSortColumn(new SortColumn(new Column("Survey_Main", "SURVEYID"), true));
        DataObject dobj = ResourcesUtil.getInstance().get(sql);
        Row r = dobj.getRow("Survey_Main");
        return (Long)r.get("SURVEYID");
    }
    protected Object[] getCriteriaArrayForSCP(String columnName) throws Exception{
        Object[] critObjectArray = null;
        int critNum = 0;
        String colName2 = "";
        // Column names must match exactly; for example, SUBACCOUNTID gives critNum 603 with the
        // sub-account label from bnd, giving the array [603, label].
        if(columnName.equals("ACCOUNTID")){
             critNum = 600;
             colName2 = bnd.getString("sdp.requests.common.account");
         }
         else if(columnName.equals("SUBACCOUNTID")){
             critNum = 603;
             colName2 = bnd.getString("scp.account.subaccount");
         }
         else if(columnName.equals("PRODUCT_ID")){
             critNum = 202;
             colName2 = bnd.getString("sdp.field.product");
         }
         else  if(columnName.equals("OWNERID")){
             critNum = 604;
             colName2 = bnd.getString("sdp.reportcols.mod1.techname");
         }
         // null is returned when the column is not one of the four or when the resolved label is
         // empty, so callers must check for null before indexing.
         if(!(critNum==0 || colName2.isEmpty())){
             critObjectArray = new Object[2];
             critObjectArray[0] = critNum;
             critObjectArray[1] = colName2;
         }
        return critObjectArray;
    }
    @Override
    public JSONArray getValueJSON(String criteria, ArrayList arrVal) throws Exception {
        JSONArray valueJson = super.getValueJSON(criteria, arrVal);
        // The fallback lookups run only when the parent found no values; a non-empty parent result
        // is returned as it is.
        if (valueJson.isEmpty()) {
            switch (criteria) {
            // Each case queries a different table with its own id column and name column, using
            // arrVal as the values to resolve; a criteria name not listed here keeps the empty
            // array.
            case "sub_account":
                valueJson = MSPCommonRuleUtil.getInstance().getCriteriaValues("AccountDefinition", null,
                        "ORG_ID", "ORG_NAME", arrVal);
                break;
                
            case "product":
                valueJson = MSPCommonRuleUtil.getInstance().getCriteriaValues("ComponentDefinition", null,
                        "COMPONENTID", "COMPONENTNAME", arrVal);
                break;
                
            case "technician":
                valueJson = MSPCommonRuleUtil.getInstance().getCriteriaValues("AaaUser", null, "USER_ID",
                        "FIRST_NAME", arrVal);
                break;
            }
        }
        return valueJson;
    }
}
