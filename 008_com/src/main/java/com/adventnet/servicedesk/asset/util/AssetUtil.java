package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset utility: singleton access, inventory settings setup, and helpers that
 * build component and component-type lookup tables from the database.
 */
public class AssetUtil {

    private static AssetUtil util = null;

    private DBUtilities dbUtils;

    private String baseTable = "SystemInfo";
    private String idColumn = "WORKSTATIONID";

    private String emptyValue = "(empty)";

    public static boolean isRemote = false;

    public static boolean isRemoteDataProcessing = false;
    public static boolean showAgentUpgradeMsg = false;
    public static boolean showAgenthttpsModeMsg = false;
    public static boolean isUniqueMacAddress = true;
    public static Long softwareComponentTypeID;

    private static Logger logger;
    public static String date_format = "YYYY-MM-DD";

    /**
     * Shared by all instances. It is filled once in getInstance.
     */
    private static Properties unitProp = new Properties();

    private float ignorableFreeSpace = 0f;

    public static ArrayList<String> domainTable = new ArrayList<>(1);
    
    static {
		// The list holds exactly this one table name after class load.
		domainTable.add("DomainInfo");
	}

    protected AssetUtil() throws Exception {
        // The logger is static but only set here, so it is non-null once any instance exists.
        // Every method that logs is an instance method and relies on that.
        logger = Logger.getLogger(AssetUtil.class.getName());
        init();
    }

    private void init() throws Exception {
        dbUtils = DBUtilities.getInstance();
    }

    /**
     * Creates the singleton on first call only, under the class lock so two threads cannot both
     * build it. The settings and unit mapping below run once, for whichever instance is stored,
     * and are never refreshed afterwards.
     */
    public static synchronized AssetUtil getInstance() throws Exception {
        if (util == null) {
            // The result is unused. The call is made before the static lookup on the next line, so
            // keep this order.
            ServiceDeskUtil.getInstance();
            // A class registered under ASSET_UTIL replaces this one. It falls back to a plain
            // AssetUtil when that lookup yields null.
            util = (AssetUtil) ServiceDeskUtil.getUtilClassInstance("ASSET_UTIL", null);
            if (util == null) {
                util = new AssetUtil();
            }
            util.initInventorySettings();
            mapColumnUnitsForInventory();
        }
        return util;
    }

