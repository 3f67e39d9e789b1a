/*
 * Imports sales records from a CSV file. Each row may create or reuse a product, its product type
 * and a customer account, and then records a sale that links them. importCSVData reads the header
 * line, then loops over the data rows. For each row it fills a product bean, a product type bean
 * and an AssociateCustProductForm from the column positions chosen in the confirm form, then
 * validates sales UDFs, resolves the product and the account, and saves the sale. Rows that fail
 * are written to two error files, and a table of counters is returned at end of input.
 * handleProductType and parseValue are helpers for that loop.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.product.util.CSVPdtUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.setup.form.AssociateCustProductForm;
import com.adventnet.servicedesk.setup.form.ConfirmProductImportForm;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no per-import state, so concurrent imports through the shared instance do not share
 * counters; every counter is a local variable of importCSVData.
 */
public class CSVProductUtil
{

    private static Logger logger = Logger.getLogger(CSVProductUtil.class.getName());
    private static CSVProductUtil csvProductUtil = null;
    /**
     * Creates the single instance lazily. The method is synchronized so that two threads calling
     * it first at the same time get the same object.
     */
    public static synchronized CSVProductUtil getInstance() throws Exception
    {
        if(csvProductUtil == null)
        {
            csvProductUtil = new CSVProductUtil();
        }
        return csvProductUtil;
    }

