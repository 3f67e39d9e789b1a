package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds CI data from an HTTP request: it flattens form fields into a map, creates CI rows with
 * their per-type attribute rows, and loads type attribute metadata.
 */
public class CMDBUtil {

    private  static Logger logger;
    /**
     * Returns an empty map when the request is null. Form values go under their own parameter
     * names, and fixed CI fields go under "CI_CI_<COLUMN>" keys.
     */
    public  HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request) throws Exception
    {
        HashMap returnMap = new HashMap();
        logger.log(Level.FINE,"Inside getCIAttributeValuesAsHashMap()....{0}",new Object[]{request});
        if(request != null)
        {
            Enumeration e = request.getParameterNames();
            while(e.hasMoreElements())
            {
                String formElementName = e.nextElement().toString();
                // The match is on "CI_" anywhere in the name, not only at the start.
                if(formElementName.indexOf("CI_") != -1)
                {
                    String elemValue = request.getParameter(formElementName);
                    // A blank or whitespace-only value keeps its key with a null value, so callers
                    // can tell a submitted empty field from an absent one.
                    if(elemValue == null || elemValue.trim().equals(""))
                    {
                        returnMap.put(formElementName,null);
                    }
                    else
                    {
                        returnMap.put(formElementName,elemValue);
                    }
                }
            }
            
            // These fixed keys are written after the loop, so they overwrite any same-named "CI_"
            // parameter.
            returnMap.put("CI_CI_CINAME",request.getParameter("ciName"));
            returnMap.put("CI_CI_CITYPEID",request.getParameter("ciTypeId"));
            if(request.getParameter("ciDescription")!=null)
            {
            returnMap.put("CI_CI_DESCRIPTION",request.getParameter("ciDescription"));
            }
            // When both are sent, "description" wins over "ciDescription" because it is put last.
            if(request.getParameter("description")!=null)
            {
            returnMap.put("CI_CI_DESCRIPTION",request.getParameter("description"));
            }
            returnMap.put("CI_CI_VERSION",request.getParameter("ciVersion"));
            returnMap.put("CI_CI_CREATEDDATE",request.getParameter("ciCreatedDate"));
            returnMap.put("CI_CI_LASTMODIFIED",request.getParameter("ciLastModified"));
            returnMap.put("CI_CI_LIFECYCLEGROUPIDENTIFIER",request.getParameter("ciLifeCycle"));
            returnMap.put("CI_CI_LABEL",request.getParameter("ciLabel"));

            if(request.getParameter("isSWIns") != null)
            {
                returnMap.put("isSWIns",request.getParameter("isSWIns"));
                returnMap.put("CI_SoftwareInfo_SOFTWAREID",request.getParameter("CI_SoftwareInfo_SOFTWAREID"));
                // A non-numeric CIWorkstationId throws NumberFormatException here.
                if(request.getParameter("CIWorkstationId") != null)
                    returnMap.put("SWWorkstationId",new Long(request.getParameter("CIWorkstationId")));
            }

            if(request.getAttribute("addSrcFieldData") != null)
            {
                returnMap.put("addSrcFieldData",(String)request.getAttribute("addSrcFieldData"));
            }
            String ciId=request.getParameter("ciId");
         // For IT360 the id may arrive as a request attribute instead of a parameter.
         if(ciId==null && ServiceDeskUtil.isIT360)
         {
            ciId= (String)request.getAttribute("ciId");
         }
            // The literal string "null" counts as no id.
            if(ciId != null && !ciId.equals("null") && !ciId.trim().equals(""))
            {
                returnMap.put("ciId",ciId);
                String ciIdStr = request.getParameter("ciId");
                if(ciIdStr == null && ServiceDeskUtil.isIT360)
                {
                    logger.log(Level.FINE," cmdbutil:getCIAttributeValuesAsHashMap - For IT360, ciid is got from request attribute ");
                    ciIdStr = (String)request.getAttribute("ciId");
                }
                // The id is not trimmed before parsing, so a value with surrounding spaces throws
                // NumberFormatException.
                DataObject ciInstanceAttrDo = getInstanceAttributesDO(new Long(ciIdStr));
                if(!ciInstanceAttrDo.isEmpty()){
                    Iterator itr  = ciInstanceAttrDo.getRows("InstanceAttributes");
                    while(itr.hasNext()) {
                        Row ciInstanceRow = (Row)itr.next();
                        Long primaryKeyId = (Long)ciInstanceRow.get("PRIMARYKEYID");
                        // For example, PRIMARYKEYID 42 gives "CIInstanceAttribute_42". Unlike
                        // "CI_" fields, a missing parameter is stored as "" rather than null.
                        String paramName = "CIInstanceAttribute_"+primaryKeyId;
                        if(request.getParameter(paramName)!= null){
                            returnMap.put(paramName,request.getParameter(paramName));
                        }
                        else{
                            returnMap.put(paramName,"");
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE, " final Data Hash : {0}",new Object[]{returnMap});
        return returnMap;
    }

    /**
     * Writes nothing and returns an empty DataObject when ciTypeId is neither a parameter nor a
     * request attribute. Any failure during the add, the commit or attachment handling rolls back
     * and is rethrown.
     */
    public  DataObject addCIInfo(HttpServletRequest request,Long resourceId,Map otherDetails) throws Exception
    {
        logger.log(Level.FINE,"Inside AddCI()....");
        String ciTypeId = null;
        if(request.getParameter("ciTypeId")!= null)
        {
            ciTypeId = request.getParameter("ciTypeId");
        }
        if(ciTypeId == null)
        {
            ciTypeId = (String)request.getAttribute("ciTypeId");
        }
        logger.log(Level.FINE,"Inside AddCI()....{0}",new Object[]{ciTypeId});
        logger.log(Level.FINE,"Inside AddCI()....{0}",new Object[]{otherDetails});
        DataObject dObject =  ResourcesUtil.getInstance().constructDataObject();
        if(ciTypeId != null)
        {
            Row ciRow = new Row("CI");
            ciRow.set("CINAME",request.getParameter("ciName"));
            ciRow.set("CITYPEID",new Long(ciTypeId));
            ciRow.set("DESCRIPTION",request.getParameter("ciDescription"));
            ciRow.set("VERSION",request.getParameter("ciVersion"));
            String createdDate = request.getParameter("ciCreatedDate");
            String lastModified = request.getParameter("ciLastModified");
            // Blank dates leave the column unset. Non-blank dates must be yyyy-MM-dd.
            if(createdDate!=null && !createdDate.trim().equals(""))
            {
                ciRow.set("CREATEDDATE",new Long(DateTime.dateInLong(createdDate,"yyyy-MM-dd")));
            }
            if(lastModified!=null && !lastModified.trim().equals(""))
            {
                ciRow.set("LASTMODIFIED",new Long(DateTime.dateInLong(lastModified,"yyyy-MM-dd")));
            }
            ciRow.set("LIFECYCLEGROUPIDENTIFIER",request.getParameter("ciLifeCycle"));
            ciRow.set("LABEL",request.getParameter("ciLabel"));
            String ciSite = request.getParameter("ciSite");
            // "-1" and "null" both mean no site.
            if(ciSite!=null && !ciSite.equals("-1") && !ciSite.equals("null"))
            {
                ciRow.set("SITEID",new Long(request.getParameter("ciSite")));
            }
            dObject.addRow(ciRow);
            // Each type id returned here gets its own attribute row in that type's table, all in
            // the same DataObject as the CI row.
            Vector parentTypeVec = getParentCITypeIds(new Long(ciTypeId),null) ;            
            logger.log(Level.FINE,"ciTreeMap : {0}",new Object[]{parentTypeVec});            
            for(int indexmain = 0; indexmain < parentTypeVec.size(); indexmain++)
            {                
                // Selects attributes with no source field, or with both a source field and a
                // column name. Attachment attributes are excluded and handled after the commit.
                Criteria criteria = new Criteria(Column.getColumn("Attributes","SOURCEFIELDID"),null,0);
                Criteria commonFieldsCriteria = new Criteria(Column.getColumn("Attributes","SOURCEFIELDID"),null,1);
                commonFieldsCriteria = commonFieldsCriteria.and(new Criteria(Column.getColumn("Attributes","COLUMNNAME"),null,1));
                criteria = criteria.or(commonFieldsCriteria);
                criteria = criteria.and(new Criteria(Column.getColumn("Attributes","ISATTACHMENT"),Boolean.FALSE,0));
                
                DataObject attrDo = getCITypeAttributesDo((Long)parentTypeVec.get(indexmain),criteria);
                logger.log(Level.FINE,"attrDO++"+attrDo);
                
                if(!attrDo.isEmpty() && attrDo.containsTable("Attributes"))
                {                    
                    Row citypeRow = attrDo.getFirstRow("CIType");
                    String tableName = (String)citypeRow.get("TABLENAME");
                    Row attrRow = new Row(tableName);
                    // Copies the CIID held by the CI row so the attribute row refers to that CI.
                    attrRow.set("CIID",ciRow.get("CIID"));
                    Iterator itr  = attrDo.getRows("Attributes");
                    while(itr.hasNext())
                    {
                        Row attRow = (Row)itr.next();
                        String columnName = (String)attRow.get("COLUMNNAME");
                        // The parameter name is "CI_<table>_<column>". For example, table "Server"
                        // and column "MODEL" read "CI_Server_MODEL".
                        String value = request.getParameter("CI_"+tableName+"_"+columnName);
                        logger.log(Level.FINE,"Table : {0},Column {1},value {2}",new Object[]{tableName,columnName,value});
                        Integer dataTypeId = (Integer)attRow.get("DATATYPEID");
                        Row dataTypeRow = attrDo.getRow("Datatype",new Criteria(Column.getColumn("Datatype","DATATYPEID"),dataTypeId,0));
                        // A missing, blank or "null" value, or an unknown datatype, sets the
                        // column explicitly to null.
                        if((dataTypeRow != null) && (value != null && !value.equals("null")) && (!value.trim().equals("")))
                        {
                            String dataType = (String)dataTypeRow.get("DATATYPE");
                            // "DateTime" values are parsed as yyyy-MM-dd and "Long" values with
                            // new Long, which throws on non-numeric input. Any other datatype is
                            // stored as the raw string.
                            if(dataType.equals("DateTime"))
                            {
                                attrRow.set(columnName,new Long(DateTime.dateInLong(value,"yyyy-MM-dd")));
                            }
                            else if(dataType.equals("Long"))
                            {
                                attrRow.set(columnName,new Long(value));
                            }

                            else
                            {
                                attrRow.set(columnName,value);
                            }
                        }
                        else
                        {
                            attrRow.set(columnName,null);
                        }
                    }
                    // A row is added only for types that have matching non-attachment attributes.
                    dObject.addRow(attrRow);
                    
                }
            }
          try
            { 
                logger.log(Level.FINE,"DataObject : {0}",new Object[]{dObject});
                ResourcesUtil.getInstance().getUserTransaction().begin();
                dObject = ResourcesUtil.getInstance().add(dObject);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The DataObject returned by add replaces the local one, and its CI row supplies
                // the CIID used for attachments.
                if(dObject.containsTable("CI"))
                {
                    Row ciR = dObject.getFirstRow("CI");
                    Long ciId = (Long)ciR.get("CIID");
                    Criteria criteria = new Criteria(Column.getColumn("Attributes","ISATTACHMENT"),Boolean.TRUE,0);
                    for(int indexmain = 0; indexmain < parentTypeVec.size(); indexmain++)
                    {
                        DataObject attrDo = getCITypeAttributesDo((Long)parentTypeVec.get(indexmain),criteria);
                        // Attachments are stored only when this type has an attachment attribute
                        // and the request carries "attach" values.
                        if(!attrDo.isEmpty() && request.getParameter("attach")!=null)
                        {
                            String [] attachments = request.getParameterValues("attach");
                            String [] attachSize =  request.getParameterValues("attSize"); 
                            logger.log(Level.FINE,"attachments : "+attachments+"  "+attachments.length);
                            logger.log(Level.FINE,"attachSize : "+attachSize+"  "+attachSize.length);
                            String atts = "";
                            String sizes = "";
                            String desc = "";
                            // attSize must have at least as many entries as attach, or this throws
                            // ArrayIndexOutOfBoundsException. For example, files a.txt and b.png
                            // with sizes 10 and 20 give "a.txt,b.png," and "10,20,", each with a
                            // trailing comma.
                            for(int i=0;i<attachments.length;i++)
                            {
                                logger.log(Level.FINE," "+attachments[i] +" "+attachSize[i]);                                
                                atts += attachments[i]+",";
                                sizes += attachSize[i]+",";        // No I18N
                            }
                            logger.log(Level.FINE,"file attachments : "+atts);
                            // The session "userID" must be a Long, or the cast fails.
                            AttachmentUtil.getInstance().addAttachments(atts,sizes,"CMDB",(Long)request.getSession().getAttribute("userID"),ciId,System.currentTimeMillis()); //No I18N                           
                        }
                        

                    }
                }
            }
            catch(Exception e)
            {
                AssetUtil.rollback();
                throw e;
            }
        }
        return dObject;
    }
    /**
     * Wraps the single id, so the vector overload always runs its query and never returns null for
     * this call.
     */
    public DataObject getCITypeAttributesDo(Long ciTypeId,Criteria cr) throws Exception
    {
        Vector ciTypeIds = new Vector(1);
        ciTypeIds.add(ciTypeId);
        return getCITypeAttributesDo(ciTypeIds,cr);
    }
    /**
     * Returns null when ciTypeIds is null or empty. Callers that call isEmpty() on the result must
     * not pass an empty vector.
     */
    public  DataObject getCITypeAttributesDo(Vector ciTypeIds,Criteria cr) throws Exception
    {
        DataObject attrDo = null;
        if((ciTypeIds != null) && (ciTypeIds.size() > 0))
        {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("CIType"));
            String [] base3 = {"TYPEID"};
            String [] ref3 = {"CITYPEID"};
            Join ciTypeJoin = new Join("CIType","CITypeAttribute",base3,ref3,1);
            sq.addJoin(ciTypeJoin);

            String [] base = {"ATTRIBUTEID"};
            String [] ref = {"ATTRIBUTEID"};
            Join attrJoin = new Join("CITypeAttribute","Attributes",base,ref,1);
            sq.addJoin(attrJoin);

            String [] base22 = {"DATATYPEID"};
            String [] ref22 = {"DATATYPEID"};
            Join dataTypeJoin = new Join("Attributes","Datatype",base22,ref22,1);
            sq.addJoin(dataTypeJoin);

            String [] base2 = {"SOURCEFIELDID"};
            Join srcJoin = new Join("Attributes","SourceFields",base2,base2,1);
            sq.addJoin(srcJoin);

            // Picklist values join on ATTRIBUTEID, so one attribute can bring several
            // PicklistValues rows.
            Join pickListJoin = new Join("Attributes","PicklistValues",base,base,1);
            sq.addJoin(pickListJoin);

            sq.addSelectColumn(Column.getColumn("CITypeAttribute","*"));
            sq.addSelectColumn(Column.getColumn("Attributes","*"));
            sq.addSelectColumn(Column.getColumn("CIType","*"));
            sq.addSelectColumn(Column.getColumn("Datatype","*"));
            sq.addSelectColumn(Column.getColumn("PicklistValues","*"));
            sq.addSelectColumn(Column.getColumn("SourceFields","*"));
            // Comparator 8 with an array matches any of the given type ids.
            Criteria criteria = new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeIds.toArray(),8);


            if(cr!= null)
            {
                // The caller's criteria narrow the type filter; they never widen it.
                criteria = criteria.and(cr);
            }
            sq.setCriteria(criteria);
            List list = new ArrayList(2);
            // Ordered by TYPEOFFIELD descending, then DATATYPEID descending, then ATTRIBUTE name
            // ascending.
            list.add(new SortColumn(Column.getColumn("Attributes","TYPEOFFIELD"),false));
            list.add(new SortColumn(Column.getColumn("Attributes","DATATYPEID"),false));
            list.add(new SortColumn(Column.getColumn("Attributes","ATTRIBUTE"),true));
            sq.addSortColumns(list);
            attrDo = DataAccessUtil.getInstance().get(sq);
        }
        return attrDo;
    }




public DataObject updateCIDetails(AddCIForm form, DataObject basicdataDO)throws Exception
{
    return updateCIDetails(form, basicdataDO, false);
}

}
