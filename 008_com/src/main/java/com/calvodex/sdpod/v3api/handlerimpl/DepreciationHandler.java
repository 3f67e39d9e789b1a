/*
 * Serves depreciation records of an asset through the v3 API, reshaping the default entity
 * handling in two ways. Single records and plain lists get their numeric month replaced by an
 * object with id and display value, plus an is_current_month flag, and the metainfo response
 * declares the changed field types. With the annual_depreciation filter, isAuthorized first
 * demands a resource id, converToJSONArray fetches every monthly row for that resource and folds
 * them into one entry per year, and getTotalCount counts year groups so the total matches the
 * folded list. For assetci and workstationci parents, the CI id is mapped to a resource id before
 * filtering.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepreciationHandler extends DefaultEntityHandler
{
    protected static final Logger LOGGER = Logger.getLogger(DepreciationHandler.class.getName());
    public DepreciationHandler(Entity entity)
    {
        super(entity);
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception 
    {
    	EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;
        
		// Default handling runs first, and only a metainfo result is edited afterwards.
		APIResult apiResult = super.handleOperation(apiRequest);
        if ("metainfo".equals(operationName))
        {
        	JSONObject resultJSON = apiResult.er.getResultJSON(EntityOperation.GET);
        	JSONObject metaInfoObj = resultJSON.getJSONObject("metainfo");
        	JSONObject fieldsObj = metaInfoObj.optJSONObject("fields");
        	if(fieldsObj!=null ) //No I18N
        	{
        		// The field types are rewritten to match the converted output: annual entries
        		// carry remaining_life as duration text, and every record carries month as an
        		// object.
        		if(!fieldsObj.isNull("remaining_life")  || !fieldsObj.isNull("month") ) //No I18N
        		{
        			
		            JSONObject remLifeObject = fieldsObj.getJSONObject("remaining_life"); //No I18N
		            remLifeObject.put("type", "string"); 
		            fieldsObj.put("remaining_life", remLifeObject); //No I18N
		            
		            JSONObject monthObject = fieldsObj.getJSONObject("month");    	//No I18N
		            monthObject.put("type", "JSONObject");    //No I18N
		            fieldsObj.put("month", monthObject);      //No I18N
		            
		            metaInfoObj.put("fields",fieldsObj);      //No I18N
		
	                // The existing data is reset before the edited metainfo object is set as the
	                // result data.
	                apiResult.er.setData((JSONObject[])null);
	                apiResult.er.setData(metaInfoObj);
        		}
        	}
        }
        return apiResult;
    }
    @Override
    public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception
    {
        // The parent's verdict is kept and returned as is; the checks below can only raise an
        // exception, never change isValid.
        boolean isValid = super.isAuthorized(info, definedRoles,eob,apiRequest);
        if(apiRequest.inputData!=null)
    	{
        	
    		ListInfo listInfo = apiRequest.inputData.getListInfo();
    		if(listInfo!=null && listInfo.getFilterBy() != null)
    		{
    			JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
    			JSONObject listInfoJSON = listInfo.getListInfo();
    			JSONObject searchCriteriaObj = listInfoJSON.optJSONObject("search_criteria");
    			// conditionCheck becomes true for any condition other than eq or is, including a
    			// missing condition.
    			boolean conditionCheck = false;
	    		if(searchCriteriaObj!=null)
				{	
					String condition = searchCriteriaObj.optString("condition");
					if(!"eq".equals(condition) && !"is".equals(condition))
					{
						conditionCheck = true;
					}
				}
	    		if("annual_depreciation".equals(filterBy.optString("name")))
	    		{
	    			// Without a parent in the URL, the search criteria must be on asset.id with eq
	    			// or is, because converToJSONArray takes the resource id from the first search
	    			// value; anything else raises error 4001.
	    			if(apiRequest.navigationInfo==null  &&  (searchCriteriaObj==null || !"asset.id".equals(searchCriteriaObj.get("field")) || conditionCheck)) //No I18N
	    			{
	    				throw new SDPAPIException(4001, "The resource ID is mandatory for calculating the annual depreciation"); //No I18N
	    			}
	    			else
	    			{
	    				List requiredFields = listInfo.getRequiredFields();
	    				// When the caller names fields_required, all five fields used to build
	    				// annual entries must be among them, and a missing one raises 4001.
	    				if(listInfoJSON.has("fields_required"))
	    				{
	    					String[] mandatoryFields = {"year","remaining_life","book_value","depreciation_value","total_depreciation"};
	    					for(int index=0;index<mandatoryFields.length;index++)
	    					{
	    						if(!requiredFields.contains(mandatoryFields[index]))
	    						{
	    							throw new SDPAPIException(4001, "fields_required"); //No I18N
	    						}
	    					}
	    				}

	    			}
	    		} 
    		}   	
    	}

        return isValid;
    }
    
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException
    {
	    // Only assetci and workstationci parents take this path; any other navigation uses the
	    // default criteria.
	    if (navigationInfo != null && (navigationInfo.getParentEntity() == Entity.getByName("assetci") || navigationInfo.getParentEntity() == Entity.getByName("workstationci"))) {
            Entity referringEntity = Entity.getByName("asset"); //No I18N
            Long referringEntityId = navigationInfo.getParentId();

            Field refField = EntityFields.getRelationshipField(referringEntity, Entity.getByName("depreciation")); //No I18N
            Long resourceId=null;
			
			// Map the CI id of the parent to its resource id
	        try
			{
				// Looks up the Resources row whose CIID is the parent id and takes its RESOURCEID,
				// so the relationship criteria below are keyed by resource rather than by CI; on
				// failure the trace is printed and resourceId stays null.
				resourceId = (Long) DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources","CIID"),referringEntityId, 0)).getFirstRow("Resources").get("RESOURCEID"); //No I18N
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
            // The relationship runs from asset to depreciation, with the resolved resource id
            // standing as the asset key.
            Criteria crit = getCriteriaForRelationship(sq, referringEntity, resourceId, refField);

            return crit;
        }
	    else
	    {
	    	return super.getFilterCriteria(sq, input,navigationInfo);            	
	    }
    }
    
    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
    	EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if(bean != null) 
        {
	        // The integer month is replaced by an object holding the number as id and the text
	        // from AssetApiUtil.getMonth as display_value; when month is null the display text
	        // stays empty.
	        JSONObject monthObject = new JSONObject();   
	        Integer month =(Integer) bean.getInt("month"); 
	        Integer year =(Integer) bean.getInt("year"); 
	        bean.remove("month"); 
	        String monthStr="";
	        if(month!=null)
	        {
	        	monthStr = AssetApiUtil.getMonth(month);
	        }    
	        monthObject.put("id", month);
	        monthObject.put("display_value", monthStr);
	        bean.put("month", monthObject);
	        // is_current_month is true only when both month and year equal those of the current
	        // Calendar instance.
	        Calendar cal = Calendar.getInstance();
	        if(month.equals(cal.get(Calendar.MONTH)) && year.equals(cal.get(Calendar.YEAR)))
	        {
	        	bean.put("is_current_month",true);
	        }
	        else
	        {
	        	bean.put("is_current_month",false);
	        }
        }
    	return bean;
    }
    
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query,ListInfo listInfo) throws Exception
    {
    	JSONArray resultArray = new JSONArray();
    	// isAnnualDep is set only when the filter_by name is annual_depreciation, and it chooses
    	// between per-record conversion and the yearly fold.
    	boolean isAnnualDep=false;
    	if(listInfo!=null && listInfo.getFilterBy() != null)
        {
	    	JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
	    	if("annual_depreciation".equals(filterBy.optString("name")))
	    	{
	    		isAnnualDep=true;
	    	}
        }
    	if(!isAnnualDep)
    	{
    		// Applies the same month reshaping as convertToJSON, in place, to each row of the
    		// default list.
    		resultArray = super.converToJSONArray(apiRequest, query, listInfo);
    		for(int i=0; i<resultArray.length(); i++)
	        {
	            JSONObject depreciationObj = (JSONObject) resultArray.get(i);
		        if(depreciationObj != null) 
		        {
			        JSONObject monthObject = new JSONObject();   
			        Integer month =depreciationObj.getInt("month"); 
			        Integer year =depreciationObj.getInt("year"); 
			        depreciationObj.remove("month"); 
			        String monthStr="";
			        if(month!=null)
			        {
			        	monthStr = AssetApiUtil.getMonth(month);
			        }    
			        monthObject.put("id", month);
			        monthObject.put("display_value", monthStr);
			        depreciationObj.put("month", monthObject);
			        Calendar cal = Calendar.getInstance();
			        if(month.equals(cal.get(Calendar.MONTH)) && year.equals(cal.get(Calendar.YEAR)))
			        {
			        	depreciationObj.put("is_current_month",true);
			        }
			        else
			        {
			        	depreciationObj.put("is_current_month",false);
			        }
			        resultArray.put(i, depreciationObj);
		        }
	        }
    	}
    	else if(isAnnualDep)
    	{
	        Long resId=null;
	        // The resource id comes from the navigation parent, converted through CMDBUtil when
	        // the parent entity belongs to the cmdb group; otherwise it is the first value of
	        // search_criteria, which isAuthorized requires to be an asset.id equality.
	        if(apiRequest.navigationInfo!=null)
	        {
	        	resId=apiRequest.navigationInfo.getParentId();
	        	if("cmdb".equals(apiRequest.navigationInfo.getParentEntity().getGroup()))
	        	{
	        		resId=CMDBUtil.getInstance().getResourceID(resId);
	        	}
	        }
	        else
	        {
		    	JSONObject listInfoObj=listInfo.getListInfo();
		    	if(listInfoObj.has("search_criteria"))
	            {
		    		JSONObject searchCriteriaObj=listInfoObj.getJSONObject("search_criteria");
		    		JSONArray valuesArray= searchCriteriaObj.getJSONArray("values");
		    		resId=valuesArray.getLong(0);
	            }
	        }
	        // Counting this resource's ResourceDepreciationValue rows and setting the range to
	        // 1..rowCount makes the default query return every monthly row in one page, so no year
	        // is split across pages; the caller's paging is applied to years afterwards.
	        DataObject dObject=DataAccessUtil.getInstance().get("ResourceDepreciationValue",new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"),resId, 0));
	        int rowCount = dObject.size("ResourceDepreciationValue"); 
	        query.setRange(new Range(1,rowCount));
	        resultArray = super.converToJSONArray(apiRequest, query, listInfo); 
	        JSONArray annualArray=new JSONArray();
	        // Monthly rows are folded into one entry per year
	        HashMap<Integer,Long> ids=new HashMap<>();
	        HashMap<Integer,Integer> lifeLeft=new HashMap<>();
	        HashMap<Integer,Double> bookValue=new HashMap<>();
	        HashMap<Integer,Double> depValue=new HashMap<>();
	        HashMap<Integer,Double> total_depreciation=new HashMap<>();
	        // years keeps the order in which each year is first seen among the returned rows, and
	        // that is also the output order; the maps hold the running value for each year.
	        ArrayList<Integer> years=new ArrayList<Integer>();
	        for(int i=0; i<resultArray.length(); i++)
	        {
	            JSONObject depreciationObj = (JSONObject) resultArray.get(i);
	
		        if(depreciationObj != null) 
		        {
		        	Integer year= depreciationObj.getInt("year");
		        	// id and the amounts arrive as strings in the default JSON and are parsed
		        	// here, while year and remaining_life are read as ints.
		        	Long id= new Long((String)depreciationObj.get("id"));
		        	Integer life= depreciationObj.getInt("remaining_life");
		        	Double bVal= new Double((String)depreciationObj.get("book_value"));
		        	Double depVal= new Double((String)depreciationObj.get("depreciation_value"));
		        	Double totDep= new Double((String)depreciationObj.get("total_depreciation"));
		        	boolean firstEntry=false;
		        	// For each year the largest id, the smallest remaining life, the smallest book
		        	// value and the largest total depreciation are kept, while depreciation values
		        	// are summed. For example, three rows of one year with depreciation 100, 100
		        	// and 150 and book values 900, 800 and 650 give 350 and 650.
		        	if(!years.contains(year))
		        	{
		        		years.add(year);
		        		ids.put(year,  id);
		        		lifeLeft.put(year,  life);
		        		bookValue.put(year,  bVal);
		        		depValue.put(year,  depVal);
		        		total_depreciation.put(year,  totDep);
		        		firstEntry=true;	
		        	}
		        	if(ids.get(year)<id)
		        	{
		        		ids.put(year,  id);
		        	}
		        	if(lifeLeft.get(year)>life)
		        	{
		        		lifeLeft.put(year,  life);
		        	}
		        	if(bookValue.get(year)>bVal)
		        	{
		        		bookValue.put(year,  bVal);
		        	}
		        	// firstEntry stops the first row's depreciation from being added twice, since
		        	// that row already seeded the map.
		        	if(!firstEntry)
		        	{
		        		depVal+=depValue.get(year);
		        		depValue.put(year,  depVal);
		        	}
		        	if(total_depreciation.get(year)<totDep)
		        	{
		        		total_depreciation.put(year,  totDep);
		        	}
		        }
	        }
	        // Paging applies to years: startIndex is 1-based and the end is capped at the number
	        // of years, so startIndex 1, row count 10 and three years give indices 0 to 2.
	        int startIndex = apiRequest.inputData.listInfoObj.getStartIndex();
	        int rowcount = apiRequest.inputData.listInfoObj.getRowCount();
	        int size=startIndex+rowcount>years.size()?years.size():startIndex+rowcount;
	        for(int i=startIndex-1; i<size; i++)
	        {
	        	JSONObject depObject= new JSONObject();
	        	Integer currentYear =years.get(i);
	        	if(currentYear!=null)
	        	{
		        	Double value=0.0;
	        		String strvalue="";
		        	depObject.put("id", ids.get(currentYear));
		        	depObject.put("year", currentYear);
		        	
		        	int remLife= lifeLeft.get(currentYear);
		        	// The smallest monthly remaining life is turned into duration text for the
		        	// logged-in user.
		        	String remainingLife=new DepreciationUtil().convertIntToDuration(APIContext.getLoggedInUserId(), remLife);
		        	
		        	depObject.put("remaining_life", remainingLife);
		        	value=bookValue.get(currentYear);
		        	// Amounts are written out as two-decimal strings.
		        	strvalue=ServiceDeskUtil.getDouble2DecStr(value);
		        	depObject.put("book_value", strvalue);
		        	value=depValue.get(currentYear);
		        	strvalue=ServiceDeskUtil.getDouble2DecStr(value);
		        	depObject.put("depreciation_value", strvalue);
		        	value=total_depreciation.get(currentYear);
		        	strvalue=ServiceDeskUtil.getDouble2DecStr(value);
		        	depObject.put("total_depreciation",strvalue);
		        	Calendar cal = Calendar.getInstance();
			        // In annual entries the flag is true when the year is the current year,
			        // whatever the month.
			        if(currentYear.equals(cal.get(Calendar.YEAR)))
			        {
			        	depObject.put("is_current_month",true);
			        }
			        else
			        {
			        	depObject.put("is_current_month",false);
			        }
			        annualArray.put(depObject);
	        	}
			}
	        // The annual list replaces the default result entirely.
	        return annualArray;
    	}
        return resultArray;	
    }
    @Override
	protected long getTotalCount(SelectQuery sq) throws SDPAPIException
	{
		// The request is taken from APIContext because this override receives only the query.
		APIRequest apiRequest=APIContext.getAPIRequest();
		ListInfo listInfo = apiRequest.inputData.getListInfo();
    	if(listInfo != null && listInfo.getFilterBy() != null)
        {
    		JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
    		if(filterBy.get("name").equals("annual_depreciation"))
    		{
    			// For annual_depreciation the count query is rebuilt: select and sort columns are
    			// dropped, rows are grouped by YEAR, and the distinct count of DEPRECIATIONVALUEID
    			// is selected with the year. The table model's total record count is then the
    			// number of years, matching the entries converToJSONArray can return.
    			List<Column> cols=sq.getSelectColumns();
    			for(Column column:cols)
    			{
        			sq.removeSelectColumn(column);
    			}
    			List<SortColumn> sortColumns=sq.getSortColumns();
    			if(sortColumns!=null)
    			{
	    			for(SortColumn sortColumn:sortColumns)
	    			{
	        			sq.removeSortColumn(sortColumn);
	    			}
    			}
    			GroupByClause grpC= sq.getGroupByClause();
    			Column column=Column.getColumn("ResourceDepreciationValue","DEPRECIATIONVALUEID");
    			Column col=Column.getColumn("ResourceDepreciationValue","YEAR");
    			
    			List grp= new ArrayList();
    			grp.add(col);
    			
    			grpC=new GroupByClause(grp);
    			// distinct is applied before count, so an id repeated within a year is counted
    			// once.
    			column=column.distinct();
    			column=column.count();
    			sq.addSelectColumn(column);
    			sq.addSelectColumn(col);
    			sq.setGroupByClause(grpC);
    			
    			// Removing the range lets the count cover every year group.
    			sq.setRange(null);
    			try
    			{
    				CVTableModel cvt=SelectQueryUtil.getInstance().getTableModel(sq);
    				return cvt.getTotalRecordsCount();
    			}catch(Exception e)
    			{
    				// On failure the trace is printed and the default count below is returned.
    				e.printStackTrace();
    			}
    		}
        }
		return super.getTotalCount(sq);
	}
}