    /**
     * Returns a Hashtable of string counters keyed TOTAL, ADDED, FAILED, UPDATED, PADDED,
     * PUPDATED, PFAILED, SADDED, SFAILED, NAME_UNAVAILABLE and UNKNOWN_ERROR. They are built only
     * when the reader signals EOFException. The stream is decoded with fileEnc. An exception
     * escaping the loop propagates after the finally block closes everything, and no summary is
     * returned in that case.
     */
    public Hashtable importCSVData(InputStream stream,ConfirmProductImportForm cif,String fileEnc) throws Exception
    {
        Hashtable addition_details = new Hashtable();
        int totalEntries=0;
        // addSuccess/addFailure count account creations and their failures, together with
        // unreadable rows and product-name conflicts. The p-prefixed counters track product
        // additions, and the sales counters track saved or rejected sales. updateSuccess and
        // pupdateSuccess are never incremented here.
        int addSuccess=0,updateSuccess=0,addFailure=0;
        int salesAddSuccess=0,salesFailure=0;
        int paddSuccess =0,pupdateSuccess=0,paddFailure=0,nameUnavailable=0,unknownError=0;
        // The reader must be closed on every exit path; the header failure branch, the EOF branch
        // and the finally block all call close.
        CSVReader reader = new CSVReader(new InputStreamReader(stream,fileEnc));

        // Each i-variable is a zero-based CSV column index taken from the confirm form. A column
        // is used for a field only when the loop index j equals that variable.
        int icn=0,iproduct=0;
        int iproductType=0;
        int isaleDate=0,iwarrantyYears=0,iwarrantyMonths=0,iunitNum=0;
        int iunitPrice=0,idiscount=0,itaxRate=0,inetPrice=0;
        // The default pattern is replaced straight away by the form's date format and acts only as
        // an initial value.
        String dateForm="MM/dd/yy";
        Map salesUDfIndexMapping = null;
        
        // Integer.parseInt throws NumberFormatException if the form holds a non-numeric index.
        // That happens before any file is opened, so the exception reaches the caller directly.
        icn=Integer.parseInt(cif.getCustName());
        iproduct=Integer.parseInt(cif.getProduct());
        iproductType=Integer.parseInt(cif.getProductType());
        isaleDate=Integer.parseInt(cif.getSaleDate());
        iwarrantyYears=Integer.parseInt(cif.getWarrantyYears());
        iwarrantyMonths=Integer.parseInt(cif.getWarrantyMonths());
        iunitNum=Integer.parseInt(cif.getUnitNum());
        iunitPrice=Integer.parseInt(cif.getUnitPrice());
        idiscount=Integer.parseInt(cif.getDiscount());
        itaxRate=Integer.parseInt(cif.getTaxRate());
        inetPrice=Integer.parseInt(cif.getNetPrice());
        dateForm = cif.getDateForm();
        // Maps each UDF column name to its CSV index as a string. For UDF_DATE columns, an extra
        // key with the _FORMAT suffix holds the date pattern; see handlesalesUDF.
        salesUDfIndexMapping = cif.getUdfMap();

        Vector data = null;
        Vector headers=new Vector();
        FileOutputStream fos =null;
        FileOutputStream fos1 =null;
        OutputStreamWriter osr =null;
        OutputStreamWriter osr1 =null;
        // The first line is taken as the header row. Its size later caps how many fields of each
        // data row are read.
        try
        {
            // to store the header fields for mapping
            headers.addAll(reader.getAllFieldsInLine());
        }
        catch(Exception ettn)
        {
            // A header read failure is fatal: the reader is closed and the exception is rethrown
            // before any error file is created.
            ettn.printStackTrace();
            reader.close();
            throw ettn;
        }
        try
        {
            // To store a file containing failure data (error message + entry data)
            String errorFileName = "failedSalesListWithErrors.csv";
            String errorCSVFileName = "failedSalesList.csv";
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            // Builds ./Attachments/<userId>/csv/ relative to the working directory.
            // FileOutputStream throws FileNotFoundException if that directory does not exist,
            // which aborts the import.
            String filePath=new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append(userId.toString()).append(File.separator).append("csv").append(File.separator).toString();
            File errorFile=new File(filePath,errorFileName);
            File errorCSVFile=new File(filePath,errorCSVFileName);
            // Opening with FileOutputStream truncates any error files left by an earlier import of
            // the same user. The writers use the platform default charset, not fileEnc.
            fos = new FileOutputStream(errorFile);
            osr = new OutputStreamWriter(fos);
            fos1 = new FileOutputStream(errorCSVFile);
            osr1 = new OutputStreamWriter(fos1);

            // Exits only through the EOF return or an exception thrown outside the inner try
            // blocks. Such an exception can come from a writer, a DB lookup or the product type
            // rename.
            while(true)
            {
                try
                {

                    // The row number logged here is the count of rows finished so far, so the
                    // first data row logs 0.
                    data=reader.getAllFieldsInLine();
                    logger.log(Level.INFO,"totalEntries: {0}",totalEntries);
                }
                catch(EOFException eof)
                {
                    // Done reading.  Return the summary of the import
                    reader.close();
                    // Reaching end of input is the normal way out; the counters are turned into
                    // strings because the table holds String values.
                    addition_details.put("TOTAL",""+totalEntries);
                    addition_details.put("ADDED",""+addSuccess);
                    addition_details.put("FAILED",""+addFailure);
                    addition_details.put("UPDATED",""+updateSuccess);
                    addition_details.put("PADDED",""+paddSuccess);
                    addition_details.put("PUPDATED",""+pupdateSuccess);
                    addition_details.put("PFAILED",""+paddFailure);
                    addition_details.put("SADDED",""+salesAddSuccess);
                    addition_details.put("SFAILED",""+salesFailure);
                    addition_details.put("NAME_UNAVAILABLE",""+nameUnavailable);
                    addition_details.put("UNKNOWN_ERROR",""+unknownError);
                    logger.log(Level.INFO,"addition_details :: {0} ",new Object[]{addition_details});
                    return addition_details;
                }
                catch(Exception ettn)
                {
                    // Risky.  Continue gracefully.
                    logger.log(Level.INFO,"Inside general exception.  Continuing...",ettn);
                    // A row that cannot be read is counted three times, as an unknown error, an
                    // add failure and a processed entry, and is skipped without touching the error
                    // files.
                    unknownError++;
                    addFailure++;
                    totalEntries++;
                    continue;
                }

                // Loop through the data headers and pickup the same data
                EntityBeanObject productBean      = EntityBeanObject.getNewBeanObject(Entity.getByName("product"));
                EntityBeanObject productTypeBean  = EntityBeanObject.getNewBeanObject(Entity.getByName("product_type"));
                productBean.put("description", "Created through Sales CSV import");
                productTypeBean.put("description", "Created through Sales CSV import");

                String prodName=null;
                String prodTypeName=null;
                String orgName=null;

                AssociateCustProductForm acf=new AssociateCustProductForm();
                acf.setComments("None");

                // Reads only as many fields as both the row and the header have. For example, with
                // 10 headers and a 12-field row, fields 10 and 11 are ignored. A mapped index at
                // or past this size never matches, and its field stays unset.
                int size = data.size()>headers.size() ? headers.size() : data.size();
                for(int j=0;j<size;j++)
                {
                    String strData=(String)data.get(j);
                    String head=(String)headers.get(j);
                    Object[] logData={strData};
                    // The checks are independent ifs, not else-ifs, so one column mapped to
                    // several targets fills all of them.
                    if (j==icn)
                    {
                        // An empty account name is replaced by a placeholder and counted in
                        // NAME_UNAVAILABLE, so an account is still looked up or created for the
                        // row.
                        if (strData == null || strData.equals(""))
                        {
                            logger.log(Level.INFO,"Account name is empty.  So adding a dummy entry");
                            nameUnavailable++;
                            strData="Not Provided";
                        }
                        orgName = strData;
                    }
                    if (j==iproduct)
                    {
                        if (strData == null || strData.equals(""))
                        {
                            logger.info("Product name is empty.  So adding a dummy entry");
                            nameUnavailable++;
                            strData="Not Provided";
                        }
                        productBean.put("name", strData);
                    }
                    // An empty type leaves display_name unset. The product then goes down the
                    // name-only lookup branch below, which can only reuse an existing product.
                    if (j==iproductType)
                    {
                        logger.log(Level.INFO,"assigning Product Type as : {0}",logData);
                        if (strData != null && !strData.equals(""))
                        {
                            productTypeBean.put("display_name", strData); 
                            productBean.put("product_type",productTypeBean);                           
                        }
                        else
                        {
                            logger.info("ProductType name is empty.  So adding a dummy entry");
                            nameUnavailable++;
                        }
                    }
                    if (j==isaleDate)
                    {
                        // parseValue turns the sale date from the form's pattern into yyyy-MM-dd.
                        // An unparseable date yields parseValue's fixed fallback string, not null.
                        acf.setSoldDate(parseValue(strData,"date",dateForm));                        
                    }
                    if (j==iwarrantyYears)
                    {
                        acf.setWarrantyYears(strData);
                        // Warranty and unit price go both to the sale form and to the product
                        // bean. The bean values are only used if the product is newly created.
                        productBean.put("warranty_period_years", strData);
                    }
                    if (j==iwarrantyMonths)
                    {
                        acf.setWarrantyMonths(strData);
                        productBean.put("warranty_period_months", strData);
                    }
                    if (j==iunitNum)
                    {
                        acf.setNoOfUnits(strData);
                    }
                    if (j==iunitPrice)
                    {
                        productBean.put("cost", strData);
                        acf.setUnitPrice(strData);
                    }
                    if (j==idiscount)
                    {
                        acf.setDiscount(strData);
                    }
                    if (j==itaxRate)
                    {
                        acf.setTaxRate(strData);
                    }
                    if (j==inetPrice)
                    {
                        acf.setNetPrice(strData);
                    }
                    
                }
                // A UDF validation failure rejects the row before any product, account or sale is
                // written. Because of the continue, this row is not added to TOTAL.
                if(!handlesalesUDF(acf, salesUDfIndexMapping, data))
                {
                     salesFailure++;
                     osr.write("RECORD : "+CSVPdtUtil.getInstance().getStringData(data)+"\r\nError  : UDF Validation Failed\r\n\r\n");
                     osr1.write(CSVPdtUtil.getInstance().getStringData(data)+"\r\n");
                     continue; 
                }
                // Debug dumps at FINE level. The type bean is dumped before its name key is filled
                // from display_name.
                printProductValues(productBean);
                printProductTypeValues(productTypeBean);
                printSalesValues(acf);


                // prodName always has a value here when the product column was within the row,
                // because empty names were replaced by the placeholder.
                prodName=productBean.getString("name");
                prodTypeName=productTypeBean.optString("display_name"); 
                // With a type given, a product is reused only if both its name and its type match.
                // Without a type, the else branch reuses a product found by name alone.
                if(prodTypeName!=null && prodTypeName!="")
                {
                    Long prodId=null;
                    Criteria crite=null;
                    //Get details of the particular component_id with the name prodName
                    if (prodName!=null && !prodName.equals(""))
                    {
                        Column c2 = new Column("ComponentDefinition", "COMPONENTNAME");
                        // The third Criteria argument is a comparison constant defined by the
                        // query library.
                        Criteria ct1 = new Criteria(c2, prodName, 0);
                        Criteria ct2 = new Criteria(new Column("ComponentType", "COMPONENTTYPENAME"), prodTypeName, 0);
                        crite = ct1.and(ct2);
                        prodId=(Long)DBUtilities.getInstance().getResultObject("ComponentDefinition",crite, "COMPONENTID");
                        if(prodId != null)
                        {
                            acf.setProdId(prodId+"");
                        }
                        else
                        {
                            // No match on name plus type: retry on name only. A hit there means
                            // the product exists under another type, which is reported as a
                            // conflict rather than creating a duplicate name.
                            crite=ct1;
                            prodId=(Long)DBUtilities.getInstance().getResultObject("ComponentDefinition",crite, "COMPONENTID");
                            if(prodId != null)
                            {
                                osr.write("RECORD : "+CSVPdtUtil.getInstance().getStringData(data)+"\r\nError  :"+"The Product already exists under a different producttype"+"\r\n\r\n");
                                osr1.write(CSVPdtUtil.getInstance().getStringData(data)+"\r\n");
                                addFailure++;
                            }
                            else
                            {
                                try
                                {
                                    // Creates the product type if it is new. Any exception here,
                                    // including the permission check, lands in the catch below and
                                    // counts as a product add failure.
                                    handleProductType(productTypeBean);
                                    // After type creation, the type is referred to by its name key
                                    // instead of display_name before it is attached to the product
                                    // payload.
                                    productTypeBean.put("name", prodTypeName);
                                    productTypeBean.remove("display_name");
                                    productBean.put("product_type",productTypeBean);
                                    logger.log(Level.INFO,"PRODUCT IS NEW.  So ADDING the details");
                                    logger.log(Level.INFO,"Adding Product Details...");
                                    

                                    APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("product", Entity.getByName("product").getPath(), productBean, userId, false, false, false, false, null, false,true);
                                    // Success is judged from response_status.status of the ADD
                                    // result. Any other status is written to the error files with
                                    // the message built by getMessageObjectForAPIFailure.
                                    JSONObject responseStatus = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
                                    boolean success= "success".equals(responseStatus.getString("status"));
                                    if (!success)
                                    {
                                        JSONObject errMsg = CSVPdtUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                                        osr.write("RECORD : "+CSVPdtUtil.getInstance().getStringData(data)+"\r\nError  :"+errMsg.toString()+"\r\n\r\n");
                                        osr1.write(CSVPdtUtil.getInstance().getStringData(data)+"\r\n");
                                        paddFailure++;
                                    }
                                    else
                                    {
                                        paddSuccess++;
                                        // The new product's id comes from the product object in
                                        // the same ADD result and becomes the sale's product.
                                        Long productId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("product").getLong("id");
                                        acf.setProdId(productId.toString());
                                    }
                                }
                                catch(Exception ettn)
                                  {
                                  logger.log(Level.INFO,"Error when adding.  Continuing",ettn);
                                  osr.write("RECORD : "+CSVPdtUtil.getInstance().getStringData(data)+"\r\nError  :"+ettn.toString()+"\r\n\r\n");
                                  osr1.write(CSVPdtUtil.getInstance().getStringData(data)+"\r\n");
                                  ettn.printStackTrace();
                                  paddFailure++;
                                  }
                            }
                        }
                    }
                }
                else
                {
                    // With no product type, only an existing product with this name can be used. A
                    // missing one is rejected with the empty-type message.
                    Column c2 = new Column("ComponentDefinition", "COMPONENTNAME");
                    Criteria ct1 = new Criteria(c2, prodName, 0);
                    Long prodId=(Long)DBUtilities.getInstance().getResultObject("ComponentDefinition",ct1, "COMPONENTID");
                    if(prodId != null)
                    {
                        acf.setProdId(prodId+"");
                        logger.log(Level.INFO,"did not go into the product section");
                    }
                    else
                    {
                        osr.write("RECORD : "+CSVPdtUtil.getInstance().getStringData(data)+"\r\nError  :"+"ProductType name  is empty"+"\r\n\r\n");
                        osr1.write(CSVPdtUtil.getInstance().getStringData(data)+"\r\n");
                        paddFailure++;
                    }
                }
                ResourcesUtil.getInstance().constructDataObject();
                Long accId=null;
                // The row goes on to the account and sale steps even when product resolution
                // failed above, in which case the form carries no product id.
                if (orgName != null && !orgName.equals(""))
                {
                    // An existing account is looked up first. getOrCreateAccount is tried only
                    // when that lookup returns null or the name is missing.
                    accId=AccountUtil.getInstance().getMSPAccountId(orgName);
                    logger.log(Level.INFO,"accId:"+accId);
                }
                if(accId==null)
                {
                    try
                    {
                        accId=AccountUtil.getInstance().getOrCreateAccount(orgName);
                        // ADDED counts each successful getOrCreateAccount call.
                        addSuccess++;
                    }
                    catch(Exception ettn)
                    {
                        logger.log(Level.INFO,"Error when adding.  Continuing");
                        osr.write("RECORD : "+CSVPdtUtil.getInstance().getStringData(data)+"\r\nError  :"+ettn.toString()+"\r\n\r\n");
                        osr1.write(CSVPdtUtil.getInstance().getStringData(data)+"\r\n");
                        ettn.printStackTrace();
                        addFailure++;
                    }
                }
                // A sale is saved only when an account id was obtained. Otherwise the row is just
                // logged, and no error file line is written for it.
                if(accId!=null)
                {
                    acf.setCustId(accId.toString());
                    try
                    {
                        SCPProductUtil.getInstance().saveCustomerProductDetails(acf);
                        salesAddSuccess++;
                    }
                    catch(Exception ettn)
                    {
                        logger.log(Level.INFO,"Error when adding sales.  ",ettn);
                        osr.write("RECORD : "+CSVPdtUtil.getInstance().getStringData(data)+"\r\nError  :"+ettn.toString()+"\r\n\r\n");
                        osr1.write(CSVPdtUtil.getInstance().getStringData(data)+"\r\n");
                        ettn.printStackTrace();
                        salesFailure++;
                    }
                }
                else
                {
                    logger.info("There is no such account");
                }
                // Counts every row that reached the end of the loop body, whatever the outcome of
                // its product, account or sale steps.
                totalEntries++;
            }

        }

        finally
        {
            // Closes the writers before their underlying streams, which flushes the buffered error
            // text to the files. This runs on the EOF return as well as on exceptions.
            if(osr != null)
            {
                osr.close();
            }
            if(osr1 != null)
            {
                osr1.close();
            }
            if(fos != null)
            {
                fos.close();
            }
            if(fos1 != null)
            {
                fos1.close();
            }
            reader.close();
        }
    }

