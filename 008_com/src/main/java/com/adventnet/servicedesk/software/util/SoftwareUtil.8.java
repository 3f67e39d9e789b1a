package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SoftwareUtil extends Repository
{


    /**
     * Imports one CSV row as a software license. csvData maps a CSV header to its cell, and the
     * request parameter named after each field gives the header mapped to that field. A license
     * whose key is already stored is updated, otherwise a new one is added. For most fields the
     * CSV value wins, then the stored value of the existing license, then a default.
     */
    public void addOrUpdateLicense(HashMap csvData , ArrayList csvColumns,
                                                            HttpServletRequest request,SoftwareLicenseForm f) throws Exception {
        String dateformat = request.getParameter("ACQUISITIONDATE_FORMAT");
        String swMfgName, licenseTypeName;
        String licenseKey=null;
        f.getCalLicenseCount();
        f.getProcessorCount();
        swMfgName = null;
        licenseTypeName = null;
        f.setLicenseCount(new Integer(1));
        licenseKey = (String)csvData.get(request.getParameter("LICENSEKEY"));
        Long licenseId = null;
        // A blank key never matches a stored license, so such a row always adds a new one.
        if(licenseKey != null && !licenseKey.trim().equals("")){
            licenseId = isLicenseAlreadyAdded(licenseKey);
        }
        f.setLicenseKey(licenseKey);
        DataObject licenseDO = null;
        if(licenseId != null){
          licenseDO = new SoftwareLicenseRepository().getLicenseDetails(licenseId);
        }
        if(csvColumns.contains("SWMANUFACTURERID")) {
            swMfgName = (String)csvData.get(request.getParameter("SWMANUFACTURERID"));
        }
        if(csvColumns.contains("LICENSETYPEID")){
            licenseTypeName = (String) csvData.get(request.getParameter("LICENSETYPEID"));
        }
        // Manufacturer or type name may be null when their columns are unmapped. An unresolved
        // type aborts the row before anything is written.
        Long licenseTypeId = getSoftwareLicenseTypeId(swMfgName,licenseTypeName);
        if(licenseTypeId == null){
          SDResourceBundle bnd=new SDResourceBundle(request);
          throw new Exception(bnd.getString("sdp.software.license.typenotfound"));
        }
        f.setLicenseType(licenseTypeId);
        Long licenseOptionId = null;
        // CSV option first. A new license defaults to "Others", and an existing one keeps its
        // stored option or falls back to "Others" when none is stored.
        if(csvColumns.contains("LICENSEOPTIONID") && csvData.get(request.getParameter("LICENSEOPTIONID")) != null){
          licenseOptionId = getLicenseOptionId(licenseTypeId,(String) csvData.get(request.getParameter("LICENSEOPTIONID")));
        }else if(licenseId == null){
          licenseOptionId = getLicenseOptionId(licenseTypeId,"Others");
        }else if(licenseDO != null){
          licenseOptionId = (Long)licenseDO.getFirstRow("SoftwareLicenses").get("LICENSEOPTIONID");
          if(licenseOptionId == null){
              licenseOptionId = getLicenseOptionId(licenseTypeId,"Others");
          }
        }
        f.setLicenseOption(licenseOptionId);
        String swName = (String)csvData.get(request.getParameter("COMPONENTID"));
        Long swId = null;
        SDResourceBundle bnd=new SDResourceBundle(request);
        if (swName == null || swName.equals("")) {
            throw new Exception(bnd.getString("sdp.inventory.newSW.emptySwMsg"));
        } else {
            swId = getSoftwareId(swName);
            if (swId  == null) {
                // Unknown software is created under the CSV manufacturer. A null id means it could
                // not be created, and the row is rejected.
                swId =addSoftwareProduct(swName,swMfgName);
                if(swId == null){
                 throw new Exception(bnd.getString("sdp.software.type.notmanaged"));
                }
            }
            else{
              // Existing software is switched to managed so the license can attach to it.
              updateSoftwareTypetoManaged(swId);
            }
        }
        f.setComponentID(swId);
        Long vendorId = null;
      if(csvColumns.contains("VENDORID") && csvData.get(request.getParameter("VENDORID")) != null) {
            try {
                String tmp = (String)csvData.get(request.getParameter("VENDORID"));
                if(tmp != null && !tmp.trim().equals("")){
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("VendorDefinition"));
                sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        String[] vId = {"VENDORID"};
        String[] orgId = {"ORG_ID"};
        Join join = new Join("VendorDefinition", "SDOrganization", vId, orgId, 1);
        sqImpl.addJoin(join);
                Criteria cri = new Criteria(Column.getColumn("SDOrganization", "NAME"), tmp, 2, false);
                sqImpl.setCriteria(cri);
                DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                if(dObj.containsTable("SDOrganization")){
                    vendorId = (Long) dObj.getFirstRow("SDOrganization").get("ORG_ID");
                }
                if(vendorId == null){
                    dObj = ResourcesUtil.getInstance().constructDataObject();
                    Row org = new Row("SDOrganization");
                    org.set("NAME", tmp);
                    org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                    org.set("DESCRIPTION", "-");
                    dObj.addRow(org);
                    Row vrow = new Row("VendorDefinition");
                    // The vendor row reuses the organization row's ORG_ID, so both rows are added
                    // in one data object and stay linked. The id is then read back from the data
                    // object returned by add.
                    vrow.set("VENDORID", org.get("ORG_ID"));
                    vrow.set("CURRENCYID", new CurrencyUtil().getBaseCurrencyID());
                    dObj.addRow(vrow);
                    dObj = ResourcesUtil.getInstance().add(dObj);
                    if(dObj.containsTable("SDOrganization")){
                        vendorId = (Long) dObj.getFirstRow("SDOrganization").get("ORG_ID");
                    }
                }
                }
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        } else if(licenseDO != null){
          // Reached only when the vendor column is unmapped or its cell is null. A blank but
          // non-null cell skips this fallback and leaves the vendor null even on an update.
          vendorId = (Long)licenseDO.getFirstRow("Resources").get("VENDORID");
        }
        f.setVendorID(vendorId);
        Long installationCount = null;
        // An unparseable count is printed and left null.
        if(csvColumns.contains("INSTALLATIONSCOUNT") &&
               csvData.get(request.getParameter("INSTALLATIONSCOUNT")) != null ) {
            String tmp = (String)csvData.get(request.getParameter("INSTALLATIONSCOUNT"));
            if(tmp != null && !tmp.trim().equals("")){
                try {
                    installationCount= new Long(tmp);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } else if (installationCount == null && licenseDO != null)  {
          installationCount = (Long)licenseDO.getFirstRow("SoftwareLicenses").get("INSTALLATIONSCOUNT");
        } else if (installationCount == null){
          // A new license with no count gets 1, unless its type is perpetual or free, in which
          // case it stays null.
          Row swInsRow = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"),licenseTypeId,0)).getFirstRow("SoftwareLicenseTypes");
          Boolean isPerpetual =(Boolean) swInsRow.get("ISPERPETUAL");
          Boolean isFreeLicense = (Boolean) swInsRow.get("ISFREELICENSE");
          if(!isPerpetual && !isFreeLicense){
              installationCount = 1l;
          }
        }
        f.setInstallationCount(installationCount);
        // The CAL count takes the same value as the installation count, so the CAL usage check
        // further down compares usage against this number.
        f.setCalLicenseCount(installationCount);
        Long noOfUsers = null;
        if(csvColumns.contains("NOOFUSERS")) {
            String tmp = (String)csvData.get(request.getParameter("NOOFUSERS"));
            if(tmp != null && !tmp.trim().equals("")){
                try {
                    noOfUsers =  new Long(tmp);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
        if (noOfUsers == null && licenseDO != null && licenseDO.containsTable("UserLicenses")) {
            noOfUsers = (Long)licenseDO.getFirstRow("UserLicenses").get("NOOFUSERS");
        }
        f.setNoOfUsersAllowed(noOfUsers);
        Long acqDate = null;
        if(csvColumns.contains("ACQUISITIONDATE")) {
            String tmp = (String)csvData.get(request.getParameter("ACQUISITIONDATE"));
            // "-1" counts as no date. Values are parsed with the pattern from
            // ACQUISITIONDATE_FORMAT into epoch millis, and a failed parse falls back to the
            // stored date.
            if(tmp != null && !tmp.trim().equals("") && dateformat !=null && !tmp.trim().equals("-1")){
                try{
                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                acqDate = new Long(sdf.parse(tmp).getTime());
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        }
        if (acqDate == null && licenseDO != null) {
            acqDate = (Long)licenseDO.getFirstRow("Resources").get("ACQUISITIONDATE");
        }
        if(acqDate != null){
            // The form takes dates as millisecond strings.
            f.setPurchaseDate(acqDate.toString());
        }
        Long expDate = null;
        if(csvColumns.contains("EXPIRYDATE") ) {
            String tmp = (String)csvData.get(request.getParameter("EXPIRYDATE"));
            if(tmp != null && !tmp.trim().equals("") && dateformat !=null && !tmp.trim().equals("-1")) {
                try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                expDate = new Long(sdf.parse(tmp).getTime());
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        if (expDate == null && licenseDO != null) {
            expDate = (Long)licenseDO.getFirstRow("Resources").get("EXPIRYDATE");
        }
        if(expDate != null){
            f.setExpiryDate(expDate.toString());
        }
        Double cost = null;
        if(csvColumns.contains("COST")){
            try {
                // A null or non-numeric cell leaves cost null, and the stored cost then applies.
                cost=new Double((String)csvData.get(request.getParameter("COST")));
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
        if (cost == null && licenseDO != null && licenseDO.containsTable("ResourceCost")){
            cost = (Double)licenseDO.getFirstRow("ResourceCost").get("COST");
        }
        f.setPurchaseCost(cost);
        String tmp = (String)csvData.get(request.getParameter("SITEID"));
        Long site = null;
        // The site name is resolved first by the asset lookup, then by the import lookup, then
        // from the stored location.
        site = AssetUtil.getInstance().getSiteId(tmp);
        if (site == null && tmp != null && !tmp.trim().equals("")) {
            site = CMDBUtil.getInstance().getSiteIdForImport(tmp, request);
        }
        if(site == null && licenseDO != null && licenseDO.containsTable("ResourceLocation")){
            site = (Long)licenseDO.getFirstRow("ResourceLocation").get("SITEID");
            }
        // Unlimited license types are never tied to a site.
        if(site != null && site > 0 && !isUnlimitedLicenseType(licenseTypeId) ){
            f.setSite(site);
        }
        else{
            f.setSite(null);
        }
        String description = null;
        if(csvColumns.contains("DESCRIPTION")) {
            description = (String)csvData.get(request.getParameter("DESCRIPTION"));
        }
        if(description == null && licenseDO != null)  {
            description = (String)licenseDO.getFirstRow("SoftwareLicenses").get("DESCRIPTION");
        }
        f.setDescription(description);
        // The UDF setters are declared on the form's superclass, and getDeclaredMethod only finds
        // methods declared on that exact class, so lookup goes through the superclass and not
        // through f.getClass().
        Class c = f.getClass().getSuperclass();
        Vector licenseUdfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("SoftwareLicense_Fields");
        if(licenseUdfVector.size() > 0) {
            // Defaults for the additional fields are applied first, so mapped CSV values below
            // overwrite them.
            CommonAssetUtil.getInstance().setAdditionalFields(f,
                                                              getAdditionalFieldDefaultVaues("SoftwareLicense_Fields"));
            // additional field values from the CSV are passed to the form through its setUDF_* setters
            Class[] param_types = {Class.forName("java.lang.String")};
            Object[] param_values = new Object[1];
            String udfChar = "UDF_CHAR";
            String udfLong = "UDF_LONG";
            String udfDate = "UDF_DATE";
            String udfCost = "UDF_COST";
            String cName, type;
            // Positions in the field vector: 0 holds types, 1 column aliases, 3 column names and 5
            // column types, each indexed by UDF number minus one.
            Vector columnAlias =(Vector) licenseUdfVector.get(1);
            Vector typeVec = (Vector) licenseUdfVector.get(0);
            Vector columnVec = (Vector) licenseUdfVector.get(3);
            Vector columnType =  (Vector) licenseUdfVector.get(5);

        // A request parameter UDF_CHARn marks that field as mapped. Its cell is found through the
        // header mapped to the field's column name. Pick list values are validated first, and
        // blank values leave the default in place.
        for(int i=1; i<=12; i++) {
            if(request.getParameter(udfChar + i) != null) {
                cName = (String)columnVec.get(i - 1);
                type = (String)typeVec.get(i - 1);
                param_values[0] = csvData.get(request.getParameter(cName));
                if("Pick List".equalsIgnoreCase((String)columnType.get(i-1)) && param_values[0]!=null &&  !param_values[0].toString().trim().equals("")){
                    param_values[0] = ServiceDeskUtil.getInstance().validateAdditionalPickListValue("SoftwareLicense_Fields",cName,param_values[0].toString(),(String)columnAlias.get(i-1));
                }
                if(param_values[0] != null  && !param_values[0].toString().trim().equals("")) {
                    c.getDeclaredMethod("set" + udfChar + i, param_types).invoke(f, param_values);
                }
            }
        }
        for(int i=1; i<=4; i++) {
            if(request.getParameter(udfLong + i) != null) {
                param_values[0] = null;
                try {
                    // The cell is trimmed and reparsed. For example " 42 " is passed as "42", and
                    // non-numeric cells are skipped.
                    Long tmpLong = new Long((csvData.get(request.getParameter(udfLong + i)).toString().trim()));
                    param_values[0] = tmpLong.toString();
                } catch (Exception e) {
                    System.out.println("Number parsing error : " + e.getMessage());
                }
                if(param_values[0] != null) {
                    c.getDeclaredMethod("set" + udfLong + i, param_types).invoke(f, param_values);
                }
            }
        }
        Long dateValue = null;
        Object tmpDateString = null;
        for(int i=1; i<=4; i++) {
            if(request.getParameter(udfDate + i) != null) {
                param_values[0] = null;
                tmpDateString = csvData.get(request.getParameter(udfDate + i));
                if(tmpDateString != null && !tmpDateString.toString().trim().equals("") && dateformat !=null && !tmpDateString.toString().trim().equals("-1")){
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                        dateValue = new Long(sdf.parse(tmpDateString.toString()).getTime());
                        // Dates at or before the epoch are left unset rather than passed as zero
                        // or negative millis.
                        if (dateValue > 0) {
                            param_values[0] = dateValue.toString();
                        }else{
                            param_values[0]=null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlike the acquisition and expiry dates, an unparseable additional date
                        // aborts the whole row instead of being skipped.
                        throw new Exception("Date parsing error : " + e.getMessage());
                    }
                }
                if(param_values[0] != null) {
                    c.getDeclaredMethod("set" + udfDate + i, param_types).invoke(f, param_values);
                }
            }
        }
                Double tmpCostValue = null;
        for(int i=1; i<=4; i++) {
            if(request.getParameter(udfCost + i) != null) {
                param_values[0] = null;
                try {
                        // Cost goes through Double, so "12" is passed as "12.0".
                        tmpCostValue = new Double((csvData.get(request.getParameter(udfCost + i)).toString().trim()));
                        param_values[0] = tmpCostValue.toString();
                } catch (Exception e) {
                        System.out.println("Cost parsing error : " + e.getMessage());
                }
                if(param_values[0] != null) {
                    c.getDeclaredMethod("set" + udfCost + i, param_types).invoke(f, param_values);
                }
            }
        }
      }
        // Update path. Once a license is allocated, edits may not shrink it below current usage or
        // move it to another type or site. Any such breach throws before updateLicenseDetails
        // writes anything.
        if(licenseId != null) {
          f.setLicenseID(licenseId);
          Boolean isLicenseAlreadyAllocated;
          String swInstallationType = null;
          String trackBy = null;
          Row resourceRow=licenseDO.getFirstRow("SoftwareLicenses");
          isLicenseAlreadyAllocated = CommonAssetUtil.getInstance().isLicenseAllocated((Long)resourceRow.get("RESOURCEID"));
          Row swlicensetyperow = licenseDO.getFirstRow("SoftwareLicenseTypes");
          if(licenseDO.containsTable("SoftwareInstallationTypes")) {
              swInstallationType = (String)licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
          }
          if(licenseDO.containsTable("SoftwareComplianceTracking")) {
              trackBy = (String)licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
          }
          if(isLicenseAlreadyAllocated && !"CAL".equals(trackBy)){
              
              Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
              if(!(f.getLicenseType().equals((Long)swLicensesRow.get("LICENSETYPEID")))){
                  throw new Exception(bnd.getString("ae.software.license.edit.licensetype.cannot.alter"));
              }
              Row resourceLocationRow=licenseDO.getFirstRow("ResourceLocation");
              // A null form site, set for unlimited types or site ids at or below zero, skips this
              // check.
              if ((f.getSite() != null) && (!f.getSite().equals((Long)resourceLocationRow.get("SITEID")))) {
                  throw new Exception(bnd.getString("ae.software.license.edit.site.cannot.alter"));
              }
              // Single and OEM installations are pinned to one installation. Multiple may not drop
              // below the workstations already using the license.
              if ("Single".equals(swInstallationType) || "OEM".equals(swInstallationType)) {
                  f.setInstallationCount(1L);
              }
              else if ("Multiple".equals(swInstallationType)) {
                  if (f.getInstallationCount() != null){
                      Long allocatedWs = getAlloctatedWorkstationCount(licenseId);
                      if(allocatedWs > f.getInstallationCount()) {
                          throw new Exception(bnd.getString("ae.software.license.edit.installcount.cannot.alter"));
                      }
                  }
              }
              else if("User".equals(trackBy)){
                  Long userAccessTypeId = (Long) swlicensetyperow.get("USERACCESSTYPEID");
                  if(f.getNoOfUsersAllowed() != null && userAccessTypeId != 3){
                      Long allocatedUsers = getAllocatedUserCount(licenseId);
                      if(allocatedUsers > f.getNoOfUsersAllowed()){
                          throw new Exception(bnd.getString("ae.software.license.edit.user.cannot.alter"));
                      }
                  }
              }
          }
          else if("CAL".equals(trackBy)){
              if(f.getCalLicenseCount() != null){
                  if(isCALAllocated(licenseId)){
                      Long calUsage = CommonAssetUtil.getInstance().getCALUsageCount(licenseId);
                      if(calUsage > f.getCalLicenseCount()){
                          throw new Exception(bnd.getString("ae.software.license.edit.calcount.cannot.alter"));
                      }
                  }
              }
          }
          else{
              Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
              // An unallocated license may change type. If no option was resolved for it, the
              // option falls back to the new type's "Others".
              if(!(f.getLicenseType().equals((Long)swLicensesRow.get("LICENSETYPEID")))){ //if license not allocatd if licensetype is changes set licenseoption to others.
                if(licenseOptionId == null){
                    f.setLicenseOption(getLicenseOptionId(f.getLicenseType(),"Others"));          
                }
              }
          }
          updateLicenseDetails(f, licenseDO,false);
      }else{
        new SoftwareLicenseFactory().addSoftwareLicense(f);
      }
   }
  /**
   * True only when this type's installation type is "Unlimited".
   */
  private boolean isUnlimitedLicenseType(Long licenseTypeId) throws Exception{
    SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
    query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
    Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0);
    criteria = criteria.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"), 0);
    query.setCriteria(criteria);
    DataObject dObject = DataAccessUtil.getInstance().get(query);
    if(dObject.containsTable("SoftwareLicenseTypes")){
      return true ;
    }
    return false;
  }
  
  /**
   * Counts usage rows for the license. The count comes back as an Integer under the USAGEINFOID
   * alias, and the result is 0 when no row is returned.
   */
  private Long getAllocatedUserCount(Long licenseId) throws Exception{
    Integer count =0;
        SelectQuery sql =
            (SelectQuery)new SelectQueryImpl(Table.getTable("UserLicenseUsageInfo"));
        Column col = (Column)Column.getColumn("UserLicenseUsageInfo", "USAGEINFOID").count();
        col.setColumnName("USAGEINFOID");
        col.setColumnAlias("USAGEINFOID");
        col.setTableAlias("UserLicenseUsageInfo");
        sql.addSelectColumn(col);
        Criteria cri = new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"),
                                    licenseId, 0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.containsTable("UserLicenseUsageInfo")){
            count = (Integer)dObj.getFirstRow("UserLicenseUsageInfo").get("USAGEINFOID");
        }
        return new Long(count);
  }
  
  /**
   * Counts SoftwareInfo rows bound to the license, meaning workstations using it. The result is 0
   * when no row is returned.
   */
  private Long getAlloctatedWorkstationCount(Long licenseId) throws Exception{
    Integer count = 0;
      SelectQuery sql =
          (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareInfo"));
      Column wscount = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
      wscount.setColumnAlias("SOFTWAREINFOID");
      wscount.setColumnName("SOFTWAREINFOID");
      wscount.setTableAlias("SoftwareInfo");
      sql.addSelectColumn(wscount);
      Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","LICENSEID"),licenseId, 0);
      sql.setCriteria(cri);
      DataObject dObj = DataAccessUtil.getInstance().get(sql);
      if(dObj.containsTable("SoftwareInfo")){
          count = (Integer)dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
      }
      return new Long(count);
  }
  /**
   * Returns the RESOURCEID of the first license stored with this key, which serves as the license
   * id, or null when there is none.
   */
  public Long isLicenseAlreadyAdded(String licenseKey) throws Exception{
     DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","LICENSEKEY"),licenseKey,0,false));
     if(dObj.containsTable("SoftwareLicenses")){
          return (Long)dObj.getFirstRow("SoftwareLicenses").get("RESOURCEID");
     }
     return null;
   }
  /**
   * Returns the option's name, or null when the id matches no option.
   */
  public String getLicenseOptionName(Long licenseOptionId) throws Exception{
     DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions",new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"),licenseOptionId,0));
     if(dObj.containsTable("SoftwareLicenseOptions")){
          return (String)dObj.getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
     }
     return null;
   }
   

}
