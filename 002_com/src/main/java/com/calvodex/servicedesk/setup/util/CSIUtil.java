package com.calvodex.servicedesk.setup.util;

/**
 * The request categorization's util (categories, subcategories and items), which no file of the tree held: the MSP
 * edition's MSPCSIUtil extends it and narrows its cache key to the accounts in scope. The files call only its cache
 * key, the key under which the categorization is kept for everyone.
 */
public class CSIUtil {

    protected String getCacheKey() throws Exception {
        return "CSI";
    }
}
