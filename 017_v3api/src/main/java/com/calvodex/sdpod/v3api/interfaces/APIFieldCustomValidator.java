package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Lets a product supply its own check for a field. Returning true skips the regular validation for
 * that value.
 */
public interface APIFieldCustomValidator {

    /**
     * return true if validation is satisfied through this CUSTOM handler.<br>
     * or else it will go for regular validation<br>
     *
     * @param field
     * @param value
     * @return
     */
    public boolean validate(Field field, Object value);

}
