/*
 * Extends the site handler with a referring_accounts convenience operation and with account
 * bookkeeping on default-site creation. The operation takes the site from the request, asks
 * SiteUtil for the related sites, and queries accounts mapped to those sites. It returns each
 * account as an id and name pair, with paging, sorting by id or name, and a name search taken from
 * the list info. On conversion, a request that creates an account's default site also sets that
 * account's DEFAULTSITEID to the new site. The updated account row is placed in the same
 * DataObject.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Like;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSiteEntityHandler extends SiteEntityHandler {

    private static Logger logger = Logger.getLogger(MSPSiteEntityHandler.class.getName());
    
    public MSPSiteEntityHandler(Entity entity) {
		super(entity);
	}

    public APIResult handleOperation(APIRequest apiRequest) throws Exception{
        String operation = apiRequest.convenienceOperationName;
        // Only the referring_accounts convenience name is handled here; every other operation goes
        // to the parent unchanged.
        if("referring_accounts".equals(operation)){ //No I18N
          return getReferringAccounts(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Exceptions are caught, logged and recorded on the messages object rather than thrown, so the
     * caller always gets an APIResult wrapping the response.
     */
    private APIResult getReferringAccounts(APIRequest apiRequest)  {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("referring_accounts");//No I18N

        try{
           er.setData(getReferringAccountsArray(apiRequest));
           er.addMessages(em);
        }
        catch(Exception ex) {
           em.addFailure(ex);      
           logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

        return new APIResult(er);

    }

    /**
     * Needs an entity ID, or code 4007 is thrown, and input JSON not equal to JSONObject.NULL, or
     * code 4001 is thrown; with org.json a null input also equals NULL and gets 4001.
     */
    private JSONObject[] getReferringAccountsArray(APIRequest apiRequest) throws Exception {

        Long siteId = apiRequest.entityId;
        List<JSONObject> outputList = new ArrayList<JSONObject>();

        if(siteId != null) {
           JSONObject inputJSON = apiRequest.inputData!=null?apiRequest.inputData.getInputJSON():null;
           if(!JSONObject.NULL.equals(inputJSON)) {
              // A site ID of 0 is passed on as null to the site lookup.
              if(siteId.longValue()==0){
                 siteId =null;
              }
              ArrayList sites=SiteUtil.getInstance().getSitesForConfig(5,"refer",siteId);
              SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
              // Links each account's ORG_ID to AccountSiteMapping.ACCOUNTID so accounts can be
              // filtered by mapped site.
              query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, 2));
              query.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
              query.addSelectColumn(Column.getColumn("AccountDefinition","ORG_NAME"));
              query.addSelectColumn(Column.getColumn("AccountSiteMapping","*"));
              // Keeps mapping rows whose SITEID is among the sites SiteUtil returned; later
              // criteria are ANDed onto this one.
              query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping","SITEID"),sites.toArray(),8));
              ListInfo listInfo = apiRequest.inputData.getListInfo();
              if(listInfo != null) {
                  // A missing row count defaults to 10 and start index to 1. For example, list
                  // info with neither set gives Range(1, 10), the same range used when there is no
                  // list info at all.
                  Integer row_count =listInfo.getRowCount(); 
                  if(row_count==null){
                       row_count =10;
                  }  
                  Integer start_index = listInfo.getStartIndex();  
                  if(start_index==null){
                     start_index = 1;
                  } 
                  query.setRange(new Range(start_index, row_count));
                  String sort_field = listInfo.getSortField();  
                  // Only id and name are sortable; an empty or any other sort field adds no sort
                  // column and raises no error.
                  if(sort_field!=null && !sort_field.equals("")){
                      if(sort_field.equals("id") || sort_field.equals("name")) {//No I18N
                          if(sort_field.equals("name")) {
                              query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition","ORG_NAME"), true));
                      }
                      else{
                              query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition","ORG_ID"), true));//No I18N
                      }
                   }
                  }
                  Rule searchRule = listInfo.getSearchRule();
                  if(searchRule != null) {
                     // Only the first expression of the search rule is read, and it must be a
                     // Like; a non-empty right operand becomes an ORG_NAME criterion ANDed onto
                     // the site filter.
                     Like searchCondition = (Like) searchRule.getExpressions().get(0); 
                     String searchValue = searchCondition.getRightOperand().toString();
                     if(searchValue != null && !"".equals(searchValue)) {
                         query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("AccountDefinition","ORG_NAME"),searchValue, 12,false)));
                         
                     }
                  }
              }
              else{
                 query.setRange(new Range(1,10));
              }
              DataObject dobj = DataAccessUtil.getInstance().get(query);
              // A null or empty result, or one without AccountDefinition rows, leaves the list
              // empty, so an empty array is returned rather than an error.
              if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("AccountDefinition")){
                for(Iterator rows = dobj.getRows("AccountDefinition"); rows.hasNext();){
                     Row accRow = (Row) rows.next(); 
                     JSONObject json= new JSONObject();
                     // ID and name are both written as strings via toString.
                     json.put("id",accRow.get("ORG_ID").toString());  
                     json.put("name",accRow.get("ORG_NAME").toString());
                     outputList.add(json); 
                }
              }
         }
         else{
              throw new SDPAPIException(4001);
        }
     }
     else{    
        throw new SDPAPIException(4007);
     }
    return outputList.toArray(new JSONObject[outputList.size()]);
    }

    /**
     * After the parent builds the site DataObject, a default-site creation request also points the
     * parent account at the new site.
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dob = super.convertToDO(apiRequest);
        if(AccountAPIUtil.getInstance().isRequestForDefaultSiteCreation(apiRequest)) {
           // The account ID comes from the navigation parent. The new SITEID is read from the
           // SiteDefinition row the parent conversion produced, then stored on the account row,
           // which is updated in the same DataObject.
           Long accId = apiRequest.navigationInfo.getParentId();
           Object defSite = dob.getFirstValue("SiteDefinition","SITEID");
           Row r = DBUtilities.getInstance().getTheFirstRow("AccountDefinition",new Criteria(Column.getColumn("AccountDefinition","ORG_ID"),accId,0));
           r.set("DEFAULTSITEID",defSite);
           dob.updateRow(r);
        }
       return dob;
  }
}
