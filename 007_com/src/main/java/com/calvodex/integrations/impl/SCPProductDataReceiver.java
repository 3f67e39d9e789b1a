/*
 * Receives product records from an integration one at a time and writes each into the helpdesk
 * product list, either adding a new product or updating the one with the same name. initialize
 * must run first: it creates the empty product bean and loads the map from custom field labels to
 * their keys, and setFields then fills both. send looks up the product by name, invokes the
 * internal add or update API with the collected values, and converts the bean back into a Record.
 * Each database or API step sets the helpdesk id on the thread and clears it in a finally block.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPProductDataReceiver implements DataReceiver {
    
    private static final String PRODUCT = "product";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String COMMENT = "comment";
    private static final String PRODUCT_TYPE = "product_type";
    private static final String PART_NO = "part_no";
    private static final String COST = "cost";
    private static final String WARENTY_PERIOD_MONTHS = "warranty_period_months";
    private static final String WARENTY_PERIOD_YEARS = "warranty_period_years";
    private static final String UDF_FIELDS = "udf_fields";
    
    private static Logger logger = Logger.getLogger(SCPProductDataReceiver.class.getName());

    private IntegrationContext context = null;
    ProductBean productBean = null;
    /**
     * Product id found by name in send, or read from the add response; it becomes PRODUCTID in the
     * returned record.
     */
    private Long prodId =null;
    /**
     * Custom field values keyed by the key that udfMap gives for each label; send attaches them as
     * udf_fields.
     */
    private HashMap attributeProps=null; 
    private HashMap udfMap=null;
    /**
     * Portal id read from the default params in initialize; every thread-local helpdesk switch
     * parses it again.
     */
    String helpdeskId=null;
    public SCPProductDataReceiver(IntegrationContext context)
    {
        this.context=context;
        this.attributeProps=new HashMap();
    }
    
    public Record record = null;
    private String operation = null;

    /**
     * Routes one incoming field into the bean by its display label. Any label not matched here is
     * treated as a custom field, looked up in udfMap, and stored only when both name and value are
     * non-null.
     */
    public void setFields(String fieldName, String fieldvalue)
    throws Exception
    {
        if(fieldName.equals("Product Name"))
            productBean.put(NAME,fieldvalue);
        else if(fieldName.equals("Product Type")){
            // The product type is created first if it does not exist yet, so the bean refers to a
            // type that is present before the product is sent.
            ProductTypeBean productTypeBean = (ProductTypeBean)EntityBeanObject.getNewBeanObject(Entity.getByName(PRODUCT_TYPE));
            productTypeBean.put(NAME,fieldvalue);
            handleProductType(productTypeBean);
            productBean.put(PRODUCT_TYPE,productTypeBean);
        }
        else if(fieldName.equals("Price")) {
            // A missing price is stored as the text 0.
            productBean.put(COST,((fieldvalue!=null)?fieldvalue:"0"));
        }else if(fieldName.equals("Comments")){       
            productBean.put(COMMENT,fieldvalue);
        }else if(fieldName.equals("Part No")){        
            productBean.put(PART_NO,fieldvalue);
        }else if(fieldName.equals("PRODUCTID")){
            productBean.put(ID,fieldvalue);
        }else if(fieldName.equals("Warranty Years")){
            productBean.put(WARENTY_PERIOD_YEARS,fieldvalue);
        }else if(fieldName.equals("Warranty Months")){
            productBean.put(WARENTY_PERIOD_MONTHS,fieldvalue);
        }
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
        // setFields writes into this bean, so initialize has to run before any field is set.
        this.productBean = (ProductBean)EntityBeanObject.getNewBeanObject(Entity.getByName(PRODUCT));

        HashMap params = (HashMap)this.context.getIntegratedProduct().getParams().get("default");
        helpdeskId = params.get("portal").toString();
        // The custom field map is loaded with the portal set on the thread, and the portal is
        // cleared right after.
        MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
        udfMap = SCPProductUtil.getInstance().getUDFMap("Product");
        MDHThreadLocal.removeHelpdesk();
    }

    public Record send()
    throws Exception
    {
        try {
            MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
            // The product name decides the operation: no matching id means add, and a matching id
            // means update of that product. Names therefore act as the matching key.
            prodId=AssetUtil.getInstance().getComponentId(this.productBean.getString(NAME));
            this.operation = prodId==null?"add":"update";
            this.productBean.put(UDF_FIELDS,this.attributeProps);
            if("add".equals(this.operation)){
                InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName(PRODUCT),this.productBean).buildAndInvoke();
                // On add, the new id is read from product.id in the response, so the returned
                // record carries it.
                this.prodId= internalAPICallResult.getResultJSON().getJSONObject(PRODUCT).getLong(ID);               
            }else{
                InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName(PRODUCT),this.prodId,this.productBean).buildAndInvoke();
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            throw ex;
        }finally{
            // Clears the thread's helpdesk even when the API call fails, so it does not stay set
            // for later work on the same thread.
            MDHThreadLocal.removeHelpdesk();
        }
        return convertProdBeanToRecord();
    }
    
    /* adds the product type if it does not exist yet */
    private void handleProductType(ProductTypeBean productTypeBean) throws Exception{
        // ComponentType is looked up by name, and the type is added through the internal API only
        // when no id comes back. Repeated imports of the same type therefore add it just once.
        try{
            MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
            Column column=new Column("ComponentType","COMPONENTTYPENAME");
            Criteria productTypeCriteria=new Criteria(column,productTypeBean.get(NAME),0,false);
            Long pTypeId=(Long)DBUtilities.getInstance().getResultObject("ComponentType",productTypeCriteria,"COMPONENTTYPEID");
            if(pTypeId==null){
                InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName(PRODUCT_TYPE),productTypeBean).buildAndInvoke();
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while reading the file content {0}",ex);
            throw ex;
        } finally{
            MDHThreadLocal.removeHelpdesk();
        }
    }
    
    /**
     * Builds the reply record after send, so PRODUCTID holds the id from the lookup or from the
     * add call. Warranty and custom field values are not copied into it.
     */
    private Record convertProdBeanToRecord() throws Exception{
        RecordImpl rec = new RecordImpl();
        rec.put("PRODUCTID",prodId.toString());
        rec.put("Product Name",productBean.getString(NAME));
        rec.put("Product Type",((ProductTypeBean)productBean.get(PRODUCT_TYPE)).getName());
        rec.put("Price",productBean.getString(COST));
        rec.put("Comments",productBean.get(COMMENT).toString());
        rec.put("Part No",productBean.get(PART_NO).toString());
        return rec;
   }   
}
