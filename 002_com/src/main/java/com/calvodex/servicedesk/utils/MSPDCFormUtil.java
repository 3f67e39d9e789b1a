package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class form a SP Specific Dc Form Util.This Util functions deals with DataCollection forms,DCSoftwareInfo and SWPackageCustomers.
 *
 */

public class MSPDCFormUtil extends FormUtil {

	private static MSPDCFormUtil util = null;

	/**
	 * Util can be used to get a MSPDCFormUtil Instance.
	 * @return MSPDCFormUtil
	 */
	
	public static MSPDCFormUtil getInstance() throws Exception{
		if(util == null){
			util = new MSPDCFormUtil();
		}
		return util;
	}

	/**
	 * This function returns the Common SWPackageDO that will store the DataCollection Info and  the Customer mapped Info received from DC. 
	 * @param softwareDetails: It is a HashTable containing softawre details received from DC.
	 * @return DataObject 
	 * 
	 */
	
	@Override
	public DataObject getSWPackageDO(Hashtable softwareDetails) throws Exception{
		DataObject dataObject = super.getSWPackageDO(softwareDetails);
		// The customer mappings fetched from DC are merged into the same DataObject the base
		// built.
		dataObject = fetchCustomerData(dataObject);
		return dataObject;
		
	}

	/**
	 * This function fetches the Customer data from the DC and stores into the dataobject.
	 * @param dataObject
	 * @return DataObject
	 * @throws Exception
	 */
	
	private DataObject fetchCustomerData(DataObject dataObject) throws Exception  {
		DataObject swPackageToCustomerDO = getSoftwaresToCustomerMappingsFromDC();
		dataObject.merge(swPackageToCustomerDO);
		return dataObject ;
	}

	
	private DataObject getSoftwaresToCustomerMappingsFromDC() throws Exception{
		String servletUrl = DCCommonUtil.getInstance().getDCServletURL();
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		servletUrl = DCUtil.getInstance().addRequestParameter(servletUrl,"action","fetchPackagesToCustomers");
		servletUrl = DCUtil.getInstance().addRequestParameter(servletUrl,"apiKey",apiKey);
		int dcBuild = DCUtil.getInstance().getDCBuildNumber();
		// DC builds below 100105 also receive the account names as a comma-separated URL
		// parameter. The JSON body is posted for every build.
		if(dcBuild < 100105){
			servletUrl = DCUtil.getInstance().addRequestParameter(servletUrl,"accountNames",getAccountName());
		}
		// the api key is masked in the printed url
		System.out.println("url is"+((apiKey != null && !apiKey.isEmpty() && servletUrl != null) ? servletUrl.replace(apiKey, "********") : servletUrl));
		HashMap accountMap = AccountUtil.getInstance().getAllAccounts();
		// Only the account names, which are the map values, are sent. Their order follows HashMap
		// iteration.
		List<String> list = new ArrayList<String>(accountMap.values());
		JSONArray customerArray = new JSONArray(list);

		String customerArr = customerArray.toString();
		String contentType= "text/xml; charset=\"UTF-8\"";	
		URLConnection urlConn =  DCCommonUtil.getInstance().createSDPURLConnection(servletUrl, contentType, true,true, true);
		// input the data to the url
		if(customerArr != null){
			OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(),"UTF-8");
			// send the customer names as a JSON array to the opened url
			wr.write(customerArr);
			wr.flush();	
		}

		// extract the document DOM from the response
		Document doc  = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		
		
		// Serialize the Document to a string
		DOMSource source = new DOMSource(doc);
		StringWriter xmlAsWriter = new StringWriter();
		StreamResult result = new StreamResult(xmlAsWriter);
		// The DOM is written back to text because Xml2DoConverter reads from an InputSource.
		TransformerFactory.newInstance().newTransformer().transform(source, result);

		// Storing the transformed as DataObject for use
		StringReader xmlReader = new StringReader(xmlAsWriter.toString());
		InputSource inputSource = new InputSource(xmlReader);
		DataObject dataObject = Xml2DoConverter.transform(inputSource);
		return dataObject;
	}
	
	/**
	 * Joins the account names with commas, e.g. "A,B". Commas inside a name are not escaped. An
	 * empty map gives "".
	 */
	private String getAccountName() throws Exception{
		HashMap accountMap = AccountUtil.getInstance().getAllAccounts();
		Iterator itr = accountMap.keySet().iterator();
		StringBuffer accountNames = new StringBuffer("");
		while(itr.hasNext()){
			String value = (String) accountMap.get(itr.next());
			accountNames.append(value);
			if(itr.hasNext()){
				accountNames.append(",");
			}
		}
		return  accountNames.toString();
	}
	
	

	/**
	 * This function will return the Software List.
	 * @return LinkedHashMap : Returns the Software List.
	 */
	
	public LinkedHashMap getSoftwareList() throws Exception{
		 DataObject softwareDO = super.getSoftwareListDOFromDB();
		 LinkedHashMap map = super.getSoftwareListFromDO(softwareDO);
		 return map;
	}


	/**
	 * This method is used to update DcSoftwareInfo.
	 * @param softwareDetails(Recieved from DC)
	 * @throws Exception
	 */

	public void updateDCSoftwareInfo(Hashtable softwareDetails) throws Exception {
		// The rows matched by delCrit are deleted before the new DataObject is added, so matching
		// rows are replaced rather than merged.
		Criteria delCrit= new Criteria(Column.getColumn("DCSoftwareInfo", "SOFTWAREID"),new Integer(0),1);
		ResourcesUtil.getInstance().delete(delCrit);
		DataObject dataObject = getSWPackageDO(softwareDetails);
		ResourcesUtil.getInstance().add(dataObject);
	}
}