    private void initInventorySettings() throws Exception {
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        // Reads from the cached global config, not the database. The value is read once, when the
        // singleton is built.
        Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AUDIT CHANGES", 2, false);
        cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "FREESPACE", 2, false));
        String str = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", cri);
        // A missing FREESPACE entry means 0. A stored "2.5" gives 2.5f.
        ignorableFreeSpace = str != null ? Float.parseFloat(str) : 0F;
    }

    /**
     * Only FREQUENCY has a unit. Other columns are shown without one.
     */
    private static void mapColumnUnitsForInventory() {
        unitProp.setProperty("FREQUENCY", "MHz"); //No I18N
    }

    /**
     * Appends the unit mapped to the column, for example FREQUENCY with 2400 gives "2400 MHz". A
     * column with no unit gives value.toString(), and a null value gives "-".
     */
    public String getColumnValueWithUnit(String columnName, Object value) {
        String res = "-"; //value is null
        if (value != null) {
            String unit = unitProp.getProperty(columnName);
            if (unit != null) {
                res = value.toString() + " " + unit;
            } else {
                res = value.toString();
            }
        }
        return res;
    }

    public Hashtable getAllComponent() throws Exception {
        Hashtable allComponent = new Hashtable();
        allComponent = dbUtils.getKeyValueListAsHashtable("ComponentDefinition", null, "COMPONENTID", "COMPONENTNAME");  //No I18N
        return allComponent;
    }
    
    public Hashtable getAllComponentWithoutWorkstationAndSW() throws Exception {
    	return getAllComponentWithoutWorkstationAndSW(null);
    }
    
    /**
     * The type filter is applied in the three-argument overload. The boolean passed here does not
     * change the query.
     */
    public Hashtable getAllComponentWithoutWorkstationAndSW(String typeId) throws Exception {
    	return getAllComponentWithoutWorkstationAndSW(typeId, true);
    }
    
    /**
     * Returns COMPONENTID mapped to COMPONENTNAME for component definitions. Type names are passed
     * through getEditedProductType before they are compared.
     */
    public Hashtable getAllComponentWithoutWorkstationAndSW(String typeId, boolean hideCITypeProducts) throws Exception {
    	
    	// components of all types except workstation, software, server and consumables
    	
    	String[] columns = {"COMPONENTTYPEID"};  //No I18N
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType", "ComponentDefinition", columns, columns, 1); //No I18N
        sqImpl.addJoin(join);
        
        String[] resType = new String[] { "RESOURCETYPEID" };
        Join resourceTypeJoin = new Join("ComponentType", "ResourceType",  
        		resType, resType, 1);
        sqImpl.addJoin(resourceTypeJoin);
        
        Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Workstation"), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Software"), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Server"), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Consumable",1));
        logger.log(Level.INFO, "typeId : "+typeId);
        // The literal string "null" counts as no type filter, the same as a Java null. Any other
        // value narrows the result to that one COMPONENTTYPEID.
        if(typeId != null && !"null".equals(typeId)) {
        	criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),typeId,0));
        }
        
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn((Column.getColumn("ComponentType", "COMPONENTTYPEID")));  //No I18N
        sqImpl.addSelectColumn((Column.getColumn("ComponentDefinition", "*")));  //No I18N
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        if (compDO.containsTable("ComponentDefinition")) {
			Criteria c = null;
			Iterator rows = compDO.getRows("ComponentDefinition");   //No I18N
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long compId = (Long) row.get("COMPONENTID");   //No I18N
				String componentName = (String) row.get("COMPONENTNAME");   //No I18N
				// Hashtable accepts no null keys or values, so each row needs a non-null id and
				// name. A repeated id keeps the last name seen.
				ht.put(compId, componentName);
			}
		}
        logger.log(Level.FINE, "htttttttttt : "+ht);
        return ht;
    }
    
    public Hashtable getAllComponentTypesForBarcodes() throws Exception {
    	
    	// component types other than software whose resource type is not consumable
    	
    	Hashtable ht = new Hashtable();
        // Filters the component types in memory with the criteria below rather than with a fresh
        // query on ComponentType.
        DataObject compDO = getAllComponentTypes();
        if (compDO.containsTable("ComponentType")) {
			Criteria c = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Software"), 1);
			// Looks up the id of the Consumable resource type so it can be compared against
			// ComponentType.RESOURCETYPEID. It stays null when no such row exists.
			DataObject dObj = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType",
					"TYPE"), "Consumable", 0));
			Long consumableTypeId = null;
			if (dObj!=null && dObj.containsTable("ResourceType")) {
				Row resTypeRow = dObj.getFirstRow("ResourceType");
				consumableTypeId = (Long) resTypeRow.get("RESOURCETYPEID");
			}
			c = c.and(new Criteria(Column.getColumn("ComponentType","RESOURCETYPEID"),consumableTypeId, 1));
			Iterator rows = compDO.getRows("ComponentType", c);   //No I18N
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long compId = (Long) row.get("COMPONENTTYPEID");   //No I18N
				String componentName = (String) row.get("COMPONENTTYPENAME");   //No I18N
				ht.put(compId, componentName);
			}
		}
        return ht;
    }
    
    /**
     * Limited to the four network device types named below. The result maps COMPONENTID to
     * COMPONENTNAME.
     */
    public Hashtable getAllComponentWithoutWorkstationAndSWForRemoteServer() throws Exception {
        String[] columns = {"COMPONENTTYPEID"};  //No I18N
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType", "ComponentDefinition", columns, columns, 1); //No I18N
        sqImpl.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Access Point"), 0);
        criteria = criteria.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Printer"), 0));
        criteria = criteria.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Router"), 0));
        criteria = criteria.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Switch"), 0));
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn((Column.getColumn("ComponentDefinition", "*")));  //No I18N
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, "compDOoooooooo : "+compDO);
        if (compDO.containsTable("ComponentDefinition")) {
			Criteria c = null;
			Iterator rows = compDO.getRows("ComponentDefinition");   //No I18N
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long compId = (Long) row.get("COMPONENTID");   //No I18N
				String componentName = (String) row.get("COMPONENTNAME");   //No I18N
				ht.put(compId, componentName);
			}
		}
        logger.log(Level.FINE, "htttttttttt : "+ht);
        return ht;
    }
    
/**
 * Like getAllComponentWithoutWorkstationAndSW, but returns COMPONENTTYPEID mapped to
 * COMPONENTTYPENAME. Only types with ISVISIBLE true are included.
 */
