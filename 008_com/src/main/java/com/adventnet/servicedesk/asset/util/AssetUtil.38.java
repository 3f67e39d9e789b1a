package com.adventnet.servicedesk.asset.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Transaction;

public class AssetUtil
{
    private static Logger logger;

    /**
     * Returns asset names keyed by CIID when isCIIDBased, otherwise by RESOURCEID, limited by
     * siteCrit when one is given.
     */
    public Hashtable getSiteAssets(Criteria siteCrit,boolean isCIIDBased) throws Exception
    {
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = (SelectQueryImpl) this.getAllAssetsSQL();
        String[] columns = { "RESOURCEID" };
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        Join resLocJoin = new Join("Resources", "ResourceLocation",columns,columns,1);

        sqImpl.addJoin(resLocJoin);
        // Site criteria are ANDed with any criteria the base query already has. Without site
        // criteria, the base query's own criteria stay in force.
        if(sqImpl.getCriteria() != null)
        {
            Criteria selQryCrit = sqImpl.getCriteria();
            if(siteCrit != null){
                siteCrit = siteCrit.and(selQryCrit);
            }
        }
        if(siteCrit != null){
            sqImpl.setCriteria(siteCrit);
        }
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = resourceDO.getRows("Resources");
        while(it.hasNext())
        {
            Row row = (Row) it.next();
            Long resourceId = (Long) row.get("RESOURCEID");
            Long ciids = (Long) row.get("CIID");
            String resourceName = (String) row.get("RESOURCENAME");
            // Hashtable takes no null keys or values, so a null CIID (when isCIIDBased) or a null
            // name throws NullPointerException. Rows sharing a key keep only the last name.
            if(isCIIDBased){
                 ht.put(ciids,resourceName);
            }else{
                 ht.put(resourceId, resourceName);
            }
        }
        return ht;
    }

    public Hashtable getAllSiteAssetsByComponentType(Object componentType) throws Exception
    {
        SelectQuery query = getAllSiteAssetsByComponentTypeQuery(componentType);
        return populateAllSiteAssetsByComponentType(query);
    }

