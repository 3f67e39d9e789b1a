package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {

    private static Logger logger;

    /**
     * Builds one 13-slot list per pass and returns them in a Vector. When fromSupport is set,
     * there is one pass for each entry of citree, from the last entry down to index 0. Otherwise
     * there is a single pass that covers every type in citree. ar holds SourceFields column names
     * to leave out; it must not be null.
     */
    public Vector getCITypeAttributes(Long citypeid, HttpServletRequest request, ArrayList ar, boolean fromSupport) throws Exception {
        Vector returnVec = new Vector();
        Vector citree = getParentCITypeIds(citypeid, null);
        logger.log(Level.FINE,"ciTreeMap : {0}",new Object[]{citree});
        SDResourceBundle bnd = new SDResourceBundle(request);
        int len = 0;
        if(fromSupport){
            // k starts at citree.size() - 1, so the first entry of returnVec belongs to the last
            // element of citree. Without fromSupport, len stays 0 and the loop runs exactly once.
            len = citree.size() - 1;
        }
        for(int k= len; k >= 0 ; k--){
            Vector attriValues = new Vector();
            Vector AttributeNamesVector = new Vector(); 
            Vector typeOfFieldVector = new Vector();
            Vector attributeIDVec = new Vector();
            Vector attributeIndexVec = new Vector();
            Vector sorcefieldIDVec = new Vector();
            Vector dataTypeOfFieldVector = new Vector();
            Vector operatorVec = new Vector();
            Vector defaultValVec = new Vector();
            Vector titleValueVector = new Vector();
            Vector isDeletableVec = new Vector();
            LinkedHashMap colNameVsPickListValues = new LinkedHashMap();
            Vector isAttachmentVector = new Vector();
            Vector othersMapToSF = new Vector();
            boolean isServer = false;
            // A request parameter takes precedence over the request attribute. A parameter present
            // with any value other than "true" leaves isServer false, even if the attribute says
            // "true".
            String isServerStr = request.getParameter("isServer");
            if(isServerStr != null)   {
               if("true".equalsIgnoreCase(isServerStr)) {
                   isServer = true;
               }
            }
            else {
                if(request.getAttribute("isServer")!=null && "true".equalsIgnoreCase(String.valueOf(request.getAttribute("isServer")))){
                    isServer= true;
                }
            }
            Long userID      = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            SelectQuery  sq = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
            String basecol[] = {"ATTRIBUTEID"};
            Join attrjoin = new Join("CITypeAttribute","Attributes",basecol,basecol,1);
            sq.addJoin(attrjoin);
            String basecols[] = {"TYPEID"};
            String refcols[] = {"CITYPEID"};
            Join typejoin = new Join("CITypeAttribute","CIType",refcols,basecols,1);
            sq.addJoin(typejoin);
            String sourcebasecol[] = {"SOURCEFIELDID"};
            Join sqjoin = new Join("Attributes", "SourceFields",sourcebasecol,sourcebasecol,1);
            sq.addJoin(sqjoin);
            String datatypebasecol[] = {"DATATYPEID"};
            Join datatypejoin = new Join("Attributes", "Datatype",datatypebasecol,datatypebasecol,1);
            sq.addJoin(datatypejoin);
            Join PicklistValues = new Join("Attributes", "PicklistValues",basecol,basecol,1);
            sq.addJoin(PicklistValues);
            String componenttypecol[] = {"COMPONENTTYPEID"};
            Join componentjoin = new Join("SourceFields", "ComponentType",componenttypecol,componenttypecol,1);
            sq.addJoin(componentjoin);
            Join componentdefjoin = new Join("ComponentType", "ComponentDefinition",componenttypecol,componenttypecol,1);
            sq.addJoin(componentdefjoin);
            Criteria cr = null;
    		if(fromSupport){
                    // The citypeid argument is overwritten here, so each pass queries only one
                    // type from the tree.
                    citypeid = (Long)citree.get(k);
	            cr = new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"),citypeid,0);
                    sq.addSortColumn(new SortColumn(Column.getColumn("CITypeAttribute", "ATTRIBUTE_INDEX"), true));
	        }
	        else{
	            // Non-support mode matches every type id in citree at once and sorts by
	            // TYPEOFFIELD instead of ATTRIBUTE_INDEX.
	            cr = new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"),citree.toArray(),8);
                    sq.addSortColumn(new SortColumn(Column.getColumn("Attributes", "TYPEOFFIELD"), false));
	        }
    		if(!ar.isEmpty()) {
    		    Criteria excludecri = new Criteria(Column.getColumn("SourceFields","COLUMNNAME"),ar.toArray(),9);
    		    // The null-column alternative keeps rows whose joined SourceFields column is null,
    		    // so the exclusion list drops only named columns.
    		    excludecri = excludecri.or(new Criteria(Column.getColumn("SourceFields","COLUMNNAME"),null,0));
                    cr = cr.and(excludecri);
    		}
            sq.setCriteria(cr);
            sq.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
            sq.addSelectColumn(Column.getColumn("CIType", "*"));
            sq.addSelectColumn(Column.getColumn("Attributes", "*"));
            sq.addSelectColumn(Column.getColumn("SourceFields", "*"));
            sq.addSelectColumn(Column.getColumn("Datatype", "*"));
            sq.addSelectColumn(Column.getColumn("PicklistValues", "*"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
            DataObject typeDO=DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE,"Attributes DO : {0}",new Object[]{typeDO});
            logger.log(Level.FINE,"Attributes SQL : {0}",RelationalAPI.getInstance().getSelectSQL(sq));
            if(!typeDO.isEmpty() && typeDO.containsTable("Attributes")){
                    String citypeTableName=null;
                    Iterator it = typeDO.getRows("Attributes");
                    Row attRow;
                    while (it.hasNext()) {
                        attRow = (Row)it.next();
                        String tempAttName = (String)attRow.get("ATTRIBUTE");
                            try{
                                // If the bundle lookup throws, the raw ATTRIBUTE value is kept as
                                // the display name.
                                tempAttName = bnd.getString(tempAttName);
                            }
                            catch(Exception ex){

                            }
                            AttributeNamesVector.add(tempAttName);
                            String temptitleValue="";
                          if(attRow.get("DESCRIPTION")!=null)
                              temptitleValue=(String)attRow.get("DESCRIPTION");
                          titleValueVector.add(temptitleValue);
                          isDeletableVec.add((Boolean) attRow.get("ISDELETABLE"));
                          attributeIDVec.add((Long)attRow.get("ATTRIBUTEID"));
                          String citypecolName = (String)attRow.get("COLUMNNAME");
                          String defaultValStr = "";
                          // An empty string is stored when UNITSTODISPLAY is null, so this list
                          // gets one entry for every attribute row.
                          if(attRow.get("UNITSTODISPLAY") != null){
                              operatorVec.add((String)attRow.get("UNITSTODISPLAY"));
                          }
                          else{
                              operatorVec.add("");
                          }
                          isAttachmentVector.add((Boolean)attRow.get("ISATTACHMENT"));
                            typeOfFieldVector.add((String)attRow.get("TYPEOFFIELD"));
                            Long sourcefield_id = (Long)attRow.get("SOURCEFIELDID");
                            Integer datatypeid = (Integer)attRow.get("DATATYPEID");
                            Row datatypeValueRow = typeDO.getRow("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), datatypeid,0));
                            if(datatypeValueRow != null){
                              dataTypeOfFieldVector.add(datatypeValueRow.get("DATATYPE"));
                            }
                            else{
                              // An empty string is stored when the Datatype row is missing, which
                              // keeps this list the same length as the name list.
                              dataTypeOfFieldVector.add("");
                            }

                        // An attribute with a source field but no column of its own is keyed as
                        // "table_column" from SourceFields. Its default value is read from the
                        // request parameter "CI_" plus that key. For example, table T and column C
                        // give the key "T_C" and the parameter "CI_T_C".
                        if(sourcefield_id!=null && citypecolName == null){
                            Row sorcefieldRow = typeDO.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourcefield_id,0));
                            if(sorcefieldRow!=null){
                                String tableName = (String)sorcefieldRow.get("TABLENAME");
                                String columnName = (String)sorcefieldRow.get("COLUMNNAME");
                                sorcefieldIDVec.add(tableName+"_"+columnName);
                                String tmpParam = request.getParameter("CI_"+tableName+"_"+columnName);
                                defaultValStr = (tmpParam!=null)?tmpParam:"";
                                if(sorcefieldRow.get("OTHERMAPTOS")!= null){
                                    if("DepartmentDefinition".equals((String)sorcefieldRow.get("TABLENAME")) && "All".equals((String)sorcefieldRow.get("OTHERMAPTOS"))) {
                                        othersMapToSF.add("All_"+(String)sorcefieldRow.get("TABLENAME"));
                                    }
                                    else {
                                       othersMapToSF.add("SysField");
                                    }
                                }
                                else{
                                  othersMapToSF.add("SysField");
                                } 
                            }
                            else {
                                // "-1" and "All" stand in for a source field whose row is absent
                                // from the result.
                                sorcefieldIDVec.add("-1");
                                othersMapToSF.add("All");
                            }
                        }
                        else{
                             // Only one CITypeAttribute row is taken for this attribute. If the
                             // attribute belongs to several types in the tree, the table name
                             // comes from whichever row getRow returns.
                             Row ciTypeAttrObj=typeDO.getRow("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), (Long)attRow.get("ATTRIBUTEID"),0));
                             if(ciTypeAttrObj!=null){
                             Long citypeId = (Long) ciTypeAttrObj.get("CITYPEID");
                             Row ciTypeObj=typeDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), citypeId,0));
                             // citypeTableName is declared outside the row loop, so it holds the
                             // value from the latest attribute that reached this branch.
                             citypeTableName = (String) ciTypeObj.get("TABLENAME");

                             Row sorcefieldRow = typeDO.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourcefield_id,0));
                             sorcefieldIDVec.add(citypeTableName+"_"+citypecolName);
                             String tmpParam = request.getParameter("CI_"+citypeTableName+"_"+citypecolName);
                             defaultValStr = (tmpParam!=null)?tmpParam:"";
                             if(sorcefieldRow!=null && sorcefieldRow.get("OTHERMAPTOS")!= null){
                                if("DepartmentDefinition".equals((String)sorcefieldRow.get("TABLENAME")) && "All".equals((String)sorcefieldRow.get("OTHERMAPTOS"))) {
                                    othersMapToSF.add("All_"+(String)sorcefieldRow.get("TABLENAME"));
                                }
                                else if("All".equals((String)sorcefieldRow.get("OTHERMAPTOS"))){
                                  othersMapToSF.add("All");
                                }	
                                
                                }
                             else {
                             	   othersMapToSF.add("All");
                                }
                            }
                        }
                        // Precedence is the request parameter first, then DEFAULT_VALUE. An empty
                        // parameter counts as absent and falls through to DEFAULT_VALUE.
                        if("".equals(defaultValStr) && attRow.get("DEFAULT_VALUE")!=null){
                            defaultValStr = (String) attRow.get("DEFAULT_VALUE") ;
                        }
                        defaultValVec.add(defaultValStr);
                    }
                    // adding the pick-list values
                    Criteria pickCr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
                    pickCr = pickCr.and(new Criteria(Column.getColumn("Attributes", "TYPEOFFIELD"), "pick-list", 0));
                    Iterator itr =   typeDO.getRows("Attributes",pickCr);
                    while(itr.hasNext()){
                      Row attrRow = (Row)itr.next();
                      String attName =  (String) attrRow.get("ATTRIBUTE") ;
                      try{
                          attName = bnd.getString(attName);
                      }
                      catch(Exception ex){

                      }
                      Criteria c = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), attrRow.get("SOURCEFIELDID"), 0);
                      Row sourceFields = typeDO.getRow("SourceFields", c);

                      if(sourceFields!=null && sourceFields.get("COMPONENTTYPEID")!=null){
                          // For server CIs, the component options from the query are replaced by
                          // the full server component list.
                          if(isServer){
                        	  colNameVsPickListValues.put(attName, AssetUtil.getInstance().getAllWSServerComponent());
                        	  continue;
                          }
                          Iterator itr2 = typeDO.getRows("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), sourceFields.get("COMPONENTTYPEID"),0));
                          HashMap pickmap = new HashMap();
                          while(itr2.hasNext()){
                              Row compRow = (Row)itr2.next();
                              // The option key is the COMPONENTID as a string and the label is
                              // COMPONENTNAME.
                              pickmap.put(compRow.get("COMPONENTID").toString(), (String)compRow.get("COMPONENTNAME"));
                          }
                          colNameVsPickListValues.put(attName,ServiceDeskUtil.getInstance().getSortedHash(pickmap));
                      }
                      
                      else if(sourceFields !=null && sourceFields.get("COMPONENTTYPEID")== null){
                    	  String tabName = (String) sourceFields.get("TABLENAME");
                          // Only these five tables yield options. A source field on any other
                          // table adds no entry for the attribute.
                          if(tabName.equalsIgnoreCase("SDOrganization")){
                              colNameVsPickListValues.put(attName,getUserSitesWithRegion(userID));
                          }
                          else if(tabName.equalsIgnoreCase("DepartmentDefinition")){
                        	  colNameVsPickListValues.put(attName,ServiceDeskUtil.getInstance().getSortedHash(AssetUtil.getInstance().getSiteDeptList(userID)));
                          }
                          else if(tabName.equalsIgnoreCase("ImpactDefinition")){
                        	  colNameVsPickListValues.put(attName,ServiceDeskUtil.getInstance().getSortedHash(ServiceDeskUtil.getImpactHash()));
                          }
                          else if(tabName.equalsIgnoreCase("RegionDefinition")){
                        	  colNameVsPickListValues.put(attName,ServiceDeskUtil.getInstance().getSortedHash(AssetUtil.getInstance().getAllRegions()));
                          }
                          else if(tabName.equalsIgnoreCase("AaaUser")){
                        	  colNameVsPickListValues.put(attName,ServiceDeskUtil.getInstance().getSortedHash(getSiteTechList(userID)));
                          }
                      }
                    }
                    
                    // Second pass: pick-list attributes with no source field take their options
                    // from their own PicklistValues rows. They are inserted after the first pass,
                    // so they follow those entries in the LinkedHashMap.
                    pickCr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0);
                    pickCr = pickCr.and(new Criteria(Column.getColumn("Attributes", "TYPEOFFIELD"), "pick-list", 0));
                    itr =   typeDO.getRows("Attributes",pickCr);
                    while(itr.hasNext()){
                      Row attrRow = (Row)itr.next();
                      String attName =  (String) attrRow.get("ATTRIBUTE") ;
                      try{
                          attName = bnd.getString(attName);
                      }
                      catch(Exception ex){

                      }
                      Iterator itr3 = typeDO.getRows("PicklistValues",new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attrRow.get("ATTRIBUTEID"),0));
                      HashMap pickMap = new HashMap();
                      while(itr3.hasNext()){
                          Row pickRow = (Row)itr3.next();
                          // Each value serves as both key and label, so duplicate values collapse
                          // into a single option.
                          pickMap.put((String)pickRow.get("VALUE"),(String)pickRow.get("VALUE"));
                      }
                      colNameVsPickListValues.put(attName,ServiceDeskUtil.getInstance().getSortedHash(pickMap));
                    }
            }
            // Indexes are read from the CITypeAttribute rows in DataObject order, separately from
            // the Attributes loop above.
            Iterator indxItr = typeDO.getRows("CITypeAttribute");
            Row indxRow = null;
            while(indxItr.hasNext()){
                indxRow = (Row)indxItr.next();
                attributeIndexVec.add((Integer)indxRow.get("ATTRIBUTE_INDEX"));
            }
            // Callers read these slots by position: names, data types, field types, source keys,
            // units, defaults, pick-list map, attachment flags, ids, indexes, deletable flags,
            // other-map markers, titles. Adding or reordering slots shifts every later index.
            attriValues.add(AttributeNamesVector);
            attriValues.add(dataTypeOfFieldVector);
            attriValues.add(typeOfFieldVector);
            attriValues.add(sorcefieldIDVec);
            attriValues.add(operatorVec);  
            attriValues.add(defaultValVec);  
            attriValues.add(colNameVsPickListValues);
            attriValues.add(isAttachmentVector);
            attriValues.add(attributeIDVec);
            attriValues.add(attributeIndexVec);
            attriValues.add(isDeletableVec);
            attriValues.add(othersMapToSF);
            attriValues.add(titleValueVector);
            logger.log(Level.FINE,"Attributes Vec : {0}",new Object[]{attriValues});
            returnVec.add(attriValues);
        }
        logger.log(Level.FINE,"Attributes Vec : {0}",new Object[]{returnVec});
        return returnVec;
    }

    public Vector getCITypeAttributesWithValues(Long citypeid, HttpServletRequest request,Long ciid) throws Exception {
        // Passes null for ar.
        return getCITypeAttributesWithValues(citypeid, request,ciid,null);

    }
    public Vector getCITypeAttributesWithValues(Long citypeid, HttpServletRequest request,Long ciid,ArrayList ar) throws Exception {
        // Passes false as the last argument.
        return getCITypeAttributesWithValues(citypeid, request,ciid,ar,false);

    }
}
