/*
 * Stand-in for the maker's web-client view framework (com.adventnet.client.util.LookUpUtil): the
 * custom view manager of a view whose data comes from named data sources; there is one database
 * here, so it is the custom views' own manager.
 */
package com.adventnet.client.util;

import com.adventnet.customview.CustomViewManager;

public class LookUpUtil {

    public static CustomViewManager getCVManagerForMDS() {
        return new CustomViewManager();
    }
}
