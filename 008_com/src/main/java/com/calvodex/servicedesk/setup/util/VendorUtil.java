/*
 * Creates vendors. One form submission becomes an organization, a vendor definition, a postal
 * address and contact details, all saved in a single transaction. getInstance returns one shared
 * instance. It prefers the class that ServiceDeskUtil returns for "Vendor_Util" and otherwise
 * builds this class itself. After a successful save, addVendorInfo writes a system log entry and
 * returns the added DataObject.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

/**
 *
 * Util for Vendor operation
 * <BR>
 */
public class VendorUtil {

    private static Logger logger = Logger.getLogger(VendorUtil.class.getName());
    private static VendorUtil util = null;
    private ResourcesUtil persistenceRemote = null;

    /**
     * Synchronized, so concurrent first calls create only one instance. Calling
     * ServiceDeskUtil.getInstance first makes sure that utility is set up before it is asked for
     * the registered class.
     */
    public static synchronized VendorUtil getInstance() throws Exception {
        if (util == null) {
            ServiceDeskUtil.getInstance();
            util = (VendorUtil) ServiceDeskUtil.getUtilClassInstance("Vendor_Util", null);
            if(util==null){
                util = new VendorUtil();
            }
        }
        return util;
    }

    /**
     * Protected, so that a class returned for "Vendor_Util" can extend this one.
     */
    protected VendorUtil() throws Exception{
        persistenceRemote = ResourcesUtil.getInstance();
    }

    public DataObject addVendorInfo(ActionForm form) throws Exception {

        VendorDefForm f = (VendorDefForm) form;

        String organizationName = f.getOrganizationName();
        String vendorCurrency = f.getVendorCurrency();
        String organizationDesc = f.getOrganizationDesc();
        String doorNumber = f.getDoorNumber();
        String street = f.getStreet();
        String landmark = f.getLandmark();
        String city = f.getCity();
        String postalCode = f.getPostalCode();
        String state = f.getState();
        String country = f.getCountry();
        String organizationEmail = f.getOrganizationEmail();
        String organizationPhone = f.getOrganizationPhone();
        String organizationFax = f.getOrganizationFax();
        String organizationUrl = f.getOrganizationUrl();
        String jobTitle = f.getJobTitle();
        String contactPerson = f.getContactPerson();
        DataObject addVendorDO = null;
        // All rows go into this one DataObject so they are added together in a single call.
        DataObject dobj1 = ((ResourcesUtil) com.adventnet.servicedesk.utils.ResourcesUtil.getInstance()).constructDataObject();

        Row r_org = new Row("SDOrganization");

                    r_org.set("NAME", organizationName);
                    r_org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                    r_org.set("DESCRIPTION", organizationDesc);
                    dobj1.addRow(r_org);


                    Row r_vendor = new Row("VendorDefinition");
                    // The link rows copy ORG_ID, POSTALADDR_ID and CONTACTINFO_ID from rows
                    // created before them. Those rows must therefore be built first.
                    r_vendor.set("VENDORID", r_org.get("ORG_ID"));
                    r_vendor.set("JOBTITLE", jobTitle);
                    r_vendor.set("CONTACTPERSON", contactPerson);
                    // A null or empty currency falls back to the base currency ID. A non-numeric
                    // value makes the Long constructor throw before anything is saved.
                    if (vendorCurrency == null || "".equals(vendorCurrency)) {
                        vendorCurrency = new CurrencyUtil().getBaseCurrencyID().toString();
                    }
                    r_vendor.set("CURRENCYID", new Long(vendorCurrency));
                    dobj1.addRow(r_vendor);

                    Row r_address = new Row("AaaPostalAddress");
                    r_address.set("DOOR_NO", doorNumber);
                    r_address.set("STREET", street);
                    r_address.set("CITY", city);
                    r_address.set("LANDMARK", landmark);
                    r_address.set("POSTALCODE", postalCode);
                    r_address.set("STATE", state);
                    r_address.set("COUNTRY", country);
                    dobj1.addRow(r_address);


                    Row r_org_address = new Row("SDOrgPostalAddr");
                    r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
                    r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
                    dobj1.addRow(r_org_address);

                    Row r_contact = new Row("AaaContactInfo");
                    r_contact.set("EMAILID", organizationEmail);
                    r_contact.set("LANDLINE", organizationPhone);
                    r_contact.set("FAX", organizationFax);
                    r_contact.set("WEB_URL", organizationUrl);
                    dobj1.addRow(r_contact);

                    Row r_org_contact = new Row("SDOrgContactInfo");
                    r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
                    r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
                    dobj1.addRow(r_org_contact);


                   // All six rows are committed together. On any failure the transaction is rolled
                   // back and the exception is rethrown, so neither the system log entry nor a
                   // return value is produced.
                   try {
                    ((ResourcesUtil) com.adventnet.servicedesk.utils.ResourcesUtil.getInstance()).getUserTransaction().begin();
                    addVendorDO = ((ResourcesUtil) com.adventnet.servicedesk.utils.ResourcesUtil.getInstance()).add(dobj1);

                    ((ResourcesUtil) com.adventnet.servicedesk.utils.ResourcesUtil.getInstance()).getUserTransaction().commit();

                } catch (Exception e) {
                    ServiceDeskUtil.rollback(e.getMessage());
                    throw e;
                }

        // Logged only after a successful commit, and it records the vendor name.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Vendor", "New Vendor Added", "Vendor Name : " + organizationName, 2, 1);

        return addVendorDO;
    }


}
