/*
 * Narrows the allowed values of the user-reference fields resolved_by, approver, action_by and
 * action_taken_by by rewriting the right-hand side of the incoming criteria into a filter on
 * SDUser.TYPEID with the AccountManager user type id, then hands the result to the parent handler;
 * every other field goes to the parent unchanged.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class SCPRequestMLAHandler extends RequestMLAHandler{
 /**
  * Created eagerly when the class loads; getInstance always returns this same object.
  */
 private static SCPRequestMLAHandler scprequestMLAHandler=new SCPRequestMLAHandler();
 private Logger logger = Logger.getLogger(SCPRequestMLAHandler.class.getName());
 
 public static SCPRequestMLAHandler getInstance(){
     return scprequestMLAHandler;
 }
 
 @Override
 public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
             Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
             APIRequest apiRequest) throws Exception {
         if("resolved_by".equals(referringField.getName()) || "approver".equals(referringField.getName()) || "action_by".equals(referringField.getName()) || "action_taken_by".equals(referringField.getName())){
             // The base criteria is treated as a left part joined to a right part; the left part
             // is kept as it is and only the right part is rebuilt.
             Criteria leftCrit = baseCrit.getLeftCriteria();
             Criteria rightCrit = baseCrit.getRightCriteria();
             Criteria leftOfRightCrit = rightCrit.getLeftCriteria();
             Criteria rightOfRightCrit = rightCrit.getRightCriteria();
             // When the right part is itself compound, only its left operand is replaced by the
             // TYPEID criterion and its right operand is kept, so any extra condition it held
             // still applies.
             if(leftOfRightCrit!=null&&rightOfRightCrit!=null){
                 leftOfRightCrit=new Criteria(Column.getColumn("SDUser","TYPEID"),MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager"),1);
                 String operator=rightCrit.getOperator();
                 // The operator is compared with " AND ", spaces included; any other operator
                 // string rejoins the two operands with OR.
                 if(" AND ".equals(operator)){
                 rightCrit=leftOfRightCrit.and(rightOfRightCrit);
                 }else{
                 rightCrit=leftOfRightCrit.or(rightOfRightCrit);
                 }
             }else{
                 // With no compound right part, the TYPEID criterion replaces the whole right
                 // side.
                 rightCrit=new Criteria(Column.getColumn("SDUser","TYPEID"),MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager"),1);
             }
             // The rebuilt criteria always ANDs the original left part with the new right part,
             // whatever operator joined them before.
             baseCrit=leftCrit.and(rightCrit);
         }
         return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
         
     }
}
