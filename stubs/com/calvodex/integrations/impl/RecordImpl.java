/*
 * Stand-in for the integrations framework's record as a map of field name to value, which no registry serves.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Record;

import java.util.LinkedHashMap;

public class RecordImpl extends LinkedHashMap<String, Object> implements Record {

    @Override
    public Object get(String fieldName) {
        return super.get(fieldName);
    }
}
