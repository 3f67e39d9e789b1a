package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

// Helpers that look up or create license options and license types, build queries for agreements
// and managed or unmanaged software, and remove software from suites.
public class SoftwareUtil extends Repository
{  
	private Long getLicenseOptionId(Long licenseTypeId, String licenseOption) throws Exception
	{
		Long licenseOptionId = null;
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, 0);
		cri = cri.and(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), licenseOption, 0, false);
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
		// An existing option for this type and name is reused. A new row is created only when none
		// exists and licenseOption is non-null. With a null option and no match, the result is
		// null.
		if(dObj.containsTable("SoftwareLicenseOptions"))
		{
			licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
		}
		else if(licenseOption != null)
		{
			dObj = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("SoftwareLicenseOptions");
			row.set("LICENSETYPEID", licenseTypeId);
			row.set("OPTIONNAME",licenseOption);
			dObj.addRow(row);
			dObj = ResourcesUtil.getInstance().add(dObj);
			// The id is read from the DataObject returned by add, which carries the stored row.
			if(dObj.containsTable("SoftwareLicenseOptions"))
			{
				licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			}
		}
		return licenseOptionId;
	}	  
	
	private Long getSoftwareLicenseTypeId(String swMfgName, String licenseTypeName) throws Exception
	{
		Long swMgfId = null;
		Long licenseTypeId = null;
		DataObject dObj = null;
		if(swMfgName != null && !swMfgName.trim().equals(""))
		{
			dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), swMfgName, 0, false));
			if(dObj.containsTable("SoftwareManufacturer"))
			{
				swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID");
			}
			// Unknown manufacturer names fall back to the "Others" manufacturer. A blank name
			// leaves swMgfId null, so both lookups below then search types with no manufacturer.
			if(swMgfId == null)
			{
				 dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), "Others", 0, false));
				 swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID");
			}
		}
		// licenseTypeName must not be null, or this call throws NullPointerException.
		if(licenseTypeName.equalsIgnoreCase("CAL"))
		{
			licenseTypeName = "Client Access License";
		}
		// The name is matched with a trailing wildcard, and the first row found wins.
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"),licenseTypeName+"*", 2, false);
		cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), swMgfId, 0);
		dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
		if(dObj.containsTable("SoftwareLicenseTypes"))
		{
			licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
		}
		else
		{
			// Second try: the same name among license types with no manufacturer.
			cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"),licenseTypeName+"*", 2, false);
			cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), null, 0);
			dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
			if(dObj.containsTable("SoftwareLicenseTypes"))
			{
				licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
			}
		}
		return licenseTypeId;
	}	
	  
	public void deleteLicenseTypes(String[] licenseTypeId) throws Exception
	{
		ResourcesUtil rs =ResourcesUtil.getInstance();
		// The whole id array goes into one criteria, so a single delete call covers all ids.
		rs.delete(new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId,8));
	}
	
	public SelectQuery getAllAgreements(Long softwareId,Long expirein) throws Exception{
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		// Only the first 25 rows are returned.
		Range range=new Range(1,25);
		sql.setRange(range);
		Column dist = new Column("LicenseAgreement", "AGREEMENTID", "AGREEMENTID");
		dist = dist.distinct();
		dist.setColumnName("AGREEMENTID");        dist.setColumnAlias("AGREEMENTID");
		dist.setTableAlias("LicenseAgreement"); 
		sql.addSelectColumn(dist);
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER","AGREEMENTNUMBER"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "ACQUISITIONDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID", "ExpireIn"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYBEFORE"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME","Manufacturer"));
        sql.addSelectColumn(Column.getColumn("LicenseAgreement", "POCUSTOMID","POCUSTOMID"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "STATUSID"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "DISPLAYNAME","DISPLAYNAME"));
	        sql.addSelectColumn(Column.getColumn("LicenseAgreement_Fields", "*"));
		String[] statusId = {"STATUSID"};
		Join join1 = new Join("LicenseAgreement","AgreementStatus",statusId,statusId,1);
		sql.addJoin(join1);
		String[] agreeId = {"AGREEMENTID"};
		Join join2 = new Join("LicenseAgreement","LicenseAgreement_Fields",agreeId,agreeId,1);
		sql.addJoin(join2);
		
		String[] mfgId = {"SWMANUFACTURERID"};
		Join join3 = new Join("LicenseAgreement","SoftwareManufacturer",mfgId,mfgId,1);
		sql.addJoin(join3);
		
		if( softwareId != null && softwareId.longValue() > 0)
		{
			Join join4 = new Join("LicenseAgreement","LAAssociation",agreeId,agreeId,1);
			sql.addJoin(join4);
			String[] resId = {"RESOURCEID"};
			String[] licId = {"LICENSEID"};
			Join join5 = new Join("LAAssociation","Resources",licId,resId,1);
			sql.addJoin(join5);
			String[] compId = {"COMPONENTID"};
			Join join6 = new Join("Resources","ComponentDefinitionSoftware",compId,compId,1);
			sql.addJoin(join6);
			Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,0);
			sql.setCriteria(cri);
		}
		
		// expirein selects the filter: a positive value is a day window, -1 means Active, -2 means
		// Expired. Null, 0 or any other negative value adds no status or expiry filter.
		if(expirein != null && expirein.intValue() > 0)
		{
			Calendar cal = Calendar.getInstance();
			// Calendar is lenient by default, so adding days past the month end rolls over. For
			// example, expirein 7 on 28 March gives 4 April, and the fields below move it to
			// 23:59:59.999 of that day.
			cal.set(Calendar.DATE, cal.get(Calendar.DATE)+expirein.intValue());
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        cal.set(Calendar.MILLISECOND, 999);
			long expirytime = cal.getTimeInMillis();
			Long timeNow = System.currentTimeMillis();
			Criteria criteria = sql.getCriteria();
			Criteria criteria1 = new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"),new Long(expirytime),7);
			// The window excludes agreements that have already expired, because EXPIRYDATE is also
			// compared with the current time.
			criteria1 = criteria1.and(new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"),timeNow,4)); 
			// Any software criteria set above is kept and extended rather than replaced.
			if(criteria == null)
			{
				criteria = criteria1;
			}
			else
			{
				criteria = criteria.and(criteria1);
			}
			sql.setCriteria(criteria);			
		}
        else if(expirein != null && expirein.intValue() == -1){
                Criteria criteria = sql.getCriteria();
			if(criteria == null)
			{
				criteria = new Criteria(Column.getColumn("AgreementStatus","STATUSNAME"), "Active", 0);
			}
                else{
                        criteria = criteria.and(Column.getColumn("AgreementStatus","STATUSNAME"), "Active", 0);
			}
                sql.setCriteria(criteria);
		}
        else if(expirein != null && expirein.intValue() == -2){
                Criteria criteria = sql.getCriteria();
			if(criteria == null)
			{
				criteria = new Criteria(Column.getColumn("AgreementStatus","STATUSNAME"), "Expired", 0);
			}
                else{
                        criteria = criteria.and(Column.getColumn("AgreementStatus","STATUSNAME"), "Expired", 0);
                }
                sql.setCriteria(criteria);
            }
		
		return sql;
	}
	
	public String getAttachIconName(String attachFileName) throws Exception
	{
		String imageName = "image_icon.gif";
			
		// Only the suffix is tested, without a dot, so a name such as "xhtml" also maps to the
		// HTML icon. A null name throws NullPointerException.
		if(attachFileName.toLowerCase().endsWith("pdf"))
		{
			imageName = "acrobatexport.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("xls"))
		{
			imageName = "excelexport.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("html") || attachFileName.toLowerCase().endsWith("htm"))
		{
			imageName = "htmlimage.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("csv") || attachFileName.toLowerCase().endsWith("txt"))
		{
			imageName = "csvexport.gif";
		}
		else if (attachFileName.toLowerCase().endsWith("doc"))
		{
			imageName = "word_document_icon.gif";
		}
		else
		{
			imageName = "image_icon.gif";
		}
		
		return imageName;
	}
	public DataObject getActiveAgreements(Long softwareManufacturerId) throws Exception{
		// Returns null, not an empty DataObject, when the id is null or not positive, so callers
		// must check for it.
		if( softwareManufacturerId != null && softwareManufacturerId.longValue()>0) {
			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","SWMANUFACTURERID"),softwareManufacturerId,0);
	 		// The second condition compares STATUSID with the id of the "Expired" status.
	 		cri = cri.and(Column.getColumn("LicenseAgreement","STATUSID"),new LicenseAgreementRepository().getAgreementStatusId("Expired"),1);
	 		return DataAccessUtil.getInstance().get("LicenseAgreement", cri); 			
		}
		return null;
	}


 public HashMap getAllManagedSoftwares() throws Exception
	{
		return getAllManagedSoftwares(null);
	}

public DataObject getAllManagedSoftwaresAsDObject(Long softwareManufacturerId) throws Exception
	{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, false, false);
	}
	
public DataObject getAllManagedSoftwaresAsDObject(Long softwareManufacturerId, Boolean ignoreSuiteSoftwares) throws Exception
	{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, ignoreSuiteSoftwares, false);
	}	
	
/**
 * The Boolean flags are unboxed, so passing null for either throws NullPointerException.
 */
public DataObject getAllManagedSoftwaresAsDObject(Long softwareManufacturerId, Boolean ignoreSuiteSoftwares, Boolean ignoreSuiteComponentSoftware) throws Exception
	{
		SelectQueryImpl sqImpl =new SelectQueryImpl(Table.getTable("SoftwareList"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList","SOFTWARENAME"),true));
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWARETYPEID"),new SoftwareRepository().getSoftwareTypeId("Managed"),0);
		if(softwareManufacturerId != null && softwareManufacturerId>0)
		{
			criteria = criteria.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),softwareManufacturerId,0);
		}
		// Tests SOFTWAREID against the suite ids in SuiteSoftwares.
		if(ignoreSuiteSoftwares)
		{
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
			Column queryObj = new DerivedColumn("SUITESOFTWAREID", subquery);
			criteria = criteria.and(Column.getColumn("SoftwareList","SOFTWAREID"),queryObj,9);
		}
		// Tests SOFTWAREID against the component ids in SuiteSoftwares; both subquery filters may
		// apply together.
		if(ignoreSuiteComponentSoftware)
		{
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SOFTWAREID"));
			Column queryObj = new DerivedColumn("SOFTWAREID", subquery);
			criteria = criteria.and(Column.getColumn("SoftwareList","SOFTWAREID"),queryObj,9);
		}
		sqImpl.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	private int getInstalledCount(DataObject dObj, Long workstationId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
		int count = 0;
		Iterator it = dObj.getRows("SoftwareInfo", cri);
		while(it.hasNext())
		{
			it.next();
			count++;
		}
		return count;
	}
	
	public void deleteFromSuite(Long suiteId, Long suiteComponentId) throws Exception
	{
		// Loads only installations that were flagged as suite installations for the components of
		// this suite.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteId, 0);
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
		sql.setCriteria(cri);
		String[] swId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares","SoftwareInfo",swId,swId,1);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("SoftwareInfo"))
		{
			Row row = null;
			ArrayList<Long> installedWSList = new ArrayList<Long>();
			cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentId, 0);
			Long workstationId = null;
			Iterator it = dObj.getRows("SoftwareInfo",cri);
			while(it.hasNext())
			{
				row = (Row)it.next();
				workstationId = (Long)row.get("WORKSTATIONID");
				// A workstation can carry several rows for the same component, so ids are
				// de-duplicated before the per-workstation pass.
				if(!installedWSList.contains(workstationId))
				{
					installedWSList.add(workstationId);
				}
			}
			List<Long> workstationsToBeDeleted = new ArrayList<Long>();
			for(Long wsId:installedWSList)
			{
				cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentId, 0);
				cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, 0);
				// Takes the first matching row; each workstation in installedWSList is known to
				// have at least one row for this component.
				row = dObj.getRow("SoftwareInfo", cri);
				row.set("ISSUITEINSTALLATION", Boolean.FALSE);
				dObj.updateRow(row);
				// only the suite installation itself is left on this workstation
				if(getInstalledCount(dObj, wsId) == 1)
				{
					workstationsToBeDeleted.add(wsId);
				}
			}
			// The flag updates are written before the delete below, and the SuiteSoftwares link is
			// removed last. The link delete runs even when no SoftwareInfo rows were found.
			ResourcesUtil.getInstance().update(dObj);
			if(workstationsToBeDeleted.size() > 0)
			{
				// Removes the suite's own SoftwareInfo row, not the component's, and only on
				// workstations collected in the loop above.
				cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteId, 0);
				cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"),workstationsToBeDeleted.toArray(), 8);
				ResourcesUtil.getInstance().delete(cri);
			}
		}
		cri = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), suiteComponentId, 0);
		cri = cri.and(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),suiteId, 0);
		ResourcesUtil.getInstance().delete(cri);
	}
	
	public HashMap getAllManagedSoftwares(Long softwareManufacturerId) throws Exception
	{
		return getAllManagedSoftwares(softwareManufacturerId, false);
	}	

