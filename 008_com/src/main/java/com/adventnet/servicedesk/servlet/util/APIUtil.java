package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the util class for all the other API modules.
 */
public class APIUtil 
{
	private static APIUtil apiUtil = null;
	private APIUtil(){}
	public static synchronized APIUtil getInstance() throws Exception {
    	if(apiUtil==null){
    		apiUtil = new APIUtil();
    	}
        return apiUtil;
    }
	
	private static java.util.logging.Logger logger =
	        java.util.logging.Logger.getLogger(APIUtil.class.getName());
	
	public static final String STRING_EMPTY = "";
	public static final String STRING_NULL = "NULL";
	public static final String STRING_ZERO = "0";
	public static final String STRING_OPERATIONSTATUS = "OPERATIONSTATUS";
	public static final String STRING_SUCCESS = "Success";
	public static final String STRING_FAILURE = "Failure";
	public static final String STRING_MESSAGE = "MESSAGE";
	public static final String STRING_WORKORDERID ="workOrderID";
	
	public static final String API_DATE_FORMAT = "dd MMM yyyy, HH:mm:ss";
	
	/**
	   * This method is used to generate xml output
	   * @param request
	   * @param response
	   * @param hashOutput
	   * @throws Exception
	   */
	public void generateXMLOutput(HttpServletRequest request,HttpServletResponse response, LinkedHashMap hashOutput ) throws Exception{
		
		try{
			response.setHeader("Content-Type","text/xml;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
		    PrintWriter pout = response.getWriter();
		    
			pout.print("<operation>");
			if(hashOutput != null)
			{
				Iterator i = hashOutput.keySet().iterator();
				String key = null;
				Object hashValue = null;
				String value = null ;
				while(i.hasNext())
				{
					key = (String) i.next();
					hashValue = hashOutput.get(key);
					value = null ;
					if(hashValue != null) {
						value = String.valueOf(hashValue);
					}
					
					/*Output Stream should not be having (< ) and (>) symbols*/
					pout.print("<"+key.toLowerCase()+">"+XSSEncoder.getInstance().encodeXML(value)+"</"+key.toLowerCase()+">");//No I18N
				}
			}
			else
			{
				pout.print("<MESSAGE>"+"Error in operation.No Data available to show"+"</MESSAGE>");//No I18N
			}
			pout.print("</operation>");//No I18N
					  
			pout.close();
			//the response is flushed
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while trying to generate xml.",e);	//No I18N
			throw e;
		}
	}
	
	public String getKeyFromValue(HashMap hm, Object value) {
        String key = STRING_EMPTY;
        for (Object val : hm.keySet()) {
            if (hm.get(val).equals(value)) {
                if (key.equals(STRING_EMPTY)) {
                    key = String.valueOf(val);
                } else {
                    key = key + ","+val; //No I18N
                }
            }
        }
        return key;
    }
	
	public void analyzeLoginFailureRootCause(HttpServletRequest request, LinkedHashMap hashOutput)
	{
		String userName = request.getParameter("username");
		String password = request.getParameter("password");
		String DOMAIN_NAME = request.getParameter("DOMAIN_NAME");
		String domainName = null;
		
		if(userName == null || userName.equals(STRING_EMPTY))
		{
			hashOutput.put(STRING_OPERATIONSTATUS,STRING_FAILURE);
			hashOutput.put(STRING_MESSAGE,"username cannot be empty");
		}
		else if(password == null || password.equals(STRING_EMPTY))
		{
			hashOutput.put(STRING_OPERATIONSTATUS,STRING_FAILURE);
			hashOutput.put(STRING_MESSAGE,"password cannot be empty");
		}
		else
		{
			boolean isADEnabled = false;
			boolean isLDAPEnabled = false;
			try{
				if(LDAPUtil.getInstance().isLDAPAuthenticationEnabled()){
					isLDAPEnabled = true;
				}
				if(System.getProperty("os.name").indexOf("Windows")!=-1){		//No I18N
					if(ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()){
						isADEnabled = true;
					}
				}
				if(!isADEnabled && !isLDAPEnabled){
					domainName = AjaxUtil.getInstance().searchLocalAuthDomain(userName);
				} else {
					domainName = AjaxUtil.getInstance().searchDomain(userName);
				}
				if(domainName == null && (DOMAIN_NAME != null  && !DOMAIN_NAME.equals("")) )
				{
					hashOutput.put(STRING_OPERATIONSTATUS,STRING_FAILURE);
					hashOutput.put(STRING_MESSAGE,"No such user is available in specified DOMAIN");
				}
				else if(domainName != null && (DOMAIN_NAME == null  || DOMAIN_NAME.equals(""))  )
				{
					hashOutput.put(STRING_OPERATIONSTATUS,STRING_FAILURE);
					hashOutput.put(STRING_MESSAGE,"Please specify the DOMAIN to which the user belongs to");
				}
				else if(domainName != null && DOMAIN_NAME != null && !DOMAIN_NAME.equals("") && domainName.indexOf(DOMAIN_NAME)==-1)
				{
					hashOutput.put(STRING_OPERATIONSTATUS,STRING_FAILURE);
					hashOutput.put(STRING_MESSAGE,"No such user is available in specified DOMAIN");
				}
				else
				{
					hashOutput.put(STRING_OPERATIONSTATUS,STRING_FAILURE);
					hashOutput.put(STRING_MESSAGE,"Invalid UserName or Password");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public Object getIdForKey(String tableName,String columnName,String value ,String returnColumn){
		return getIdForKey(tableName, columnName, value, returnColumn, null, null);
	}	/*
	 * This method is used to get the ServiceDesk id for the specified column and value from the ServiceDesk table
	 * 
	 *@param tableName specifies the ServiceDesk table to search
	 *@param columnName specifies the column matched against the value
	 *@param value specifies the value to look for
	 *@param returnColumn specifies the column name for the ServiceDesk column value
	 *@param parentColumn specifies an optional parent column to filter on
	 *@param parentID specifies the value of the parent column
	 *@return
	 */
	public Object getIdForKey(String tableName,String columnName,String value ,String returnColumn, String parentColumn, String parentID){
		
		Object serviceDeskId = null;
		if(value == null || value.equals(STRING_EMPTY)){
			return serviceDeskId;
		}
		
		try{
			Criteria c1 = new Criteria(new Column(tableName,columnName), value.trim(), 2, false);
			
			if( ! tableName.equals("Resources")){
				Criteria c2 = new Criteria(new Column(tableName,"ISDELETED"), Boolean.valueOf(false), 0);
				c1 = c1.and(c2);
				if(parentColumn != null){
					Criteria c3 = new Criteria(new Column(tableName,parentColumn), parentID, 0);
					c1 = c1.and(c3);
				}	
			}
			
			serviceDeskId = DBUtilities.getInstance().getResultObject(tableName, c1, returnColumn);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception for the column {0} while fetching the id for the value : {1} ",new Object[]{columnName, value});//No I18N
			logger.log(Level.SEVERE,"Exception trace : ",e);//No I18N
		}
		
		return serviceDeskId;
	}
	
	/**
     * This method is used for converting the date to long
     * @param datevalue
     * @return String long
     * @exception Exception
     */
    public String convertDateToLong(String datevalue) throws Exception {
    	return convertDateToLong(datevalue, null);
    }
	
    /**
     * This method is used for converting the date to long
     * @param datevalue
     * @param dateFormat
     * @return String long
     * @exception Exception
     */
    public String convertDateToLong(String datevalue, String dateFormat) throws Exception {
    	if(STRING_NULL.equals(datevalue)){
    		return STRING_ZERO;
    	}
        if(datevalue==null || datevalue.equals("")){	//No I18N
            return null;
        }
        else if(ServiceDeskUtil.getInstance().isMSPLicense()){
        	try{
        		return Long.valueOf(datevalue).toString();
        	}catch(NumberFormatException nf){
        		logger.log(Level.FINE, "Input Value {0} is not a long", datevalue);	//No I18N
        	}
        }
        
        DateFormat formatter;
        if(dateFormat != null && !dateFormat.equals(STRING_EMPTY)){
        	logger.log(Level.INFO," DateFormat, : {0}",dateFormat);//No I18N
    		formatter = new SimpleDateFormat(dateFormat);
    	}
    	else{
    		formatter = new SimpleDateFormat(API_DATE_FORMAT);
    	}
       
        Date date = formatter.parse(datevalue);
        logger.log(Level.INFO," Parsed Date is : , : {0}",date);//No I18N
        return String.valueOf(date.getTime());
        
    }
	   
	   /**
     * This method is used to generate long datevalue from the XLS date value format
     * @param datevalue
     * @return
     */
    public String parseXLSDateValue(String datevalue){
    	String setTime = String.valueOf(System.currentTimeMillis());
    	if(datevalue != null && !datevalue.equals("") && !datevalue.equals(STRING_NULL)){
    		DateFormat formatter = new SimpleDateFormat(API_DATE_FORMAT);
    		try{
    			Date date = formatter.parse(datevalue);
    			if(!STRING_ZERO.equals(String.valueOf(date.getTime()))){
    				setTime = String.valueOf(date.getTime());
    			}
    		}
    		catch(Exception e){
    			logger.log(Level.FINE, " Ignoring if unable to parse datevalue"); //No I18N
    		}
    	}
    	
    	return setTime;
    }
}