     /**
      * Returns true when no UDF mapping is present or every mapped value passes validateUDFField.
      * It stops at the first failure and returns false. The form's UDF map is still set in that
      * case, but the caller rejects the row.
      */
     private Boolean handlesalesUDF(AssociateCustProductForm acf, Map salesUDfIndexMapping, Vector data) throws Exception
    {
        Boolean validationSuccess = true;
        // Calling isEmpty means the mapping from the form must not be null.
        if(!salesUDfIndexMapping.isEmpty())
        {
            HashMap salesUDFValueMapping = new HashMap();
            Iterator udfItr = salesUDfIndexMapping.keySet().iterator();
            // Loads the field definitions of the sales UDF table once per row. Each value is
            // checked against them.
            Vector udfVec = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"));
            while(udfItr.hasNext())
            {
             String colName = (String) udfItr.next();
             // Keys ending in _FORMAT hold date patterns, not columns, so they are skipped here
             // and read only when their date column is handled.
             if (colName.contains("_FORMAT"))
             {
                continue;
             }
             String indexStr = (String)salesUDfIndexMapping.get(colName);
             // An index of -1 marks a UDF that the user left unmapped.
             int dataIndex = Integer.valueOf(indexStr);
             if (dataIndex == -1)
            {
                continue;
            }
            // The index is not checked against the row length, so a short row makes Vector.get
            // throw. The exception then propagates out of importCSVData.
            String value = (String)data.get(dataIndex);
            if(!CSVPdtUtil.getInstance().validateUDFField(colName,value,udfVec))
            {
                validationSuccess=false;
                break;
            }
            // Date UDFs are stored as the value returned by DateTime.dateInLong, turned into a
            // string. The pattern comes from the colName_FORMAT key, for example UDF_DATE1_FORMAT
            // for UDF_DATE1.
            if(colName.startsWith("UDF_DATE"))
            {
                String format = (String)salesUDfIndexMapping.get(colName+"_FORMAT");
                value = String.valueOf(DateTime.dateInLong(value,format));
            }
            salesUDFValueMapping.put(colName,value);
            }
         acf.setUdfMap(salesUDFValueMapping);
         return validationSuccess;
        }
        return validationSuccess;
    }

