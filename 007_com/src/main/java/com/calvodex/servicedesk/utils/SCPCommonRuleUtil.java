/*
 * Provides one lazily created instance, built on the first getInstance call and returned from then
 * on.
 */
package com.calvodex.servicedesk.utils;

public class SCPCommonRuleUtil extends CommonRuleUtil {
    private static SCPCommonRuleUtil instance = null;

    public static SCPCommonRuleUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new SCPCommonRuleUtil();
        }
        return instance;
    }
}
