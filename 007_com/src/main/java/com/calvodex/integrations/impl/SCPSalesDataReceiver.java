/*
 * Receives sales order lines from an integration and saves each one as a product associated with a
 * customer in the configured portal. initialize reads the portal id, creates fresh forms, and
 * builds a map from sales custom field labels to columns; setFields then fills the forms and
 * fields, and send stores them. send skips records created before the last sync, resolves the
 * product id by name and the customer id through an account mapping properties file, and saves
 * only when a customer id is found. It returns a Record rebuilt from the collected values, or null
 * when the record was skipped.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.setup.form.AssociateCustProductForm;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.Record;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPSalesDataReceiver implements DataReceiver{
    
    private static Logger logger = Logger.getLogger(SCPSalesDataReceiver.class.getName());
    /**
     * Base directory under which getCustomerId looks for the per-product account mapping file.
     */
    private static String pluginDir = IntegrationHandler.getPluginDir();
    
    private IntegrationContext context = null;
    private String prodName=null;
    private String orgName =null;
    private String orgId =null;
    /**
     * Creation time parsed from Created Time; send compares it with the last sync time.
     */
    private Long createdTime=null;
   
    /**
     * Custom field values keyed by the column name that udfMap gives for each label; send hands
     * them to the form.
     */
    private HashMap attributeProps;
    private HashMap udfMap;
    /**
     * acf collects the association values and scf holds only the product type name. Both are
     * recreated on each initialize, so setFields must come after it.
     */
    private AssociateCustProductForm acf=null;
    private SetUpCommonForm scf=null;
    private String helpdeskId =null;
    
    public SCPSalesDataReceiver(IntegrationContext context)
    {
        this.attributeProps=new HashMap();
        this.udfMap=new HashMap();
        this.context=context;
    }
    
    public Record record = null;
    private String operation = null;

    public void setFields(String fieldName, String fieldvalue)
    throws Exception
    {
        // Matches the incoming display label. Labels not listed here are custom fields whose
        // column comes from udfMap, and they are kept only when both name and value are non-null.
        if(fieldName.equals("Account Name"))
            this.orgName = fieldvalue;
        else if(fieldName.equals("Account Id"))
            this.orgId = fieldvalue;
        else if(fieldName.equals("Created Time")){
            // The T between date and time is replaced by a space to match the pattern, so a value
            // written as date, T, time is parsed as date, space, time.
            createdTime = DateTime.dateInLong(fieldvalue.replace('T', ' '),"yyyy-MM-dd hh:mm:ss");
        }else if(fieldName.equals("Product Name"))
            this.prodName = fieldvalue;
        else if(fieldName.equals("Product Type"))
            scf.setName(fieldvalue);
        else if(fieldName.equals("No Of Units"))
            acf.setNoOfUnits(fieldvalue);
        else if(fieldName.equals("Unit Price"))
            acf.setUnitPrice(fieldvalue);
        else if(fieldName.equals("Discount"))
            acf.setDiscount(fieldvalue);
        else if(fieldName.equals("Tax Rate"))
            acf.setTaxRate(fieldvalue);
        else if(fieldName.equals("Net Price"))
            acf.setNetPrice(fieldvalue);
        else if(fieldName.equals("Comments"))
            acf.setComments(fieldvalue);
        else if(fieldName != null && fieldvalue != null)
        {
            this.attributeProps.put(udfMap.get(fieldName), fieldvalue);
        }
    }

    public void setRecord(Record record)
    throws Exception
    {
        this.record = record;
    }

    public void initialize(String operation)
    throws Exception
    {
        this.operation = operation;
        this.acf=new AssociateCustProductForm();
        this.scf=new SetUpCommonForm();
        HashMap params = (HashMap)this.context.getIntegratedProduct().getParams().get("default");
        helpdeskId = params.get("portal").toString();
        Vector udfVector =null;
        try {
            MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
            // The sales field definitions are read with the portal set on the thread; a failure
            // here is only printed.
            udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"));
        }catch(Exception ex) {
            ex.printStackTrace();
        }finally{
            MDHThreadLocal.removeHelpdesk();
        }
        if(udfVector.size()>0){
            // Elements 1 and 3 are parallel vectors of aliases and column names, so the alias at
            // position i maps to the column at position i; for example, the second alias maps to
            // the second column.
            Vector aliasVec = (Vector)udfVector.get(1);
            Vector columnVector = (Vector)udfVector.get(3);
            for (int i = 0; i < aliasVec.size(); i++) {				
                this.udfMap.put(aliasVec.elementAt(i),columnVector.elementAt(i));							
            }    
        }
    }

    public Record send()
    throws Exception
    {
        Long accId=null;
        Long prodId=null;
        Criteria criteria=null;
        // Records created before the last sync of this product and module return null, so they are
        // not saved again.
        if(createdTime<IntegrationUtil.getInstance().getLastSyncTime(this.context.getIntegratedProduct(),this.context.getModule())) {
            return null;
        }
        // The product id is looked up by name in ComponentDefinition only when a name was given;
        // with no name or no match, prodId stays null.
        if(this.prodName!=null && !this.prodName.equals("")){  
            Column nameColumn=new Column("ComponentDefinition","COMPONENTNAME");
            Criteria nameCriteria=new Criteria(nameColumn,this.prodName,0);
            criteria=nameCriteria;
            try{
                MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
                prodId=(Long)DBUtilities.getInstance().getResultObject("ComponentDefinition",criteria,"COMPONENTID");
            }catch(Exception ex) {
                ex.printStackTrace();
            }finally{
                MDHThreadLocal.removeHelpdesk();
            }
        }
        // String concatenation turns a null prodId into the text null.
        acf.setProdId(prodId+"");
        acf.setUdfMap(this.attributeProps);
        if(accId==null){
            try{
                MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
                // The source account id is mapped to a customer id. A missing mapping or a
                // non-numeric value throws, and that exception is printed and leaves accId null.
                accId = Long.valueOf(getCustomerId(this.orgId));
            }catch(Exception ex) {
                ex.printStackTrace();
            }finally{
                MDHThreadLocal.removeHelpdesk();
            }
        }
        if(accId!=null){
            acf.setCustId(accId+"");
            try{
                MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
                // The association is saved only when there is a customer id. A save failure is
                // logged, and the method still returns the record.
                SCPProductUtil.getInstance().saveCustomerProductDetails(acf);
            }catch(Exception ex) {
                logger.log(Level.INFO,"Error when adding sales.  ",ex);
                ex.printStackTrace();
            }finally{
                MDHThreadLocal.removeHelpdesk();
            }
        }else{
            logger.log(Level.INFO,"Account is not found");
        }
        return convertProdFormToRecord();
    }
    
    /**
     * Built from the values as collected, not from what was saved, and without the account id or
     * the comments.
     */
    private Record convertProdFormToRecord() throws Exception{
        RecordImpl rec = new RecordImpl();    
        rec.put("Account Name",orgName);
        rec.put("Product Name",this.prodName);
        rec.put("Product Type",this.scf.getName());
        rec.put("No Of Units",acf.getNoOfUnits());
        rec.put("Unit Price",acf.getUnitPrice());
        rec.put("Discount",acf.getDiscount());
        rec.put("Tax Rate",acf.getTaxRate());
        rec.put("Net Price",acf.getNetPrice());
        return rec;
   }
   private Properties accountProps = null;
    
    /**
     * Loads the mapping file once per receiver and caches it in accountProps. When the file is
     * absent the cache stays empty and every lookup throws.
     */
    private String getCustomerId(String accountId) throws Exception{
        if(accountProps==null){
            FileInputStream fis = null;
    	String filepath = pluginDir + File.separator + this.context.getIntegratedProductName() + File.separator + "Account" + File.separator + "conf" + File.separator;
        // The file sits at pluginDir, then the product name, then Account/conf, and is named
        // uniquemapping_ plus the product name plus _MSP.properties.
        File uniquemappingfile = new File(filepath+"uniquemapping_"+ this.context.getIntegratedProductName() +"_MSP"+".properties");
	accountProps = new Properties();
	if (uniquemappingfile.exists()) 
	{
            try 
            {
                fis = new FileInputStream(uniquemappingfile);
                accountProps.load(fis);
            }
            finally
            {
                // The stream is closed even if loading fails.
                if (fis != null)
                    fis.close();
             }
        }
    }
    String customerId=null;
    // Keys are source account ids and values are the matching customer ids.
    if(accountProps.containsKey(accountId)){
        customerId = accountProps.get(accountId).toString();
    }
    if(customerId == null)
    {
        throw new Exception("Check if Account sync is done!, Account id is not present for MSP-AccountID"+accountId);
    }
        return customerId;
    }
        
        
}
