package com.calvodex.servicedesk.survey.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.CommonRuleUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The survey's criteria as the editions' survey utilities build on them: the criteria and their values
 * are SurveyUtil's, the display values of a rule's criterion CommonRuleUtil's.
 */
public class CommonSurveyUtil {

    protected SDResourceBundle bnd;

    public CommonSurveyUtil() throws Exception {
        bnd = new SDResourceBundle(Locale.getDefault());
    }

    /** Each criterion with its values. */
    public JSONArray getAllCriteriaValues() throws Exception {
        return SurveyUtil.getInstance().getAllCriteriaValues();
    }

    /** The values of one criterion. */
    public JSONArray getCriteriaValues(int id, int surveyGroupID) throws Exception {
        return SurveyUtil.getInstance().getCriteriaValues(id, surveyGroupID);
    }

    /** The criterion's values as {id, name}; empty for a criterion whose values name no records. */
    public JSONArray getValueJSON(String criteria, ArrayList arrVal) throws Exception {
        JSONObject json = new JSONObject();
        CommonRuleUtil.getInstance().getCriteriaDisplayValues(criteria, arrVal, json);
        return json.has("values") ? json.getJSONArray("values") : new JSONArray();
    }
}