public Hashtable getAllComponentTypeWithoutWorkstationAndSW() throws Exception {
        
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        
        String[] resType = new String[] { "RESOURCETYPEID" };
        Join resourceTypeJoin = new Join("ComponentType", "ResourceType",  
        		resType, resType, 1);
        sqImpl.addJoin(resourceTypeJoin);
        
        Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Workstation"), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Software"), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Server"), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Consumable",1));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, 0));
        
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn((Column.getColumn("ComponentType", "*")));  //No I18N
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, "compDOoooooooo123 : "+compDO);
        if (compDO.containsTable("ComponentType")) {
            Criteria c = null;
            Iterator rows = compDO.getRows("ComponentType");//No I18N
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long compId = (Long) row.get("COMPONENTTYPEID");   //No I18N
                String componentName = (String) row.get("COMPONENTTYPENAME");   //No I18N
                ht.put(compId, componentName);
            }
        }
        logger.log(Level.FINE, "htttttttttt : "+ht);
        return ht;
    }
/**
 * Same four device types as getAllComponentWithoutWorkstationAndSWForRemoteServer, but returns
 * component types rather than components, and only those with ISVISIBLE true.
 */
public Hashtable getAllComponentTypeWithoutWorkstationAndSWForRemoteServer() throws Exception {
       
       Hashtable ht = new Hashtable();
       SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
       
       Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Access Point"), 0);
       criteria = criteria.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Printer"), 0));
       criteria = criteria.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Router"), 0));
       criteria = criteria.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Switch"), 0));
       criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, 0));
       sqImpl.setCriteria(criteria);
       sqImpl.addSelectColumn((Column.getColumn("ComponentType", "*")));  //No I18N
       DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
       logger.log(Level.FINE, "compDOoooooooo123 : "+compDO);
       if (compDO.containsTable("ComponentType")) {
           Criteria c = null;
           Iterator rows = compDO.getRows("ComponentType");//No I18N
           while (rows.hasNext()) {
               Row row = (Row) rows.next();
               Long compId = (Long) row.get("COMPONENTTYPEID");   //No I18N
               String componentName = (String) row.get("COMPONENTTYPENAME");   //No I18N
               ht.put(compId, componentName);
           }
       }
       logger.log(Level.FINE, "htttttttttt : "+ht);
       return ht;
   }

    @Deprecated
    public Hashtable getAllComponentType() throws Exception {
        Hashtable allComponentType = new Hashtable();
        // Only types with ISVISIBLE true are returned.
        Criteria cri = new Criteria(Column.getColumn("ComponentType","ISVISIBLE"), true, 0);  //NO I18N
        allComponentType = dbUtils.getKeyValueListAsHashtable("ComponentType", null, cri, "COMPONENTTYPEID", "COMPONENTTYPENAME");  //No I18N
        return allComponentType;
    }
    
    /**
     * Unlike the Hashtable variants, a HashMap tolerates null names. It gives no iteration order.
     */
    public HashMap getAllComponentTypeAsMap()throws Exception { 
	    	HashMap allComponentType = new HashMap();
	        DataObject dob = getAllComponentTypes();
	        if (dob.containsTable("ComponentType")) {
	            Iterator iter = dob.getRows("ComponentType");  //NO I18N
	            while (iter.hasNext()) {
	                Row row = (Row) iter.next();
	                allComponentType.put((Long)row.get("COMPONENTTYPEID"),(String)row.get("COMPONENTTYPENAME"));  //NO I18N
	            }
	        }
	        return allComponentType;
	    }

    public Hashtable getAllDomains() throws Exception {
        Hashtable allDomains = new Hashtable();
        allDomains = dbUtils.getKeyValueListAsHashtable("DomainInfo", null, "DOMAINID", "DOMAINNAME");  //No I18N
        return allDomains;
    }
    
    /**
     * Returns all the components not associated with the given vendor.
     */
    public Hashtable getAllUnAssociatedComponentsForVendor(Long vendorID) throws Exception {
        Hashtable hashtable = new Hashtable();
        Criteria cri = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("ComponentVendor"));
        sqImpl2.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));
        sqImpl2.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
        sqImpl2.addSelectColumn(Column.getColumn("ComponentVendor", "VENDORID"));
        Criteria vendCrit = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"),vendorID,0); //NO I18N
        sqImpl2.setCriteria(vendCrit);
        // Step one collects the component ids already linked to this vendor. Step two selects the
        // definitions outside that set.
        DataObject venDO = DataAccessUtil.getInstance().get(sqImpl2);
        ArrayList compList =  new ArrayList();
        if (venDO.containsTable("ComponentVendor")) { 
            Iterator rows = venDO.getRows("ComponentVendor");  
            while (rows.hasNext()) { 
                Row row = (Row) rows.next();
                Long compId = (Long) row.get("COMPONENTID");
                compList.add(compId);
            }
        } 
        // The id list comes only from the vendor query above. Reordering these two queries changes
        // the result.
        cri = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),compList.toArray(), 9);
        sqImpl.setCriteria(cri);
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        if (compDO.containsTable("ComponentDefinition")) {
            Iterator rows = compDO.getRows("ComponentDefinition");  //No I18N
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long compId = (Long) row.get("COMPONENTID"); //No I18N
                String componentName = (String) row.get("COMPONENTNAME"); //No I18N
                hashtable.put(compId, componentName);
            }
        }
        logger.log(Level.FINE, "Vendor unassociated component list : "+hashtable);
        return hashtable;
    } 
    
    /**
     * Matches the type name exactly as given. It is not passed through getEditedProductType,
     * unlike the other lookups.
     */
    public Hashtable getAllComponent(String type) throws Exception {
        String[] columns = {"COMPONENTTYPEID"};  //No I18N
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType", "ComponentDefinition", columns, columns, 1); //No I18N
        sqImpl.addJoin(join);
        sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),type, 0));
        sqImpl.addSelectColumn((Column.getColumn("ComponentDefinition", "COMPONENTID")));  //No I18N
        sqImpl.addSelectColumn((Column.getColumn("ComponentDefinition", "COMPONENTNAME")));  //No I18N
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        if (compDO.containsTable("ComponentDefinition")) {
			Criteria c = null;
			Iterator rows = compDO.getRows("ComponentDefinition");   //No I18N
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long compId = (Long) row.get("COMPONENTID");   //No I18N
				String componentName = (String) row.get("COMPONENTNAME");   //No I18N
				ht.put(compId, componentName);
			}
		}
        logger.log(Level.FINE, "htttttttttt : "+ht);
        return ht;
    }
    
    /**
     * The query sorts by name, but the Hashtable result keeps no order.
     */
    public Hashtable getAllComponent(Long typeID) throws Exception {
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),typeID, 0));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));  //No I18N
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));  //No I18N
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),true));  //No I18N
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, "compDOoooooooo : "+compDO);
        if (compDO.containsTable("ComponentDefinition")) {
			Iterator rows = compDO.getRows("ComponentDefinition");   //No I18N
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long compId = (Long) row.get("COMPONENTID");   //No I18N
				String componentName = (String) row.get("COMPONENTNAME");   //No I18N
				ht.put(compId, componentName);
			}
		}
        logger.log(Level.FINE, "htttttttttt : "+ht);
        return ht;
    }
    
    /**
     * Uses a LinkedHashMap so the map keeps the COMPONENTNAME sort order the query returns. A
     * Hashtable or HashMap would lose that order.
     */
    public HashMap getAllWSServerComponent() throws Exception {
        String[] columns = {"COMPONENTTYPEID"};  //No I18N
        HashMap ht = new LinkedHashMap();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType", "ComponentDefinition", columns, columns, 1); //No I18N
        sqImpl.addJoin(join);
        Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),getEditedProductType("Workstation"), 0,false);  
        c = c.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),getEditedProductType("Server"), 0,false)); 
        sqImpl.setCriteria(c);
        sqImpl.addSelectColumn((Column.getColumn("ComponentDefinition", "*")));  //No I18N
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),true));  //No I18N
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, "compDOoooooooo : "+compDO);
        if (compDO.containsTable("ComponentDefinition")) {
			Iterator rows = compDO.getRows("ComponentDefinition");   //No I18N
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long compId = (Long) row.get("COMPONENTID");   //No I18N
				String componentName = (String) row.get("COMPONENTNAME");   //No I18N
				ht.put(compId, componentName);
			}
		}
        logger.log(Level.FINE, "htttttttttt : "+ht);
        return ht;
    }

    //this method is used to get components which are associated with the specified vendor
    public Hashtable getAllComponentsForVendor(Long vendorID) throws Exception {
        Hashtable allComponent = new Hashtable();
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorID, 0);  //No I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentVendor"));  //No I18N
        String[] column = {"COMPONENTID"};  //No I18N
        // Rows are read from ComponentDefinition, so each key is the definition's COMPONENTID, not
        // the vendor link's.
        Join j = new Join("ComponentVendor", "ComponentDefinition", column, column, 2);  //No I18N
        sq.addJoin(j);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));  //No I18N
        sq.addSelectColumn(Column.getColumn("ComponentVendor", "VENDORID"));  //No I18N
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));  //No I18N
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));  //No I18N
        DataObject compVendorDO = DataAccessUtil.getInstance().get(sq);
        for (Iterator it = compVendorDO.getRows("ComponentDefinition"); it.hasNext();) {  //No I18N
            Row row = (Row) it.next();
            allComponent.put((Long) row.get("COMPONENTID"), (String) row.get("COMPONENTNAME"));  //No I18N
        }
        return allComponent;
    }

}
