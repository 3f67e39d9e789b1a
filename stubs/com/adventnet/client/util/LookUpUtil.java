/*
 * Stand-in for the maker's web-client view framework: the custom view manager of a view whose configuration names its
 * data sources (DATASOURCE_LIST). The stand-in runs on one database, so that manager runs the query on it.
 */
package com.adventnet.client.util;

import com.adventnet.customview.CustomViewManager;

public class LookUpUtil {

    public static CustomViewManager getCVManagerForMDS() {
        return new CustomViewManager();
    }
}
