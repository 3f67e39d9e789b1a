package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.utils.CommonRuleUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The MSP edition's rule criteria. The edition comes with the MSP licence, which this program does not
 * have, so there is no instance to hand out, and its members refuse.
 */
public class MSPCommonRuleUtil extends CommonRuleUtil {

    public static MSPCommonRuleUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The values of the table's records of those ids, by their id and name columns. */
    public JSONArray getCriteriaValues(String tableName, Criteria criteria, String idColumn, String nameColumn, ArrayList values) throws Exception {
        throw new IllegalStateException("The MSP edition is not licensed");
    }
}
