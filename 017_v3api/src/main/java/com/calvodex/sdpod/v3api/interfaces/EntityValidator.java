/*
 * Contract that checks and prepares a new entity bean, given the old bean for comparison.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public interface EntityValidator {
    void validateAndPreProcess(EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception;
}