    /**
     * Creates the product type named by display_name if it is not already stored, and throws on an
     * empty name, missing permission or API failure. It only reads the bean; the caller switches
     * the bean to the name key afterwards.
     */
    public void handleProductType(EntityBeanObject productTypeBean) throws Exception
    {
        String prodTypeName=productTypeBean.optString("display_name");
        if(prodTypeName!=null && prodTypeName!="")
        {
            // The second argument of getComponentTypeId is passed as false, and a null result
            // means no stored type has this name.
            Long prodTypeId = AssetUtil.getInstance().getComponentTypeId(prodTypeName,false);
            if(prodTypeId==null)
            {
                //Construct the productTypeBean and add it
                logger.info("PRODUCTTYPE IS NEW.  So trying to add the details");


                // Users are checked for the AddNewProductType role only when the dynamic product
                // type addition flag is on. When the flag is off, anyone may create the type.
                if(ServiceDeskUtil.IS_DYNAMIC_PRODUCTTYPE_ADDITION_ENABLED && !ServiceDeskUtil.getInstance().isUserContainsRole("AddNewProductType"))
                {
                    throw new Exception("USER  DOESN'T HAVE SUFFICIENT PREVILEGESTO CREATE A NEW PRODUCTTYPE");
                }
                // The type is added through the internal add API of the consumable_module entity,
                // using the same bean.
                InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("consumable_module"), productTypeBean).buildAndInvoke();
                if(!internalAPICallResult.isAPICallSuccessfull())
                {
                    JSONObject errMsg = CSVPdtUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
                    throw new  Exception(errMsg.toString());
                }
            }
            else
            {
                logger.info("PRODUCTTYPE IS ALREADY AVAILABLE IN DB.  ");
            }
            // After a new type is created, the id logged here is still the null lookup result,
            // because the new id is not read back.
            logger.log(Level.INFO,"Setting the productType id as : {0}",new Object[]{prodTypeId});
        }
        else
        {
            throw new Exception("ProductType Name is empty");
        }
    }

    /**
     * Normalises a CSV value by type. int and float values are parsed and turned back into
     * strings, and return null if they cannot be parsed. A date is converted from dateFormat to
     * yyyy-MM-dd through DateTime.dateInLong. An unknown type returns null.
     */
    String parseValue(String value,String type,String dateFormat)
    {
        logger.info("Going to parse...");
        String retValue=null;
        if (type.equals("int"))
        {
            logger.info("An integer");
            try{
                retValue=""+Integer.parseInt(value);
                logger.info("Parse sucessful");
            }
            catch(Exception etn)
            {
                logger.info("Unparseable Integer");
                return null;
            }
        }
        else if (type.equals("float"))
        {
            try{
                logger.info("A float");
                retValue=""+Float.parseFloat(value);
                logger.info("Parse sucessful");
            }
            catch(Exception etn)
            {
                logger.info("Unparseable Float");
                return null;
            }
        }
        else if (type.equals("date"))
        {
            String soldDate=null;
            try{
                logger.info("A date");
                // The date goes through its long form and is formatted as yyyy-MM-dd. For example,
                // 03/15/21 read with MM/dd/yy should come out as 2021-03-15.
                retValue=DateTime.longdateToString(DateTime.dateInLong(value, dateFormat),"yyyy-MM-dd");
                logger.log(Level.INFO,"retValue date : {0}",new Object[]{retValue});
                logger.info("Parse sucessful");
            } catch (Exception etn) {
                // A bad date returns this fixed string instead of null, and the caller stores it
                // as the sold date unchanged.
                soldDate = "00 000 0000, 00:00:00";
                logger.info("Unparseable Date");
                return soldDate;
            }
        }
        return retValue;
    }

    /**
     * The product, product type and sale dumps log at FINE, so they appear only when this logger
     * is set to FINE or lower.
     */
    void printProductValues(EntityBeanObject productBean)
    {
        logger.fine("-----------------------------------------------------");
        logger.fine("getProduct Name : "+productBean.getString("name"));
        logger.fine("-----------------------------------------------------");
    }
    void printProductTypeValues(EntityBeanObject productTypeBean)
    {
        logger.fine("-----------------------------------------------------");
        logger.fine("getFullName : "+productTypeBean.optString("name"));
        logger.fine("-----------------------------------------------------");
    }
    /**
     * Lists every sale field, including the UDF map set by handlesalesUDF, for checking one row's
     * parsed values.
     */
    void printSalesValues(AssociateCustProductForm acf)
    {
        logger.fine("-----------------------------------------------------");
        logger.fine("getDate of Sale : "+acf.getSoldDate());
        logger.fine("getWarranty Years : "+acf.getWarrantyYears());
        logger.fine("getWarranty Months : "+acf.getWarrantyMonths());
        logger.fine("getNo of units : "+acf.getNoOfUnits());
        logger.fine("getUnit Price : "+acf.getUnitPrice());
        logger.fine("getTax Rate : "+acf.getTaxRate());
        logger.fine("getDiscount : "+acf.getDiscount());
        logger.fine("getNet Price : "+acf.getNetPrice());
        logger.fine("udf : "+acf.getUdfMap());
        logger.fine("-----------------------------------------------------");
    }
}