    /**
     * Builds the query for resources of one component type, limited to the current user's sites,
     * with SystemInfo joined for the server flag.
     */
    protected SelectQuery getAllSiteAssetsByComponentTypeQuery(Object componentType) throws Exception
    {
        String[] columns = { "RESOURCEID" };
        Credential cred = AuthUtil.getUserCredential();
        Long uid = cred.getUserId();
        Criteria siteCrit = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(uid, "ResourceLocation");
        SelectQueryImpl sqImpl = (SelectQueryImpl) this.getAllAssetsSQL();
        Criteria criteria = null;
        // A Long is matched as COMPONENTTYPEID and a String as COMPONENTTYPENAME. Any other type
        // gets no type filter and no site restriction either.
        if(componentType instanceof Long)
        {
            criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentType,0 );
            Long comTyp = (Long) componentType;
            String compTypeName = this.getComponentTypeByName(comTyp);
            if(getEditedProductType("Workstation").equals(compTypeName))/*Workstation*/
            {
              criteria = criteria.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"),false,0));
              logger.log(Level.FINE,  ">>>>   SETTING the criteria for workstation alone  >>>>>>>  " + criteria) ;
            }
            if(getEditedProductType("Server").equals(compTypeName))/*Server*/
            {
              // This is OR, not AND: for the Server type, any resource flagged ISSERVER matches
              // whatever its component type. Workstation instead narrows to non-server rows.
              criteria = criteria.or(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"),true,0));
              logger.log(Level.FINE,  ">>>>   SETTING the criteria for Server alone  >>>>>>>  " + criteria) ;
            }
        }
        else if(componentType instanceof String)
        {
            criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), componentType,0);
        }
        else
        {
            logger.log(Level.INFO, "Conponent Type[{0}] is neither String or Integer so criteria will be NULL", componentType);
        }
        // The site restriction is applied only together with a type filter.
        if((criteria != null) && (siteCrit != null))
        {
            criteria = criteria.and(siteCrit);
        }
        // When no filter was built, the criteria from getAllAssetsSQL are left as they are.
        if(criteria != null)
        {
            sqImpl.setCriteria(criteria);
        }
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), false));
        Join resLocJoin = new Join("Resources", "ResourceLocation", columns, columns, 1);

        sqImpl.addJoin(resLocJoin);
        Join sysinfJoin = new Join("Resources", "SystemInfo", columns, new String[] { "WORKSTATIONID" }, 1);
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addJoin(sysinfJoin);
        return sqImpl;
    }

   protected Hashtable populateAllSiteAssetsByComponentType(SelectQuery sqImpl) throws Exception
   {
        Hashtable ht = new Hashtable();
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = resourceDO.getRows("Resources");
        while(it.hasNext())
        {
            Row row = (Row) it.next();
            Long resourceId = (Long) row.get("RESOURCEID");
            String resourceName = (String) row.get("RESOURCENAME");
            // A null id or name throws NullPointerException, as Hashtable rejects nulls.
            ht.put(resourceId, resourceName);
        }
        return ht;
   }

    /**
     * accountId is not used, so the result equals the one-argument form.
     */
    public Hashtable getAllSiteAssetsByComponentType(Object componentType, Long accountId) throws Exception
    {
        return getAllSiteAssetsByComponentType(componentType);
    }

    /**
     * Returns the trimmed COMMENTS. A "-" value, a null value or a missing row all give "".
     */
    public String getProductInfo(Long prdID) throws Exception
    {
        logger.log(Level.FINE,  "in getProductInfo " + prdID) ;
        String prdInfo="";
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));
        sql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),prdID , 0));
        DataObject prdDO = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE,  "prdDO is " + prdDO) ;
        if(prdDO.containsTable("ComponentDefinition"))
        {
            Object value = prdDO.getValue("ComponentDefinition", "COMMENTS", (Criteria)null);
            prdInfo = (value != null && !value.toString().trim().equals("-")) ? value.toString().trim(): "";
        }
        logger.log(Level.FINE,  "product info for " + prdID + " is " + prdInfo) ;
        return prdInfo;
    }

    /**
     * Components sorted by COMPONENTNAME, cached under COMPONENT_DO and registered against
     * ComponentDefinition. Two callers missing the cache at once may both query and both add.
     */
    public DataObject getAllComponentsDO() throws Exception
    {
        DataObject componentDO = (DataObject) CacheUtil.getFromCache("COMPONENT_DO");
        if(componentDO == null)
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","*") );
            sq.addSortColumn( new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), Boolean.TRUE));
            componentDO = DataAccessUtil.getInstance().get(sq);
            ArrayList tableLst = new ArrayList(1);
            tableLst.add("ComponentDefinition");
            CacheUtil.addToCache("COMPONENT_DO", componentDO, tableLst);
        }
        return componentDO;
    }

    public Map getProductsMap(Long typeId) throws Exception
    {
        logger.log(Level.FINE,  "in getProductsMap for typeId "+typeId) ;
        DataObject componentDO = this.getAllComponentsDO();
        Criteria cr = null;
        // A null or non-positive typeId means no filter, so all components are returned. The null
        // check must come first, as unboxing null throws.
        if((typeId != null) && (typeId > 0))
        {
            cr = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID") ,typeId,0  );
        }
        logger.log(Level.FINE,  "criteria is "+cr) ;
        Iterator iter2 = componentDO.getRows("ComponentDefinition",cr);
        // LinkedHashMap keeps the COMPONENTNAME order of the cached rows.
        Map productMap = new LinkedHashMap(100);
        while(iter2.hasNext())
        {
            Row comRow = (Row)iter2.next();
            Long key = (Long) comRow.get("COMPONENTID");
            String name = (String) comRow.get("COMPONENTNAME");
            productMap.put(key, name);
        }
        logger.log(Level.FINE,  "productMap is "+productMap) ;
        return productMap;
    }

    /**
     * Maps SOFTWAREID to SOFTWARENAME in row order, cached and registered against SoftwareList and
     * SoftwareType.
     */
    public Map getSoftwareMap() throws Exception
    {
        Map swMap = (Map) CacheUtil.getFromCache("SOFTWARE_ID_NAMES");
        if(swMap == null)
        {
            logger.log(Level.FINE,  " in getSoftwareMap from DB") ;
            swMap = new LinkedHashMap(100);
            DataObject dObject = this.getSoftwareDO(true);
          	Iterator iter2 = dObject.getRows("SoftwareList");
            while(iter2.hasNext())
            {
                Row swRow = (Row)iter2.next();
                Long key = (Long) swRow.get("SOFTWAREID");
                String name = (String) swRow.get("SOFTWARENAME");
                swMap.put(key, name);
            }
            ArrayList tableLst = new ArrayList(2);
            tableLst.add("SoftwareList");
            tableLst.add("SoftwareType");
            CacheUtil.addToCache("SOFTWARE_ID_NAMES", swMap, tableLst);
        }
        return swMap;
    }

    /**
     * Fetches the domain's canonical name from the directory and stores it, or merges duplicate
     * domain rows into this one. DomainInfo is loaded when domainDO is null.
     */
    public boolean updateDomainCanonicalName(String domainName,String domainController,String userName,String password,DataObject domainDO)
    {
        boolean result = false;
        try
        {
            if(domainDO == null)
            {
        	    SelectQuery sq = this.getDomainInfoQuery();
        	    domainDO = DataAccessUtil.getInstance().get(sq);
            }
            Criteria domCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),domainName, 0,false);
            String oldCanonicalName = (String)domainDO.getValue("DomainInfo", "CANONICALNAME", domCri);
            String canonicalName = null;
            try
            {
                canonicalName = WorkStationDiscoverUtil.getInstance().getDomainName(domainName,domainController,userName,password);
                logger.log(Level.INFO,  "canonical name fetched from AD is "+canonicalName) ;
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,  "Exception occurred when we try to fetch the canonical name of the domain "+domainName) ;
                e.printStackTrace();
            }
            // Update only when the directory returned a non-empty name and the stored name is
            // missing, blank, "-" or different. A failed lookup leaves canonicalName null, so
            // nothing changes.
            if(((oldCanonicalName == null) || ("".equals(oldCanonicalName.trim())) || ("-".equals(oldCanonicalName.trim())) || ((oldCanonicalName != null) && (canonicalName != null) && (!oldCanonicalName.equals(canonicalName)))) && ((canonicalName != null) && !"".equals(canonicalName)))
            {
    	        boolean isUpdate = true;
    	        // The simple name is the text before the first dot, so "sales.example.local" gives
    	        // "sales". With no dot it is the whole name.
    	        int dotIndex = canonicalName.indexOf(".");
    	        String simpleName = null;
    	        if(dotIndex >= 0)
    	        {
    	            simpleName = canonicalName.substring(0, dotIndex);
    	        }
    	        else
    	        {
    	            simpleName = canonicalName;
    	        }
    	        Long domainId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", domCri);
    	        Criteria dupRowCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),simpleName, 0,false);
    	        Long simpleNameId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", dupRowCri);
    	        // If another DomainInfo row is already named by the simple name and has no login
    	        // set (null, blank or "-"), it is merged into this domain rather than updated in
    	        // place.
    	        if(simpleNameId != null)
    	        {
    	            String domLogin = (String)domainDO.getValue("DomainLoginInfo", "DOMAINLOGINNAME",new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINID"),simpleNameId, 0) );
    	            if((domLogin == null) || ("".equals(domLogin.trim())) || ("-".equals(domLogin.trim())))
    	            {
    	                updateDomainChanges(simpleNameId,simpleName,domainId,domainName,canonicalName);
    	                isUpdate = false;
    	            }
    	        }
    	        // The same merge applies to a row already named by the full canonical name. Both
    	        // merges can happen in one call.
    	        dupRowCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),canonicalName, 0,false);
    	        Long dupDomainId = (Long) domainDO.getValue("DomainInfo", "DOMAINID", dupRowCri);
    	        if(dupDomainId != null)
    	        {
    	            String domLogin = (String)domainDO.getValue("DomainLoginInfo", "DOMAINLOGINNAME",new Criteria(Column.getColumn("DomainLoginInfo", "DOMAINID"),dupDomainId, 0) );
    	            if((domLogin == null) || ("".equals(domLogin.trim())) || ("-".equals(domLogin.trim())))
    	            {
    	    	        updateDomainChanges(dupDomainId,canonicalName,domainId,domainName,canonicalName);
    	    	        isUpdate = false;
    	            }
    	        }
    	        // The direct update runs only when no merge happened, so true comes back only from
    	        // this path. Merges and any caught exception return false.
    	        if(isUpdate)
    	        {
    	            UpdateQuery uq = new UpdateQueryImpl("DomainInfo");
    	            uq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0) );
    	            uq.setUpdateColumn("CANONICALNAME",canonicalName );
    	            ResourcesUtil.getInstance().update(uq);
    	            result = true;
    	        }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,  "Exception occurred while updating the canonical name of the domain "+domainName) ;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Moves all references from oldDomainId and oldName to newDomainId and newName, deletes the
     * old DomainInfo row, and sets the canonical name on the surviving row.
     */
    public void updateDomainChanges(Long oldDomainId,String oldName,Long newDomainId,String newName, String canonicalName) throws Exception
    {
        String[] tableNames = {"SystemInfoDomain","DiscoveryDetails"};
        int i = 0;
        int len = tableNames.length;
        Transaction txn1 = null;
        logger.log(Level.INFO,  "Transction is being suspended to avoid dead lock.");
        // The caller's transaction is set aside so the merge commits or rolls back on its own. The
        // finally block resumes it, and nothing is resumed when there was none.
        txn1 = ResourcesUtil.getInstance().getUserTransaction().suspend();
        try
        {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            UpdateQuery uq = null;
            // Every reference to the old domain moves to the new id before the old DomainInfo row
            // is deleted, so no row is left pointing at a removed domain.
            for(i = 0; i < len;i++)
            {
                uq = new UpdateQueryImpl(tableNames[i]);
        	    uq.setCriteria(new Criteria(Column.getColumn(tableNames[i], "DOMAINID"), oldDomainId, 0) );
        	    uq.setUpdateColumn("DOMAINID",newDomainId );
        	    ResourcesUtil.getInstance().update(uq);
            }
            uq = new UpdateQueryImpl("SDUser");
            uq.setCriteria(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), oldDomainId, 0) );
            uq.setUpdateColumn("DOMAIN_ID",newDomainId );
            ResourcesUtil.getInstance().update(uq);
            uq = new UpdateQueryImpl("AaaLogin");
            // AaaLogin refers to domains by name rather than id, so it is matched on the old name.
            uq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), oldName, 0,false) );
            uq.setUpdateColumn("DOMAINNAME",newName );
            ResourcesUtil.getInstance().update(uq);
            Criteria delCri = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), oldDomainId, 0);
            ResourcesUtil.getInstance().delete(delCri);
            uq = new UpdateQueryImpl("DomainInfo");
            uq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), newDomainId, 0) );
            uq.setUpdateColumn("CANONICALNAME",canonicalName );
            ResourcesUtil.getInstance().update(uq);
            ResourcesUtil.getInstance().getUserTransaction().commit();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,  "Unexcpected error occurred while updating the domain name changes") ;
            e.printStackTrace();
            rollback();
        }
        finally{
            if(txn1 != null){
                ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
                logger.log(Level.INFO,  "Transaction is being resumed .....");
            }
        }
    }
}
