/*
 * Finds the id of an entity category from its internal name, trying the cache first and falling
 * back to the EntityCategory table.
 */
package com.calvodex.servicedesk.utils;

import java.util.Arrays;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The categories of modules (EntityCategory), e.g. asset or consumable, by their internal names. */
public class CustomModuleCategoryUtil {

    public static Long getEntityCategoryID(String internalName) throws Exception {
        Long id = (Long) CacheUtil.getFromCache("ENTITY_CATEGORY_ID", internalName);
        // A cache miss reads the table; a name with no row yields null, which is then cached and
        // returned.
        if (id == null) {
            id = (Long) DBUtilities.getInstance().getResultObject("EntityCategory", new Criteria(Column.getColumn("EntityCategory", "INTERNAL_NAME"), internalName, 0), "ID");
            // The cached entry is registered against the EntityCategory table.
            CacheUtil.addToCache("ENTITY_CATEGORY_ID", internalName, id, Arrays.asList("EntityCategory"));
        }
        return id;
    }
}
