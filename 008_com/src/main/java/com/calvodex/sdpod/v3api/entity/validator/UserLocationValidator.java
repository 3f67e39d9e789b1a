/*
 * Skips placeholder filling for user-location entities unless the new bean sets tracking_enabled
 * to true; a missing or false flag leaves the superclass step unrun.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class UserLocationValidator extends DefaultEntityValidator {

  public UserLocationValidator(Entity entity) {
    super(entity);
  }

  @Override
  public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
    final Boolean tracking_enabled = (Boolean) newBean.get("tracking_enabled");
    // The null check comes first so unboxing the Boolean cannot throw.
    if (tracking_enabled != null && tracking_enabled) {
      super.fillPlaceHolders(oldBean, newBean, apiRequest);
    }
  }
}
