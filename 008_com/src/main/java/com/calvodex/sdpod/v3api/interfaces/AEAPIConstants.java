/*
 * String keys for the common fields of API entities, such as id, name, deleted and sort_index.
 */
package com.calvodex.sdpod.v3api.interfaces;

public interface AEAPIConstants {
    public String ID = "id";
    public String NAME = "name";
    public String DESCRIPTION = "description";
    public String DELETED = "deleted";
    public String INACTIVE = "inactive";
    public String ORDER = "order";
    public String SORT_INDEX = "sort_index";
    public String FIELD = "field";
}
