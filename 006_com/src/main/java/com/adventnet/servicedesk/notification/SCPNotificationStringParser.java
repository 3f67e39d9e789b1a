/*
 * Extends the notification placeholder parser with contact, support-rep, product, sub-account and
 * registration-link placeholders. getOptionsForType builds the placeholder-to-label list offered
 * for a notification type and falls back to the parent when it adds nothing. getColumnForOption
 * maps a placeholder name to a table.column and defers unknown names to the parent.
 * getAppenedString matches the start of a text fragment against placeholder names, appends the
 * value read from the DataObject through getParsedString, and otherwise defers to the parent.
 * getNotificationStringBasedOnJSON lets the parent substitute first, then replaces the remaining
 * placeholders from a user JSON; getInstance returns the one shared instance.
 */
package com.adventnet.servicedesk.notification;

import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SCPNotificationStringParser extends MSPNotificationStringParser {

    /**
     * Logs under the parent class's name, so these messages share the parent's logger
     * configuration.
     */
    private static Logger logger                        = Logger.getLogger(MSPNotificationStringParser.class.getName());
    public static SCPNotificationStringParser scpStringParser = null;
    /**
     * Prefixes tried in order only when notifyType is "SubAccount"; the first name that text
     * starts with is resolved, and none of them is a prefix of another.
     */
    private static String[] subAccColumns = new String[]{"SubAccountName", "SubAccountManager", "SubAccountUrl", "SubAccountEmail", "SubAccountFax", "SubAccountPhone", "SubAccountDoorNo", "SubAccountStreet", "SubAccountLandMark", "SubAccountCity", "SubAccountState", "SubAccountCountry", "SubAccountZipCode" };

    /**
     * Holder idiom: the JVM creates the instance once, on first access to this nested class, with
     * no explicit locking.
     */
    private static class ObjectHolder{
        public static SCPNotificationStringParser instance = new SCPNotificationStringParser();
    }

    /**
     * Each call sets the inherited billingColumns[1] to "SupportPlanName" before returning the
     * instance, which getColumnForOption maps to ServicePlan.SERVICEPLANNAME; synchronized
     * serialises that write.
     */
    public static synchronized SCPNotificationStringParser getInstance() throws Exception{
    	billingColumns[1] = "SupportPlanName";
        return ObjectHolder.instance;
    }

    @Override
	public java.util.ArrayList getOptionsForType(javax.servlet.http.HttpServletRequest request,String notifType,boolean isSubject) throws Exception{
				    
				// Labels come from the request's resource bundle, so the option list is localised
				// per request.
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
				HashMap map = new HashMap();
				String[] options = null;
				String[] values = null;
				// notifType must be non-null, since equals is called on it directly.
				if(notifType.equals("AccountAutoAssociation_Notify")){
					  options = new String[]{"$ContactName","$ContactEmail","$AccountName","$AccountURL","$AccountPhone","$AccountEmail","$AccountFax","$SubAccountName"};
				      values = new String[]{bnd.getString("sdp.requests.common.reqname"),bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),bnd.getString("sdp.admin.account.accountName"),"AccountURL",bnd.getString("msp.report.account.phone"),bnd.getString("msp.report.account.email"),bnd.getString("msp.report.account.fax"),bnd.getString("sdp.admin.account.subAccountName")};
				      // options and values are parallel arrays, each option paired with the label
				      // at the same index, so both must keep the same length and order (8, 13 and
				      // 2 entries in these branches).
				      MSPNotificationStringParser.getCommonListForm(options, values, isSubject , map );
				}else if("JobSheetProductFields".equals(notifType) &&  ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
					
					// Reached only when the Product module is enabled; otherwise no branch fills
					// the map and the parent's options are returned.
					map.put("$product_name",bnd.getString("sdp.field.product"));
					map.put("$ProductComment",bnd.getString("sdp.accounts.associateproduct.comments"));
					map.put("$producttype",bnd.getString("sdp.customer.sales.import.producttype"));
					map.put("$PartNo",bnd.getString("sdp.admin.product.addproduct.partnumber"));
					map.put("$UnitPrice",bnd.getString("sdp.accounts.associateproduct.unitprice"));
					// One entry inserts both placeholders together; getAppenedString resolves each
					// on its own and adds the " Years, " and " Months " units.
					map.put("$warrantyperiodyrs$warrantyperiodmths", bnd.getString("sdp.customer.sales.import.warrantyperiod"));
					
					try {
						// Any failure while reading the user-defined fields is logged, and the
						// fixed product entries above are still returned.
						Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("Product_Fields"));
						if(udfVector != null && udfVector.size() > 0){
							java.util.Vector columnNames = (java.util.Vector)udfVector.get(1);
							java.util.Vector lableNames = (java.util.Vector)udfVector.get(3);
							
							// As in the sub-account branch, the vector at index 3 is passed before
							// the one at index 1.
							getCommonListFormForAdditionalFields("Product_Fields", lableNames , columnNames, map);
						}
					}catch(Exception ev){
						logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
					}
				}else if("JobSheetSubAccountFields".equals(notifType)){
					options = new String[]{"$SubAccountName","$SubAccountUrl","$SubAccountEmail","$SubAccountFax","$SubAccountPhone","$SubAccountDoorNo","$SubAccountStreet","$SubAccountLandMark","$SubAccountCity","$SubAccountState","$SubAccountCountry","$SubAccountZipCode","$SubAccountAddress"};
					values = new String[]{bnd.getString("sdp.admin.account.subAccountName"),"Sub Account URL","Sub Account Email","Sub Account Fax","Sub Account Phone","Door No","Street","LandMark","City","State/Province","Country","Zip/Postal Code","Account Address"};
					MSPNotificationStringParser.getCommonListForm(options, values, isSubject , map );
					
					// A null result leaves only the fixed sub-account entries in the map.
					Vector udf_fields = SCPAccountUtil.getInstance().getAccAddFieldForBR();
					if (udf_fields != null) {
					    Vector udf_aliasname = (Vector) udf_fields.get(1);
					    Vector udf_columns = (Vector) udf_fields.get(3);
					    super.getCommonListFormForAdditionalFields("SubAccFields", udf_columns, udf_aliasname, map);
					}
				}else if(notifType.equals("Registration_E-Mail")){
		            
                    options = new String[]{"$ContactName", "$RegistrationLink"};
                    values = new String[]{bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.customer.portal.register.link")};
                    MSPNotificationStringParser.getCommonListForm(options, values, isSubject, map);
                }	
       
				// An empty map means an unhandled type or a disabled Product module; those go to
				// the parent.
				if(!map.isEmpty()){
					return ServiceDeskUtil.getAsArrayList(map);
				}
				return super.getOptionsForType(request, notifType, isSubject);
	}
    
    
    @Override
    public String getColumnForOption(String optionType){
        
        
        // Rebuilt on every call; several placeholders share a column, such as ContactEmail and
        // SubAccountEmail both mapping to AaaContactInfo.EMAILID.
        HashMap workHash =  new HashMap();
      
        workHash.put("ContactName","AaaUser.FIRST_NAME");
        workHash.put("ContactMobile","AaaContactInfo.MOBILE");
        workHash.put("ContactPhone","AaaContactInfo.LANDLINE");
        workHash.put("ContactEmail","AaaContactInfo.EMAILID");
        workHash.put("SupportRep","AaaOwner.FIRST_NAME");
        workHash.put("SupportRepMail","AaaTechContactInfo.EMAILID");
        workHash.put("SupportRepPhone","AaaTechContactInfo.LANDLINE");
        workHash.put("SupportRepMobile","AaaTechContactInfo.MOBILE"); 
        workHash.put("SupportRepTitle","SDTech.JOBTITLE");
        workHash.put("product_name","ComponentDefinition.COMPONENTNAME");
        workHash.put("ProductComment","ComponentDefinition.COMMENTS");
        workHash.put("PartNo","ComponentDefinition.PARTNO");
        workHash.put("warrantyperiodyrs","ComponentVendor.WARRANTYPERIODYRS");
        workHash.put("warrantyperiodmths","ComponentVendor.WARRANTYPERIODMTHS");
        workHash.put("UnitPrice","ComponentVendor.COMPONENTPRICE");
        workHash.put("producttype","ComponentType.COMPONENTTYPENAME");
        workHash.put("SubAccountName","SDOrganization.NAME");
        workHash.put("SubAccountEmail","AaaContactInfo.EMAILID");
        workHash.put("SubAccountPhone","AaaContactInfo.LANDLINE");
        workHash.put("SubAccountFax","AaaContactInfo.FAX");
        workHash.put("SubAccountUrl","AaaContactInfo.WEB_URL");
        workHash.put("SubAccountCity","AaaPostalAddress.CITY");
        workHash.put("SubAccountCountry","AaaPostalAddress.COUNTRY");
        workHash.put("SubAccountState","AaaPostalAddress.STATE");
        workHash.put("SubAccountLandMark","AaaPostalAddress.LANDMARK");
        workHash.put("SubAccountDoorNo","AaaPostalAddress.DOOR_NO");
		workHash.put("SubAccountStreet","AaaPostalAddress.STREET");
		workHash.put("SubAccountZipCode","AaaPostalAddress.POSTALCODE");
        workHash.put("SupportPlanName","ServicePlan.SERVICEPLANNAME");
        // Only names with a mapping here are answered locally; for example "Foo" falls through to
        // the parent.
        if(workHash.get(optionType) != null)            
            return (String)workHash.get(optionType);

        return super.getColumnForOption(optionType);
    }
    
    
    
 
    @Override
    protected void getAppenedString(String text, StringBuffer buffer, DataObject dObject, boolean isConversation, Long passedKey, Long userID,String notifyType,org.json.JSONObject additionalDetailsJSON) throws Exception
    {
        // text is matched against placeholder names without a leading $, and each match passes the
        // name's length to appendIfNeeded to mark where the name ends in text.
        String temp = null;
        boolean SCPcolumn = false;  
        ServiceDeskUtil.getInstance().getUserId();

		// A sub-account match sets SCPcolumn, which stops the final else from handing the same
		// text to the parent.
		if(notifyType!=null && notifyType.equals("SubAccount"))
		{
			String[] columns=null;
			columns=subAccColumns;
			for(String columnname : columns){
				if (text.startsWith(columnname))
				{
					// The column name's length, e.g. 14 for "SubAccountName".
					int i = columnname.length();
					temp = getParsedString(dObject, columnname);
					buffer.append(temp);
					appendIfNeeded(text, i, buffer);
					SCPcolumn=true;
					break;
				}
			}
		}
        // Expects "Product_Fields#COLUMN#..."; text with no '#' makes column[1] throw. For
        // "Product_Fields#UDF_CHAR1#" the offset is 14 + 9 + 2 = 25, just past the second '#'.
        if (text.startsWith("Product_Fields")) {
            String[] column = text.split("#");
            temp = getValue(dObject, MDHSettings.getInstance().getDynamicTableName("Product_Fields") + "." + column[1]);
            buffer.append(temp);
            appendIfNeeded(text, (column[0].length() + column[1].length() + 2), buffer);
        } else if (text.startsWith("ContactName")) {
            // Each literal offset equals the length of the name it is checked against, e.g. 11 for
            // "ContactName"; renaming a placeholder needs the number changed too.
            int i = 11;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("ContactMobile")) {
            int i = 13;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("ContactPhone")) {
            int i = 12;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("SupportRepShareComments")) {
            temp = getParsedString(dObject, "SupportRepShareComments");
            buffer.append(temp);
            // 23 is the length of "SupportRepShareComments".
            appendIfNeeded(text, 23, buffer);
        } else if (text.startsWith("SupportRepMail")) {
            int i = 14;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("SupportRepPhone")) {
            int i = 15;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("SupportRepMobile")) {
            int i = 16;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("SupportRepTitle")) {
            int i = 15;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("SupportRep")) {
            int i = 10;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("ContactEmail")) {
            int i = 12;
            temp = getParsedString(dObject, text.substring(0, i));
            // The comparison ignores case, so a buffer ending in HREF=" also gets the mailto:
            // prefix.
            String hrefStr ="href=\"";
            // Inside an href attribute the address becomes a mailto: link
            if (buffer.length() >= hrefStr.length() && hrefStr.equalsIgnoreCase(buffer.substring(buffer.length()-hrefStr.length()))) {
                buffer.append("mailto:");
            }
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("product_name")) {
            int i = 12;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("ProductComment")) {
            int i = 14;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("producttype")) {
            int i = 11;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("warrantyperiodyrs")) {
            int i = 17;
            temp = getParsedString(dObject, text.substring(0, i));
            // An empty value stays empty so no bare unit is printed; "2" becomes "2 Years, " and
            // with months "6" the pair reads "2 Years, 6 Months ".
            if (!temp.isEmpty()) {
                temp = temp + " Years, ";
            }
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("warrantyperiodmths")) {
            int i = 18;
            temp = getParsedString(dObject, text.substring(0, i));
            if (!temp.isEmpty()) {
                temp = temp + " Months ";
            }
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("PartNo")) {
            int i = 6;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("UnitPrice")) {
            int i = 9;
            temp = getParsedString(dObject, text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
        } else if (text.startsWith("SubAccountName")) {
            int i = 14;
            temp = getParsedString(dObject,text.substring(0, i));
            buffer.append(temp);
            appendIfNeeded(text, i, buffer);
            SCPcolumn=true;
        } else {
            // Reached when no name in the chain matched; the parent handles the text unless the
            // sub-account loop already did.
            if (!SCPcolumn) {
                super.getAppenedString(text, buffer, dObject, isConversation, passedKey, userID, notifyType, additionalDetailsJSON);
            }
        }
    }
    
    @Override
    public String getNotificationStringBasedOnJSON(JSONObject userJSON, String notifString) throws Exception {

    	// The parent substitutes first; only placeholders still present afterwards are handled
    	// below.
    	notifString = super.getNotificationStringBasedOnJSON(userJSON, notifString);
    	
    	// Pattern.quote makes the $ literal, and quoteReplacement stops $ or \ in a value from
    	// being read as group references.
    	if(notifString.contains("$ContactName")){
			// first_name wins over name; with neither key, $ContactName is left in the string.
			if(userJSON.has("first_name")){
				notifString = notifString.replaceAll(Pattern.quote("$ContactName"), Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"))));
			}else if(userJSON.has("name")){
				notifString = notifString.replaceAll(Pattern.quote("$ContactName"), Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"))));
			}
		}
		if(notifString.contains("$ContactEmail") && userJSON.has("email_id")){
			notifString = notifString.replaceAll(Pattern.quote("$ContactEmail"), Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(userJSON.optString("email_id"))));
		}
        if (notifString.contains("$SubAccountName")) {
           
            String subAccName = "";
            // A missing or null subaccount replaces the placeholder with an empty string rather
            // than leaving it.
            if(userJSON.has("subaccount") && !userJSON.isNull("subaccount"))
            {
                JSONObject subAccJSON = userJSON.getJSONObject("subaccount");
                if(subAccJSON.has("name"))
                {
                    subAccName = subAccJSON.getString("name");
                }
                else if(subAccJSON.has("id"))
                {
                    // With no name in the JSON, the name is looked up from the sub-account id.
                    Long subAccID = subAccJSON.getLong("id");
                    subAccName = SCPAccountUtil.getInstance().getSubAccountName(subAccID);
                }
            }
		   notifString = notifString.replaceAll(Pattern.quote("$SubAccountName"), Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(subAccName)));
		}
		if(notifString.contains("$RegistrationLink")){
			// getString throws when registration_link is absent, so the JSON must carry it
			// whenever the template uses $RegistrationLink; unlike the other values it is inserted
			// without HTML encoding.
			String registration_link = userJSON.getString("registration_link");
			notifString = notifString.replaceAll(Pattern.quote("$RegistrationLink"), Matcher.quoteReplacement(registration_link));
		}
        return notifString;
    } 
    
    @Override
    public String getParsedString(DataObject dObject, String columnName) throws Exception
	{
    	// Reads the request stored under key "15" in the thread-local map; it can be null, which
    	// the check below handles.
    	HttpServletRequest mspReq = (HttpServletRequest) MSPThreadLocal.get().get("15");
        if (columnName.equals("SubAccountName")) {
            String subAccount = SCPAccountUtil.getInstance().getSubAccountNameFromDO(dObject);
            // Only job sheet print mode ("woMode" of "jobSheetPrintWO") HTML-encodes the
            // sub-account name; other callers get it unencoded.
            if (mspReq != null && "jobSheetPrintWO".equals(mspReq.getParameter("woMode"))) {
                subAccount = XSSEncoder.getInstance().encodeHTML(subAccount);
            }
            return subAccount;
        }
        // Every other column name is resolved by the parent.
        return super.getParsedString(dObject, columnName);
    }
}
