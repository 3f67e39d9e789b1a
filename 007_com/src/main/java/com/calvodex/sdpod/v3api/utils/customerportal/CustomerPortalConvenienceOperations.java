package com.calvodex.sdpod.v3api.utils.customerportal;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations supported by the customer portal APIs. A convenience operation is resolved only when its url string (e.g. associate_portals) matches and
 * {@link CustomerPortalConvenienceOperations#isSupportedEntityOperation(EntityOperation)} accepts the request's {@link EntityOperation}.
 */
public enum CustomerPortalConvenienceOperations {
  /**
   * Each constant fixes the EntityOperation it accepts. The four state-changing operations need
   * UPDATE, and PORTAL_CONFIGURATIONS needs GET.
   */
  MARK_AS_DEFAULT("mark_as_default") {
    @Override
    public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
      return entityOperation == EntityOperation.UPDATE;
    }},
  
  ENABLE_PORTAL("enable_portal") {
      @Override
      public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
        return entityOperation == EntityOperation.UPDATE;
      } },
      
  DISABLE_PORTAL("disable_portal") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
          return entityOperation == EntityOperation.UPDATE;
        } },
        
   ASSOCIATE_PORTALS("associate_portals") {
          @Override
          public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.UPDATE;
          } },
          
    PORTAL_CONFIGURATIONS("portal_configurations") {
            @Override
            public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
              return entityOperation == EntityOperation.GET;
            } }
  ;
  
  /**
   * urlString is also the lookup key. If two constants shared a string, only the later one in
   * declaration order would stay in the map.
   */
  private String urlString = null;
  
  CustomerPortalConvenienceOperations(String urlString) {
    this.urlString = urlString;
  }
  
  public String getURLString() {
    return this.urlString;
  }
  
  /**
   * Method for validating the convenience operation URL with the request {@link EntityOperation}. This method will be called only if corresponding URL string matches.
   */
  public abstract boolean isSupportedEntityOperation(EntityOperation entityOperation);
  
  /**
   * Filled once during class initialization and wrapped read-only, so it never changes afterwards.
   */
  private static final Map<String,CustomerPortalConvenienceOperations> CUSTOMERPORTAL_OPERATIONS;
  static {
    Map<String,CustomerPortalConvenienceOperations> urlStrToOperationMap = new HashMap<String,CustomerPortalConvenienceOperations>();
    for(CustomerPortalConvenienceOperations op: values()) {
      urlStrToOperationMap.put(op.urlString,op);
    }
    CUSTOMERPORTAL_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
  }
  
  /**
   * Method for getting the convenience operation based on the convenience operation url string and the {@link EntityOperation}. 
   * @param convenienceOperationURLString url string specific to that convenience operation
   * @return can be null in case of wrong convenience url string or entityoperation combination
   */
  public static CustomerPortalConvenienceOperations getOperation(String convenienceOperationURLString,EntityOperation entityOperation) {
    // An unknown url string, or a known one paired with an unaccepted operation, both give null.
    CustomerPortalConvenienceOperations customerPortalConvenienceOp = CUSTOMERPORTAL_OPERATIONS.get(convenienceOperationURLString);
    if(customerPortalConvenienceOp != null && customerPortalConvenienceOp.isSupportedEntityOperation(entityOperation)) {
      return customerPortalConvenienceOp;
    }
    return null;
  }

}