public HashMap getAllManagedSoftwares(Long softwareManufacturerId, Boolean ignoreSuiteComponentSoftware) throws Exception
	{
		// LinkedHashMap keeps the name sort order of the query. Keys are software ids, so two
		// programs with the same name both stay. The map is empty when nothing matches.
		HashMap swHt = new LinkedHashMap();
		DataObject softwareDO = null;
		if(ignoreSuiteComponentSoftware)
		{
			softwareDO = getAllManagedSoftwaresAsDObject(softwareManufacturerId, false, true);
		}
		else
		{
			softwareDO = getAllManagedSoftwaresAsDObject(softwareManufacturerId);
		}
		if(softwareDO.containsTable("SoftwareList"))
		{
			Row swListRow = null;
			Long swId = null;
			String software=null;
			Iterator swListRows = softwareDO.getRows("SoftwareList");
			while(swListRows.hasNext())
			{
				swListRow = (Row)swListRows.next();
				swId = (Long)swListRow.get("SOFTWAREID");
				software = (String)swListRow.get("SOFTWARENAME");
				swHt.put(swId,software);
			}
		}
		return swHt;
	}
	
    public DataObject getAllUnManagedSoftwares( Long softwareManufacturerId) throws Exception
	{
		SelectQueryImpl sqImpl =new SelectQueryImpl(Table.getTable("SoftwareList"));
		
		String[] softwareId = {"SOFTWAREID"};
		String[] swTypeId = {"SOFTWARETYPEID"};
		Join join = new Join("SoftwareList","SoftwareType",swTypeId,swTypeId,2);
		sqImpl.addJoin(join);
		
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList","SOFTWARENAME"),true));
		
		// The type is compared with the "Managed" name through the joined SoftwareType table, and
		// the results are sorted by software name.
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),"Managed",1);
		if(softwareManufacturerId != null && softwareManufacturerId>0)
		{
			criteria = criteria.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),softwareManufacturerId,0);
		}
		sqImpl.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	
   
}
