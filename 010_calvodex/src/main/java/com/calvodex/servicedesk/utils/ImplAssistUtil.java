/*
 * Builds, stores and tracks a guided implementation plan for the current service desk portal.
 * Questionnaire and per-module procedure JSON files under the product root's
 * ProductTour/Implementation folder are read. Questions are filtered by portal and their ${key}
 * placeholders translated from per-locale properties files. The user's answers are turned into
 * HTML slides, each tagged with whether its setting already looks configured according to database
 * tables, global config or integration flags, and saved as ImplementationPlan_slides rows. One
 * shared instance keeps a map of ongoing plan ids per helpdesk, which status changes and
 * completion clear for the current portal.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton helper; every piece of state lives in instance fields of the one object handed out by
 * getInstance, so the plan map and translation map are shared by all callers.
 */
public class ImplAssistUtil {

    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static ImplAssistUtil instance = null;
    /**
     * Maps a helpdesk id (Long) to its ongoing plan id (Long) or to null. A stored null means the
     * lookup already ran and found no ongoing plan; checkIfImplTourisConfigured tests containsKey
     * rather than a non-null value, so such a null is returned without querying again.
     */
    private final Map activeImplPlans = new HashMap();
    private static final Logger LOGGER = Logger.getLogger(ImplAssistUtil.class.getName());
    /**
     * Maps a locale string such as "en_US" to a HashMap of translation key to text; getResourceMap
     * returns the entry for a locale when one is present instead of reading the properties file.
     */
    private final Map translationKeys = new HashMap();

    /**
     * Private so the only way to obtain an instance is getInstance.
     */
    private ImplAssistUtil() {

    }

    /**
     * Returns the shared instance, creating it on the first call; every later call returns that
     * same object.
     */
    public static ImplAssistUtil getInstance() {
        if (instance == null) {
            instance = new ImplAssistUtil();
        }
        return instance;
    }

    /**
     * Turns one option object from a module procedure file into a slide JSON, or returns null when
     * the option lists portals and neither the current portal nor "all" is among them. The five
     * getString reads below sit outside the try block, so a missing feature, prerequisite, Header,
     * ESM URL or Non-ESM URL key throws JSONException to the caller. buildImplPlan uses this for
     * "default" questions and getSlidesForMultiAnswerQuestion for "dependent" ones.
     */
    public JSONObject getSlideFromOption(JSONObject option) {
        // Template slide: name, title and html are filled in below, while title_align, alignment,
        // type, SDAdmin and roles keep these fixed values.
        JSONObject slide_frame = new JSONObject("{ \"name\":\"\", \"title\":\"\", \"title_align\":\"center\", \"html\":\"\", \"alignment\":\"top\", \"type\":\"html\", \"SDAdmin\" : true, \"roles\" : [\"SDAdmin\"] }");

        String feature = option.getString("feature");
        String prerequisites = option.getString("prerequisite");
        String header = option.getString("Header");
        String URL = option.getString("ESM URL");
        String nonESMURL = option.getString("Non-ESM URL");
        try {
            // Short name of the portal bound to the current thread's helpdesk; it is what the
            // option's portals list is matched against.
            String currentportal = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
            if (option.has("portals")) {
                JSONArray portals = option.getJSONArray("portals");
                // Example: portals ["hr"] with current portal "it" returns null and no slide is
                // built; portals ["all"] or ["it","hr"] keeps the option. An option without a
                // portals key is never filtered.
                if (!portals.toList().contains(currentportal) && !portals.toList().contains("all")) {
                    return null; // Current portal is not in the list of supported portals.
                }
            }

            // Bundle for the current user, so the "Procedure" and "Prerequisites" headings come
            // out in that user's language.
            SDResourceBundle bnd = new SDResourceBundle(MDHThreadLocal.getUserId());
            // An empty prerequisite string yields only a procedure block; otherwise a
            // prerequisites block is placed before the procedure block. procedure is read with
            // getString here, so a missing key throws inside the try and the slide comes back with
            // only the fields set so far.
            String procedure = "".equals(prerequisites) ? "<div class=\" tl pl10 pr10\" data-id=\"container\"><div data-id=\"procedure\"><h4>" + bnd.getString("sdp.common.procedure") + ":</h4>" + option.getString("procedure") + "</div></div>" : "<div class=\" tl pl10 pr10\" data-id=\"container\"><div data-id=\"pre-req\"><h4> " + bnd.getString("sdp.common.prerequisites") + ":</h4>" + prerequisites + "</div><div data-id=\"procedure\"><h4>" + bnd.getString("sdp.common.procedure") + ":</h4>" + option.getString("procedure") + "</div></div>";
            // time_required must be a number or numeric string; anything else throws and is
            // handled by the catch below.
            Long time = option.getLong("time_required");
            slide_frame.put("name", feature);
            slide_frame.put("title", header);
            slide_frame.put("html", procedure);
            slide_frame.put("ESM URL", URL);
            slide_frame.put("Non-ESM URL", nonESMURL);
            // The generic URL key gets the ESM URL when the installation is an MDH setup and the
            // Non-ESM URL otherwise; both originals are also kept under their own keys.
            if (MDHSettings.getInstance().isMDHSetup()) {
                slide_frame.put("URL", URL);
            } else {
                slide_frame.put("URL", nonESMURL);
            }
            slide_frame.put("time", time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slide_frame;
    }

    /*
    This function parses a valid String contains ${aaa.aaa.aaa} patterns 
    And translates them into appropriate language based on user locale.
     */
    public String translateString(String str) throws Exception {
        // The user's locale is resolved once per call and used for every placeholder found in the
        // string.
        Locale locale = ResourcesUtil.getInstance().getLocale(MDHThreadLocal.getUserId());

        // Non-greedy match, so "${a.b} and ${c.d}" yields two separate keys instead of one match
        // running from the first "${" to the last "}".
        Pattern pattern = Pattern.compile("\\$\\{.*?\\}");
        Matcher matcher = pattern.matcher(str);
        String translatedString = str;
        // Matching runs over the original str while replacements go into translatedString, so a
        // translated value that itself contains ${...} is not expanded again. StringUtils.replace
        // swaps every occurrence at once, so a key that appears twice is fully replaced on its
        // first match and the second match changes nothing.
        while (matcher.find()) {
            String key = matcher.group(0); //The key with braces                   //Ex: ${aaa.aaa.aaa}
            // substring(2, length - 1) drops the leading "${" and trailing "}"; for
            // "${sdp.setup.title}" the lookup key is "sdp.setup.title". An unknown key comes back
            // unchanged, so the placeholder is replaced by the bare key without its braces.
            translatedString = StringUtils.replace(translatedString, key, getTranslatedKey(locale, key.substring(2, key.length() - 1)));
        }

        return translatedString;
    }

    /*
    This function returns the translated string if the given key exists in the locale.
    if the key doesn't exist then the input key will be returned.
     */
    public String getTranslatedKey(Locale locale, String str) {
        // Starts empty so that a failed load leaves no key matched and the input key is returned
        // as is. locale.toString() runs inside the try, so a null locale is printed and also falls
        // through to returning the key.
        HashMap resources = new HashMap();
        try {
            resources = getResourceMap(locale.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Values are cast to String; every value placed in these maps comes from a Properties
        // file, where values are strings.
        if (resources.containsKey(str)) {
            return (String) resources.get(str);
        }

        return str;
    }

    /*
    This function returns the map for the given locale as a hash map.
     */
    private HashMap getResourceMap(String locale) throws Exception {
        // A map already held for this locale string is returned directly and the properties file
        // is not read.
        if (translationKeys != null && translationKeys.containsKey(locale)) {
            return (HashMap) translationKeys.get(locale);
        }
        Properties xmlProp = null;
        FileInputStream input = null;
        // All translation files live in the custom/ProductTour/Implementation/resources folder
        // under the product root directory.
        String resourcesPath = SDDataManager.getInstance().getRootDir() + File.separator + "custom" + File.separator + "ProductTour" + File.separator + "Implementation" + File.separator + "resources";
        String filePath = "";

        // The file name is built from the locale string: "fr_FR" looks for
        // implementation_assistant_fr_FR.properties and, when that file is absent, the en_US file
        // is read instead.
        boolean ifFileExist = CommonUtil.getInstance().isFileExist("implementation_assistant_" + locale + ".properties", resourcesPath);
        if (ifFileExist) {
            filePath = resourcesPath + File.separator + "implementation_assistant_" + locale + ".properties";
        } else {
            filePath = resourcesPath + File.separator + "implementation_assistant_en_US.properties";
        }


        // If opening or loading fails the error is printed and execution continues; when the
        // stream constructor itself fails xmlProp stays null, so the loop below throws
        // NullPointerException, which getTranslatedKey catches before returning the untranslated
        // key.
        try {
            input = new FileInputStream(filePath);
            xmlProp = new Properties();
            xmlProp.load(input);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not loading succeeded; an IOException
            // from close leaves this method through its throws clause.
            if (input != null) {
                input.close();
            }
        }

        // Copies every property name and value into a plain HashMap, the type getTranslatedKey
        // expects.
        HashMap locale_keys = new HashMap();
        for (String key : xmlProp.stringPropertyNames()) {
            String value = xmlProp.getProperty(key);
            locale_keys.put(key, value);
        }

        return locale_keys;
    }

    /**
     * Reports whether at least one credential exists for the first protocol whose PROTOCOLNAME
     * contains type as a substring. The bridge class is loaded and instantiated by reflection on
     * every call. If no protocol matches, protocolId stays 0 and the credential query still runs
     * with that value. If getTableDataObject fails it returns null, so containsTable throws
     * NullPointerException to the caller; checkIfSettingConfigured catches it and reports false.
     */
    public Boolean checkIfCredentialLibraryisConfigured(String type) throws Exception {
        Boolean isConfigured = false;
        AeSdpBridgeInterface sdpBridge
                = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
                        .newInstance();
        DataObject protocolDO = sdpBridge.getCredProtocolsDO();
        // Protocol rows are scanned in the order the DataObject returns them and the loop stops at
        // the first match, so when several protocol names contain type, only the earliest one is
        // checked.
        Iterator itr = protocolDO.getRows("Protocols");
        int protocolId = 0;
        while (itr.hasNext()) {
            Row protRow = (Row) itr.next();
            String protocol = (String) protRow.get("PROTOCOLNAME");
            // Substring test, so "SNMP V3" matches any protocol name that contains that text
            // anywhere, not only an identical name.
            if (protocol.indexOf(type) != -1) {
                protocolId = ((Long) protRow.get("PROTOCOLID")).intValue();
                break;
            }
        }

        Criteria crit = new Criteria(new Column("Credentials", "PROTOCOLID"), protocolId, 0);

        DataObject credentialsDO = this.getTableDataObject("Credentials", new JSONArray(Arrays.asList("CREDENTIALID", "NAME", "PROTOCOLID")), crit, new Range(0, 2), new SortColumn(Column.getColumn("Credentials", "CREDENTIALID"), true));
        // Both the table's presence and a non-empty result are required; a single returned
        // credential row is enough.
        if (credentialsDO.containsTable("Credentials") && !credentialsDO.isEmpty()) {
            isConfigured = true;
        }
        return isConfigured;
    }

    /**
     * Finds the user's answer to one question: results maps a module name to an array of answered
     * questions, and the first entry whose question_id, turned into a string, equals sequence_id
     * is returned. Example: sequence_id "3" matches {"question_id":3,...}. When the module or
     * question is absent an empty JSONObject comes back, never null, which is why buildImplPlan
     * tests for "answers" before using it. question_id is read with getInt, so a non-integer value
     * throws JSONException.
     */
    public JSONObject getResponseFromResults(JSONObject results, String module, String sequence_id) {
        JSONObject response = new JSONObject();
        if (results.has(module)) {
            JSONArray module_answers = results.getJSONArray(module);
            for (int i = 0; i < module_answers.length(); i++) {
                JSONObject question = module_answers.getJSONObject(i);
                if (question.has("question_id")
                        && sequence_id.equals(String.valueOf(question.getInt("question_id")))) {
                    response = question;
                    break;
                }
            }
        }
        return response;
    }

    /**
     * Builds slides for the chosen answers of one question. Each answer is a key in options_set
     * naming an option; each option's dependencies are appended before slides are built. Options
     * limited to other portals, or with an empty procedure, are skipped silently. If any answer or
     * appended dependency is not a key of options_set, the whole call returns null and slides
     * built earlier in the loop are dropped. A missing feature, prerequisite, Header, URL or
     * time_required key throws JSONException out of the method, because those reads sit outside
     * the try.
     */
    public JSONArray getSlideUsingAnswers(JSONObject options_set, JSONArray answers, String responseType) {
        // If answers array is empty, return null as no slides need to be generated
        if (answers.isEmpty()) {
            return null;
        }

        JSONArray slides = new JSONArray();
        // Deep copy through toString, so appending dependencies never changes the caller's answers
        // array.
        JSONArray modified_answers = new JSONArray(answers.toString());
        String currentportal = null;

        try {
            // If the portal lookup fails currentportal stays null; options that carry a portals
            // list then survive only when the list contains "all".
            currentportal = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //This snippet accounts for dependencies in the answers
        int ans_len = answers.length();
        // Only the original answers are scanned, and ans_len is fixed first, so dependencies of
        // dependencies are not followed. Example: answers ["a"] where a depends on ["b","c"] gives
        // ["a","b","c"] even if b has dependencies of its own. Two answers sharing a dependency
        // append it twice, which yields two identical slides.
        for (int k = 0; k < ans_len; k++) {
            // An answer missing from options_set adds no dependencies here, but it still reaches
            // the loop below, where it makes the method return null.
            if (options_set.has(answers.getString(k))) {
                JSONObject option = options_set.getJSONObject(answers.getString(k));
                if (option.has("dependencies")) {
                    JSONArray dependencies = option.getJSONArray("dependencies");
                    for (Object dep : dependencies) {
                        String dependency = (String) dep;
                        modified_answers.put(dependency);
                    }
                }
            }
        }
        // Now the modified answer array should have all the necessary answeres to be iterated for slides generation.
        int mod_len = modified_answers.length();
        for (int j = 0; j < mod_len; j++) {
            //Building the JSON for next slide
            //It should be of form { "name":"", "title":"", "title_align":"center", "html":"",  "alignment":"top", "type":"html", "SDAdmin" : true, "roles" : [ "SDAdmin" ] }
            JSONObject slide_frame = new JSONObject("{ \"name\":\"\", \"title\":\"\", \"title_align\":\"center\", \"html\":\"\", \"alignment\":\"top\", \"type\":\"html\", \"SDAdmin\" : true, \"roles\" : [\"SDAdmin\"] }");
            String procedure = "";
            String prerequisites = "";
            String feature = "";
            String header = "";
            Long time = 0L;
            String esmURL = "";
            String nonESMURL = "";
            String slide_code = "";

            if (options_set.has(modified_answers.getString(j))) {
                JSONObject opt_procedure = options_set.getJSONObject(modified_answers.getString(j));
                // If the procedure is not for the current portal, skip this slide generation
                JSONArray portals;
                // The assignment inside the condition runs only when the portals key exists,
                // because of short-circuit evaluation; options without portals are always
                // included.
                if (!opt_procedure.has("portals") || ((portals = opt_procedure.getJSONArray("portals")).toList().contains(currentportal) || portals.toList().contains("all"))) {
                    feature = opt_procedure.getString("feature");
                    prerequisites = opt_procedure.getString("prerequisite");
                    header = opt_procedure.getString("Header");
                    esmURL = opt_procedure.getString("ESM URL");
                    nonESMURL = opt_procedure.getString("Non-ESM URL");
                    // procedure and slide_code use optString, so a missing key yields "" instead
                    // of throwing; an empty procedure skips the slide at the next check.
                    procedure = opt_procedure.optString("procedure");
                    time = opt_procedure.getLong("time_required");
                    slide_code = opt_procedure.optString("slide_code");

                    if (!"".equals(procedure)) {
                        try {
                            SDResourceBundle bnd = new SDResourceBundle(MDHThreadLocal.getUserId());
                            // The markup differs from getSlideFromOption's: the inner divs carry
                            // no data-id attributes, and when prerequisites are present the
                            // container has no data-id and the procedure heading gets the mt25
                            // class.
                            String content = "".equals(prerequisites) ? "<div class=\" tl pl10 pr10\" data-id=\"container\" ><div><h4> " + bnd.getString("sdp.common.procedure") + ":</h4>" + procedure + "</div></div>" : "<div class=\" tl pl10 pr10\"><div><h4> " + bnd.getString("sdp.common.prerequisites") + ":</h4>" + prerequisites + "</div><div><h4 class=\"mt25\">" + bnd.getString("sdp.common.procedure") + ":</h4>" + procedure + "</div></div>";

                            // TODO : feature "" case handling
                            slide_frame.put("name", feature);
                            slide_frame.put("title", header);
                            slide_frame.put("html", content);
                            slide_frame.put("ESM URL", esmURL);
                            slide_frame.put("Non-ESM URL", nonESMURL);
                            slide_frame.put("time", time);
                            // slide_code is only attached when non-empty; buildImplPlan falls back
                            // to the question-level slide_code when the slide has none.
                            if(!"".equals(slide_code)){
                                slide_frame.put("slide_code",slide_code);
                            }
                            slides.put(slide_frame);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else {
                // Reached as soon as one answer names no option, even after other slides were
                // already collected in this call.
                return null; //If no feature/option to build slide is present, return null
            }
        }
        return slides;
    }

    /**
     * Runs a single-table select with the named columns and returns the DataObject, or null when
     * anything throws. crit may be null for no filter. sortcol is only applied together with range
     * through setRangeWithSort, so it is ignored whenever range is null. Each column entry is cast
     * to String, so a non-string entry ends in the null result. Callers here call containsTable on
     * the result directly, so a null turns into a NullPointerException in the caller.
     */
    public DataObject getTableDataObject(String tablename, JSONArray columns, Criteria crit, Range range, SortColumn sortcol) {
        DataObject dObj = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tablename));
            for (Object obj : columns) {
                String column = (String) obj;
                sql.addSelectColumn(Column.getColumn(tablename, column));
            }
            if (crit != null) {
                sql.setCriteria(crit);
            }
            if (range != null) {
                DataAccessUtil.getInstance().setRangeWithSort(sql, range, sortcol);
            }
            dObj = DataAccessUtil.getInstance().get(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Decides whether the setting behind a slide code already looks configured, using row counts,
     * audit history, global config values or integration flags. A code with no case, including the
     * "" that buildImplPlan passes when a slide has no code, leaves the result false, and so does
     * any exception, including the NullPointerException a null code causes in the switch. Each
     * query fetches only as many rows as its threshold needs.
     */
    public Boolean checkIfSettingConfigured(String ftr_code) {
        Boolean isConfigured = false;
        try {
            // Only the requestsla and changesla cases use this flag, to raise their row threshold
            // in an IT helpdesk.
            Boolean isinIT = MDHSettings.getInstance().isITHelpdesk();
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            // Created before the switch for every code, so a failure loading the bridge class
            // makes every code report false, even codes that never use the bridge.
            AeSdpBridgeInterface sdpBridge
                    = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
                            .newInstance();

            switch (ftr_code) {
                case "userinfo":
                    // userinfo counts as configured only when more than 2 AaaLogin rows come back,
                    // which means at least three logins.
                    DataObject usersObj = this.getTableDataObject("AaaLogin", new JSONArray(Arrays.asList("LOGIN_ID")), null, new Range(0, 5), new SortColumn(Column.getColumn("AaaLogin", "LOGIN_ID"), true));
                    if (usersObj.containsTable("AaaLogin") && usersObj.size("AaaLogin") > 2) {
                        isConfigured = true;
                    }
                    break;
                case "userorg":
                    DataObject orgObj = this.getTableDataObject("SDOrganization", new JSONArray(Arrays.asList("ORG_ID", "NAME", "DESCRIPTION", "CREATEDTIME")), null, new Range(0, 2), new SortColumn(Column.getColumn("SDOrganization", "CREATEDTIME"), true));
                    // userorg reads the first organization by CREATEDTIME; it counts as configured
                    // when either its name or its description differs from the stock values tested
                    // here, so editing just one of the two is enough.
                    if (orgObj.containsTable("SDOrganization")) {
                        Row orgRow = orgObj.getFirstRow("SDOrganization");
                        if (!"My Org Inc".equals(orgRow.getString("NAME")) || !"IP, data, hosting and voice solutions provider".equals(orgRow.getString("DESCRIPTION"))) {
                            isConfigured = true;
                        }
                    }
                    break;
                case "userins":
                    // userins needs more than one HelpDeskDetails row, meaning at least two help
                    // desks.
                    DataObject portalObj = this.getTableDataObject("HelpDeskDetails", new JSONArray(Arrays.asList("ID")), null, new Range(0, 2), new SortColumn(Column.getColumn("HelpDeskDetails", "ID"), false));
                    if (portalObj.containsTable("HelpDeskDetails") && portalObj.size("HelpDeskDetails") > 1) {
                        isConfigured = true;
                    }
                    break;
                case "userofc":
                    // userofc needs just one site definition.
                    DataObject siteObj = this.getTableDataObject("SiteDefinition", new JSONArray(Arrays.asList("SITEID")), null, new Range(0, 1), new SortColumn(Column.getColumn("SiteDefinition", "SITEID"), true));
                    if (siteObj.containsTable("SiteDefinition") && !siteObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "usertechs":
                    // usertechs asks for two technicians with logins and needs more than one back,
                    // so exactly two are required.
                    DataObject techObj = this.getLoginExistTech(2);
                    if (techObj.containsTable("AaaUser") && techObj.size("AaaUser") > 1) {
                        isConfigured = true;
                    }
                    break;
                case "usersgs":
                    // usersgs looks for an audit history entry recording a support group add
                    // operation.
                    Criteria sgsCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"), "support_group", 0);
                    sgsCrit = sgsCrit.and(new Criteria(new Column("AdminAuditHistory", "OPERATION"), "add", 0));
                    DataObject sgsObj = this.getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "OPERATION")), sgsCrit, new Range(0, 1), new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), true));
                    if (sgsObj.containsTable("AdminAuditHistory") && !sgsObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "userauthlocal":
                    // The four authentication codes delegate to the authentication utilities and
                    // report their flags directly.
                    isConfigured = AuthenticationUtil.isLocalAuthEnabled();
                    break;
                case "userauthAD":
                    isConfigured = AuthenticationUtil.isAdAuthEnabled();
                    break;
                case "userauthLDAP":
                    isConfigured = AuthenticationUtil.isLdapAuthEnabled();
                    break;
                case "userauthSAML":
                    isConfigured = SamlUtil.isSamlEnabled();
                    break;
                case "requestsla":
                    Criteria slacrit = new Criteria(new Column("SLADefinition", "ISSERVICESLA"), false, 0);
                    // In an IT helpdesk more than 4 non-service SLAs are needed, so with 4 the
                    // result is false and with 5 it is true; in any other helpdesk a single one is
                    // enough.
                    int limit = (isinIT) ? 4 : 0;
                    DataObject slaObj = this.getTableDataObject("SLADefinition", new JSONArray(Arrays.asList("SLAID", "ISSERVICESLA")), slacrit, new Range(0, 5), new SortColumn(Column.getColumn("SLADefinition", "SLAID"), true));
                    if (slaObj.containsTable("SLADefinition") && slaObj.size("SLADefinition") > limit) {
                        isConfigured = true;
                    }
                    break;
                case "requestservs":
                    // requestservs needs a single SLA flagged as a service SLA.
                    Criteria servcrit = new Criteria(new Column("SLADefinition", "ISSERVICESLA"), true, 0);
                    DataObject servsla = this.getTableDataObject("SLADefinition", new JSONArray(Arrays.asList("SLAID", "ISSERVICESLA")), servcrit, new Range(0, 1), new SortColumn(Column.getColumn("SLADefinition", "SLAID"), true));
                    if (servsla.containsTable("SLADefinition") && !servsla.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestinc":
                case "requestservtmplt":
                    // requestinc and requestservtmplt share this code and differ only in the
                    // catalog flag: false for requestinc and true for requestservtmplt. Both also
                    // filter CREATEDBY against the system user.
                    Boolean iscatalog = !("requestinc".equals(ftr_code));
                    Criteria tempcrit = new Criteria(new Column("RequestTemplate_List", "CREATEDBY"), sdUtil.getSystemUser(), 1);
                    tempcrit = tempcrit.and(new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), iscatalog, 0));
                    DataObject tempObj = this.getTableDataObject("RequestTemplate_List", new JSONArray(Arrays.asList("TEMPLATEID", "CREATEDBY", "IS_CATALOG_TEMPLATE")), tempcrit, new Range(0, 1), new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), true));
                    if (tempObj.containsTable("RequestTemplate_List") && !tempObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestprmatrix":
                    DataObject prObj = this.getTableDataObject("PriorityMatrix", new JSONArray(Arrays.asList("PMID")), null, new Range(0, 1), new SortColumn(Column.getColumn("PriorityMatrix", "PMID"), true));
                    if (prObj.containsTable("PriorityMatrix") && !prObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestauto":
                    // requestauto reports the technician auto-assign global config flag as a
                    // boolean.
                    isConfigured = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("TECHAUTOASSIGN", "ENABLE_TECH_AUTO_ASSIGN");
                    break;
                case "requestbr":
                    // requestbr looks for an audit entry of a request business rule in the
                    // incident_request module.
                    Criteria brCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"), "request_business_rule", 0);
                    brCrit = brCrit.and(new Criteria(new Column("AdminAuditHistory", "MODULE"), "incident_request", 0));
                    DataObject brObj = this.getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "MODULE")), brCrit, new Range(0, 1), new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), true));
                    if (brObj.containsTable("AdminAuditHistory") && !brObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestffr":
                    // requestffr combines three conditions: entity "ffr", operation "add", and
                    // MODULE compared to "incident_" with its own comparator code.
                    Criteria ffrCrit1 = new Criteria(new Column("AdminAuditHistory", "ENTITY"), "ffr", 0);
                    ffrCrit1 = ffrCrit1.and(new Criteria(new Column("AdminAuditHistory", "OPERATION"), "add", 0));
                    ffrCrit1 = ffrCrit1.and(new Criteria(new Column("AdminAuditHistory", "MODULE"), "incident_", 20));
                    DataObject ffrObj = this.getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "OPERATION", "MODULE")), ffrCrit1, new Range(0, 1), new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), true));
                    if (ffrObj.containsTable("AdminAuditHistory") && !ffrObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestbychat":
                    // requestbychat is only checked in a service desk build; elsewhere it stays
                    // false.
                    if (sdUtil.isServiceDeskBuild()) {
                        isConfigured = sdpBridge.checkIfINCLUDEEXCLUDESGConfigured();
                    }
                    break;
                case "requestbymail":
                    // requestbymail is configured when the incoming mail alias string is neither
                    // null nor empty.
                    String incoming = MailUtilities.getInstance().getIncomingMailAliases();
                    if (incoming != null && !incoming.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestbyweb":
                    // Boolean.valueOf is true only for "true", ignoring case, so a missing or
                    // other value makes requestbyweb false without querying dashboards.
                    Boolean isoldsetup = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG"));
                    if (!isoldsetup) {
                        isConfigured = false;
                        break;
                    }
                    Criteria dashCrit1 = new Criteria(new Column("CreatorDashboard", "ISSELECTED"), true, 0);
                    // Besides the selected flag, LASTUPDATEDBY is compared against the string "0".
                    dashCrit1 = dashCrit1.and(new Criteria(new Column("CreatorDashboard", "LASTUPDATEDBY"), "0", 1));
                    DataObject dashObj = this.getTableDataObject("CreatorDashboard", new JSONArray(Arrays.asList("ID", "LASTUPDATEDBY", "ISSELECTED")), dashCrit1, new Range(0, 2), new SortColumn(Column.getColumn("CreatorDashboard", "ID"), true));
                    if (dashObj.containsTable("CreatorDashboard") && !dashObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestmails":
                    // requestmails needs one queue email row.
                    DataObject grpObj = this.getTableDataObject("Queue_Email", new JSONArray(Arrays.asList("QUEUEEMAILID")), null, new Range(0, 1), new SortColumn(Column.getColumn("Queue_Email", "QUEUEEMAILID"), true));
                    if (grpObj.containsTable("Queue_Email") && !grpObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestmaintain":
                    // requestmaintain filters maintenance rows by CREATEDBY against the system
                    // user and needs one to come back.
                    Criteria maincrit = new Criteria(new Column("MaintenanceDetails", "CREATEDBY"), sdUtil.getSystemUser(), 1);
                    DataObject mainObj = this.getTableDataObject("MaintenanceDetails", new JSONArray(Arrays.asList("MAINTENANCEID", "CREATEDBY")), maincrit, new Range(0, 2), new SortColumn(Column.getColumn("MaintenanceDetails", "MAINTENANCEID"), true));
                    if (mainObj.containsTable("MaintenanceDetails") && !mainObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "prblmmgmt":
                    DataObject problemObj = this.getTableDataObject("Problem", new JSONArray(Arrays.asList("PROBLEMID")), null, new Range(0, 1), new SortColumn(Column.getColumn("Problem", "PROBLEMID"), true));
                    if (problemObj.containsTable("Problem") && !problemObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "changemgmt":
                    DataObject changeObj = this.getTableDataObject("ChangeDetails", new JSONArray(Arrays.asList("CHANGEID")), null, new Range(0, 1), new SortColumn(Column.getColumn("ChangeDetails", "CHANGEID"), true));
                    if (changeObj.containsTable("ChangeDetails") && !changeObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "changeflow":
                    // changeflow and releasemgmt both use getWorkflowTableDO and differ only in
                    // the module name passed.
                    DataObject flowObj = this.getWorkflowTableDO("change");
                    if (flowObj.containsTable("Workflow") && flowObj.size("Workflow") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "changetmplt":
                    // changetmplt filters change templates by CREATEDBY against the system user.
                    Criteria tmpltcrit = new Criteria(new Column("ChangeTemplate", "CREATEDBY"), sdUtil.getSystemUser(), 1);
                    DataObject tmpltObj = this.getTableDataObject("ChangeTemplate", new JSONArray(Arrays.asList("TEMPLATEID", "CREATEDBY")), tmpltcrit, new Range(0, 1), new SortColumn(Column.getColumn("ChangeTemplate", "TEMPLATEID"), true));
                    if (tmpltObj.containsTable("ChangeTemplate") && tmpltObj.size("ChangeTemplate") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "changetype":
                    // changetype needs more than 4 change types, meaning at least five.
                    DataObject typeObj = this.getTableDataObject("ChangeTypeDefinition", new JSONArray(Arrays.asList("CHANGETYPEID")), null, new Range(0, 5), new SortColumn(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), true));
                    if (typeObj.containsTable("ChangeTypeDefinition") && typeObj.size("ChangeTypeDefinition") > 4) {
                        isConfigured = true;
                    }
                    break;
                case "changesla":
                    // Same threshold rule as requestsla: more than 4 change SLAs in an IT
                    // helpdesk, at least one elsewhere.
                    int slalimit = (isinIT) ? 4 : 0;
                    DataObject cslaObj = this.getTableDataObject("ChangeSLADef", new JSONArray(Arrays.asList("SLAID")), null, new Range(0, 5), new SortColumn(Column.getColumn("ChangeSLADef", "SLAID"), true));
                    if (cslaObj.containsTable("ChangeSLADef") && cslaObj.size("ChangeSLADef") > slalimit) {
                        isConfigured = true;
                    }
                    break;
                case "changeudf":
                    // changeudf looks for any column alias defined for the Change_Fields table.
                    Criteria udfcrit = new Criteria(new Column("ColumnAliases", "TABLENAME"), "Change_Fields", 0);
                    DataObject udfObj = this.getTableDataObject("ColumnAliases", new JSONArray(Arrays.asList("COLUMNALIASESID", "TABLENAME")), udfcrit, new Range(0, 1), new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
                    if (udfObj.containsTable("ColumnAliases") && udfObj.size("ColumnAliases") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "changestatus":
                    // changestatus looks for an audit entry adding a status to a change stage.
                    Criteria statusCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"), "change_stage", 0);
                    statusCrit = statusCrit.and(new Criteria(new Column("AdminAuditHistory", "OPERATION"), "change_status_add", 0));
                    DataObject statusObj = this.getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "OPERATION")), statusCrit, new Range(0, 1), new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), true));
                    if (statusObj.containsTable("AdminAuditHistory") && !statusObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc1":
                    // The assetdisc codes alternate between two checks: discovered resources of a
                    // device type, or credential libraries for a protocol.
                    isConfigured = this.checkIfDeviceTypeIsDiscovered("Windows,Linux,Mac");
                    break;
                case "assetdisc2":
                    if (this.checkIfCredentialLibraryisConfigured("Telnet/SSH")) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc3":
                    isConfigured = this.checkIfDeviceTypeIsDiscovered("Solaris,AIX and HP-UX");
                    break;
                case "assetdisc4":
                    // assetdisc4 accepts either SNMP credential kind; the second lookup runs only
                    // when the first finds nothing.
                    if (this.checkIfCredentialLibraryisConfigured("SNMP V1/V2") || this.checkIfCredentialLibraryisConfigured("SNMP V3")) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc5":
                    isConfigured = this.checkIfDeviceTypeIsDiscovered("SNMP supported Network Devices (Printer, Router,Switch etc");
                    break;
                case "assetdisc6":
                    if (this.checkIfCredentialLibraryisConfigured("VMware")) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc7":
                    isConfigured = this.checkIfDeviceTypeIsDiscovered("VMware");
                    break;
                case "assetdisc8":
                    isConfigured = this.checkIfDeviceTypeIsDiscovered("Cisco IP Phone");
                    break;
                case "assetdisc9":
                    // assetdisc9 needs a single software entry.
                    DataObject sftObj = this.getTableDataObject("SoftwareList", new JSONArray(Arrays.asList("SOFTWAREID")), null, new Range(0, 1), new SortColumn(Column.getColumn("SoftwareList", "SOFTWAREID"), true));
                    if (sftObj.containsTable("SoftwareList") && sftObj.size("SoftwareList") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "assetnonit":
                    // assetnonit needs a single discovery configuration row.
                    DataObject assetObj = this.getTableDataObject("DiscoveryConfiguration", new JSONArray(Arrays.asList("NETWORKID")), null, new Range(0, 1), new SortColumn(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), true));
                    if (assetObj.containsTable("DiscoveryConfiguration") && assetObj.size("DiscoveryConfiguration") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "cmdbsetup":
                    // cmdbsetup needs a single relationship view row.
                    DataObject cmdbObj = this.getTableDataObject("RelationshipView", new JSONArray(Arrays.asList("ID")), null, new Range(0, 1), new SortColumn(Column.getColumn("RelationshipView", "ID"), true));
                    if (cmdbObj.containsTable("RelationshipView") && cmdbObj.size("RelationshipView") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "surveysetup":
                    // surveysetup and surveyperiodic query the same table with the same TYPEID
                    // value but different comparator codes, so they look at complementary sets of
                    // surveys.
                    Criteria sur_crit = new Criteria(new Column("Survey_Main", "TYPEID"), 4, 1);
                    DataObject surveyObj = this.getTableDataObject("Survey_Main", new JSONArray(Arrays.asList("SURVEYID","TYPEID")), sur_crit, new Range(0, 1), new SortColumn(Column.getColumn("Survey_Main", "SURVEYID"), true));
                    if (surveyObj.containsTable("Survey_Main") && surveyObj.size("Survey_Main") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "surveyperiodic":
                    Criteria per_crit = new Criteria(new Column("Survey_Main", "TYPEID"), 4, 0);
                    DataObject per_surveyObj = this.getTableDataObject("Survey_Main", new JSONArray(Arrays.asList("SURVEYID","TYPEID")), per_crit, new Range(0, 1), new SortColumn(Column.getColumn("Survey_Main", "SURVEYID"), true));
                    if (per_surveyObj.containsTable("Survey_Main") && per_surveyObj.size("Survey_Main") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "releasemgmt":
                    // releasemgmt is configured when a release workflow exists.
                    DataObject releaseObj = this.getWorkflowTableDO("release");
                    if (releaseObj.containsTable("Workflow") && releaseObj.size("Workflow") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "purchasesetup":
                    DataObject purObj = this.getTableDataObject("PurchaseRequest", new JSONArray(Arrays.asList("REQUESTID")), null, new Range(0, 1), new SortColumn(Column.getColumn("PurchaseRequest", "REQUESTID"), true));
                    // Both queries always run; purchasesetup is true when either returns a row,
                    // with the purchase request result tested first.
                    DataObject poObj = this.getTableDataObject("PurchaseOrder", new JSONArray(Arrays.asList("PURCHASEORDERID")), null, new Range(0, 1), new SortColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), true));
                    if (purObj.containsTable("PurchaseRequest") && purObj.size("PurchaseRequest") > 0) {
                        isConfigured = true;
                    } else if (poObj.containsTable("PurchaseOrder") && poObj.size("PurchaseOrder") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "contractsetup":
                    // contractsetup needs a single maintenance contract.
                    DataObject contObj = this.getTableDataObject("MaintenanceContract", new JSONArray(Arrays.asList("CONTRACTID")), null, new Range(0, 1), new SortColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"), true));
                    if (contObj.containsTable("MaintenanceContract") && contObj.size("MaintenanceContract") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "generalmsteams":
                    // The three integration codes ask the bridge whether the named integration
                    // service is enabled.
                    isConfigured = sdpBridge.getIsIntegrationServiceEnabled("msTeams");
                    break;
                case "generalmscal":
                    isConfigured = sdpBridge.getIsIntegrationServiceEnabled("msCalendar");
                    break;
                case "generalreqarc":
                    // Both values default to "false" when unset; generalreqarc is configured when
                    // either the archive schedule or the request deletion schedule is on.
                    Boolean isDataArchConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_ARCHIVE", "SDARCHIVE", "false"));
                    Boolean isDataDelConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_REQUEST_DELETION", "SD_REQUEST_DELETION", "false"));
                    if (isDataArchConfigured || isDataDelConfigured) {
                        isConfigured = true;
                    }
                    break;
                case "generaloutlook":
                    isConfigured = sdpBridge.getIsIntegrationServiceEnabled("outlookOffice");
                    break;
            }
        } catch (Exception e) {
            // Any failure, including a null DataObject from getTableDataObject, is printed and the
            // method returns false.
            e.printStackTrace();
        }
        return isConfigured;
    }

    /**
     * Returns at most the first workflow, by WORKFLOWID, of the SDPOD_Entity module whose NAME
     * equals module. Workflow and SDPOD_Entity are joined on Workflow.MODULEID = SDPOD_Entity.ID.
     * CREATEDBY is filtered against the system user as in the template checks. Failures are thrown
     * to checkIfSettingConfigured, which turns them into false.
     */
    private DataObject getWorkflowTableDO(String module) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Workflow"));
        sql.addJoin(new Join("Workflow", "SDPOD_Entity", new String[]{"MODULEID"}, new String[]{"ID"}, 2));
        sql.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
        sql.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
        sql.addSelectColumn(Column.getColumn("Workflow", "CREATEDBY"));
        sql.addSelectColumn(Column.getColumn("SDPOD_Entity", "ID"));
        sql.addSelectColumn(Column.getColumn("SDPOD_Entity", "NAME"));

        Criteria changecrit = new Criteria(new Column("Workflow", "CREATEDBY"), ServiceDeskUtil.getInstance().getSystemUser(), 1);
        changecrit = changecrit.and(new Criteria(new Column("SDPOD_Entity", "NAME"), module, 0));
        sql.setCriteria(changecrit);
        DataAccessUtil.getInstance().setRangeWithSort(sql, new Range(0, 1), new SortColumn(Column.getColumn("Workflow", "WORKFLOWID"), true));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Queries users that have a login and are technicians of a portal. AaaUser is joined to
     * AaaLogin, SDUser, PortalUsers and PortalTechnicians, sorted by first name, with the row
     * count bounded by a Range built from number. usertechs passes 2. This query runs through
     * ResourcesUtil rather than DataAccessUtil.
     */
    private DataObject getLoginExistTech(int number) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j2 = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);
        sq.addJoin(j2);
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn((Column.getColumn("AaaUser", "USER_ID")));
        DataAccessUtil.getInstance().setRangeWithSort(sq, new Range(0, number), new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        DataObject dobj = ResourcesUtil.getInstance().get(sq);
        return dobj;
    }

    //To check if any resource is present for the given deviceType.
    private Boolean checkIfDeviceTypeIsDiscovered(String deviceType) {
        // Stays false when the query throws, so a failing lookup reads as "not discovered".
        Boolean isConfigured = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        Join discoveryjoin = new Join("Resources", "DiscoveryDetails", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(discoveryjoin);
        Join joinActions = new Join("DiscoveryDetails", "DeviceTypes", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1);
        sql.addJoin(joinActions);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("DeviceTypes", "DEVICETYPE"));
        // The whole deviceType string, commas and parentheses included, is passed as one value to
        // compare against DEVICETYPE; it is not split into separate types.
        Criteria deviceCrit = new Criteria(new Column("DeviceTypes", "DEVICETYPE"), deviceType, 0);
        sql.setCriteria(deviceCrit);
        DataObject assets;
        try {
            // Only one resource is requested, since a single discovered resource is enough.
            DataAccessUtil.getInstance().setRangeWithSort(sql, new Range(0, 1), new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true));
            assets = DataAccessUtil.getInstance().get(sql);
            if (assets.containsTable("Resources") && !assets.isEmpty()) {
                isConfigured = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isConfigured;
    }

    /**
     * Returns the ongoing plan id for the current helpdesk, or null, querying only when the
     * helpdesk has no entry in activeImplPlans yet. The key is the absolute value of the helpdesk
     * id. A plan is found only if at least one of its slides exists, because the query starts from
     * ImplementationPlan_slides; an ongoing plan without slides yields null. A query failure is
     * printed, nothing is stored, and the next call queries again. A null helpdesk id throws
     * NullPointerException from the first line, outside the try.
     */
    public Long checkIfImplTourisConfigured() {
        // Math.abs unboxes the id, so -5 and 5 share one entry in activeImplPlans.
        Long portalID = Math.abs(MDHThreadLocal.getHelpdesk());
        // A stored null counts as a hit, so "no ongoing plan" is remembered until the entry is
        // removed.
        if (activeImplPlans.containsKey(portalID)) {
            return (Long) activeImplPlans.get(portalID);
        }

        Long planID = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImplementationPlan_slides"));
            sql.addJoin(new Join("ImplementationPlan_slides", "ImplementationPlan", new String[]{"PLANID"}, new String[]{"ID"}, 1));
            sql.addSelectColumn(Column.getColumn("ImplementationPlan_slides", "ID"));
            sql.addSelectColumn(Column.getColumn("ImplementationPlan_slides", "PLANID"));
            sql.addSelectColumn(Column.getColumn("ImplementationPlan_slides", "SLIDE_CODE"));
            sql.addSelectColumn(Column.getColumn("ImplementationPlan", "ID"));
            DataAccessUtil.getInstance().setRangeWithSort(sql, new Range(0, 1), new SortColumn(Column.getColumn("ImplementationPlan_slides", "ID"), true));

            // The plan must belong to this helpdesk and have status "ongoing"; the first slide by
            // slide ID supplies the plan id.
            Criteria crit = new Criteria(new Column("ImplementationPlan", "HELPDESKID"), portalID, 0);
            crit = crit.and(new Criteria(new Column("ImplementationPlan", "STATUS"), "ongoing", 0));
            sql.setCriteria(crit);
            DataObject slides = DataAccessUtil.getInstance().get(sql);
            if (slides.containsTable("ImplementationPlan_slides") && !slides.isEmpty()) {
                planID = (Long) slides.getFirstRow("ImplementationPlan_slides").getLong("PLANID");
                activeImplPlans.put(portalID, planID);
            } else {
                // Remembers that no ongoing plan exists, so later calls skip the query.
                activeImplPlans.put(portalID, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return planID;
    }

    /**
     * Removes the entry stored under the current helpdesk id exactly as MDHThreadLocal returns it;
     * the next checkIfImplTourisConfigured call for that id then queries the database again.
     */
    public void removePlanfromCacheforPortal() {
        Long portalID = MDHThreadLocal.getHelpdesk();
        activeImplPlans.remove(portalID);
    }

    /**
     * Sets the plan's status to "completed" through the update API, then drops the current
     * portal's activeImplPlans entry so the next check no longer finds it as ongoing. If the
     * update throws, the entry is left in place and the error is only printed.
     */
    public void markPlanAsCompleted(Long planID) {
        try {
            JSONObject update_json = new JSONObject();
            update_json.put("status", "completed");
            APIResult status_update = SDPAPIUtil.invokeUpdateAPI("impl_plan", planID, null, update_json, null, false, false, false, false, null, false, true).result;
            removePlanfromCacheforPortal();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the plan's slides from the questionnaire results and stores them. Modules are walked
     * in the fixed order below; each included module's procedure file is read and its questions
     * handled by type. "default" adds its one slide, "dependent" is skipped, and any other type
     * builds slides from the user's answers. With no slides at all an empty array is returned and
     * nothing is deleted or stored. Otherwise the plan's existing slides are deleted, one row per
     * slide inserted, and the plan id recorded for the helpdesk. The return value lists one group
     * per included module with its slide JSONs.
     */
    public JSONArray buildImplPlan(JSONObject results, String planID) throws Exception {
        CommonUtil cmUtil = CommonUtil.getInstance();
        // Folder holding one procedure file per module, named <module>.json.
        String buildPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "Implementation" + File.separator;
        JSONArray impl_tour = new JSONArray();
        JSONArray tour_slides = new JSONArray();

        // This order fixes the order of groups in the returned tour; General appears last.
        JSONArray modules = new JSONArray(Arrays.asList("UserManagement", "Requests", "Problems", "Changes", "Releases", "Assets", "CMDB", "Purchase", "Contracts", "Survey", "General"));
        int total_slide_count = 0;
        // The returned portal name is not used here.
        MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());

        for (Object obj : modules) {
            // Resets for every module, so ORDERID is a position within its module: three Requests
            // slides get 0, 1 and 2, and the first Problems slide starts again at 0.
            long order_count = 0L; //Updating at ordrer is independent of iteration order, it's in the order of the resources. 
            String module = (String) obj;

            // A module is included when results has an entry for it; General is also included on
            // the default helpdesk without any answers. An included module adds its group to the
            // tour even when it produces no slides.
            if (results.has(module) || ("General".equals(module) && MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId()))) {
                //Load module JSON File
                JSONObject module_tour = new JSONObject("{ \"name\": \"" + module + "\", \"type\":\"group\", \"data\": []}");
                String json_path = buildPath + module + ".json";
                JSONObject module_json = cmUtil.readJSONFile(json_path);
                List<String> sortedKeys = new ArrayList<>(module_json.keySet());
                Collections.sort(sortedKeys); // Ensure the Keys of Procedure are in order to build.

                JSONObject module_procedure = new JSONObject();
                for (String key : sortedKeys) {
                    module_procedure.put(key, module_json.get(key));
                }

                for (Object key : module_procedure.keySet()) {
                    String sequence_id = (String) key;
                    // Each entry holds a type and, depending on it, a "default" option, a
                    // "dependent" option, or option objects keyed by answer value; slide_code may
                    // sit at this level too.
                    JSONObject options_set = (JSONObject) module_procedure.getJSONObject(sequence_id);
                    String q_type = options_set.getString("type");

                    if ("default".equals(q_type)) {
                        // Default questions need no answer, so their slide is built
                        // unconditionally, except when its portals list excludes the current
                        // portal.
                        JSONObject slide = getSlideFromOption(options_set.getJSONObject("default")); // Expecting only one slide for default type.
                        if (slide == null) {
                            continue; // If any of the option has portals list and current portal is not in that list, skip this slide generation.
                        }
                        JSONObject temp = new JSONObject();
                        temp.put("module", module);
                        temp.put("slide_code", options_set.optString("slide_code"));
                        temp.put("time", slide.optString("time"));
                        temp.put("slide", slide.toString());
                        temp.put("order_id", order_count); //Updating at order is independent of iteration order, it's in the order of the resources.
                        // Evaluated once at build time and stored with the row; later
                        // configuration changes are not reflected in it.
                        temp.put("is_configured", this.checkIfSettingConfigured(options_set.optString("slide_code"))); //Marks whether the setting is already configured.
                        order_count++;
                        tour_slides.put(temp);
                        module_tour.getJSONArray("data").put(slide);
                        total_slide_count++;
                    } else if ("dependent".equals(q_type)) {
                        // Dependent questions only produce slides through
                        // getSlidesForMultiAnswerQuestion, when an answer to another question
                        // names them.
                        continue; // Dependent slides are added through the answers of the question they depend on.

                    } else { //Incase the value is ongoing, launch these steps
                        // Questions the user never answered return an empty object and so add
                        // nothing.
                        JSONObject q_response = this.getResponseFromResults(results, module, sequence_id);
                        JSONArray answers = null;
                        if (q_response.has("answers")) { //Since some modules will be skipped
                            answers = q_response.getJSONArray("answers");
                            // MAQ, MCQ and MSQ are handled. Any other type runs the loop once with
                            // an empty answer list, gets null back from getSlideUsingAnswers, and
                            // adds no slides.
                            String responseType = q_response.getString("type");

                            Boolean has_more = true;
                            long counter = 0;
                            long len = answers.length();
                            // Runs once for MCQ and MAQ and once per answer for MSQ. Example: MSQ
                            // with answers ["a","b"] handles a at counter 0 and b at counter 1,
                            // then stops at counter 2. With no answers the loop never runs, so the
                            // helpers below always receive a non-empty array.
                            while (has_more && len != 0) {
                                has_more = "MSQ".equals(responseType);
                                JSONArray result_slides = new JSONArray();
                                if ("MAQ".equals(responseType)) {
                                    // For MAQ only slides of dependent questions named by the
                                    // answers' dependencies are built; the answered options
                                    // themselves get no slides.
                                    result_slides = this.getSlidesForMultiAnswerQuestion(options_set, answers, module_procedure); // If it's a Multi-answer question, and dependent is  present for any of the response,  return their slides.
                                } else { //If answer type is MCQ or MSQ, handle them as follows:
                                    JSONArray msq_answer = new JSONArray();
                                    if ("MSQ".equals(responseType)) {
                                        msq_answer.put(answers.get((int) counter));
                                    }
                                    // MCQ passes every answer in one call, so one answer without
                                    // an option nulls the whole set; MSQ passes one answer at a
                                    // time, so an unknown answer drops only its own slides.
                                    JSONArray response_slides = "MCQ".equals(responseType) ? this.getSlideUsingAnswers(options_set, answers, responseType) : this.getSlideUsingAnswers(options_set, msq_answer, responseType);
                                    if (response_slides != null && !response_slides.isEmpty()) {
                                        for (Object slide : response_slides) {
                                            JSONObject response_slide = (JSONObject) slide;
                                            result_slides.put(response_slide);
                                        }
                                    }
                                }

                                for (Object sl : result_slides) {
                                    JSONObject slide = (JSONObject) sl;
                                    if (slide != null) {
                                        JSONObject temp = new JSONObject();
                                        String slideCode = "";
                                        // A slide's own slide_code takes precedence and is removed
                                        // from the slide, so it is not stored inside SLIDE_JSON or
                                        // the returned tour; otherwise the question-level
                                        // slide_code is used.
                                        if(slide.has("slide_code")){
                                            slideCode = slide.optString("slide_code");
                                            temp.put("slide_code", slideCode);
                                            slide.remove("slide_code");
                                        }
                                        else{
                                            slideCode = options_set.optString("slide_code");
                                            temp.put("slide_code",slideCode );
                                        }
                                        temp.put("module", module);
                                        // time is carried as a string here and parsed back with
                                        // getLong when the row is built.
                                        temp.put("time", slide.optString("time"));
                                        temp.put("slide", slide.toString());
                                        temp.put("order_id", order_count); //Assigning the order of DB to Rows, based on Module Order and slide order.
                                        temp.put("is_configured", this.checkIfSettingConfigured(slideCode)); //Marks whether the setting is already configured.
                                        order_count++;
                                        tour_slides.put(temp);
                                        module_tour.getJSONArray("data").put(slide);
                                        total_slide_count++;
                                    }
                                }

                                counter++;
                                // Only single-select answers are iterated one by one
                                has_more = has_more && counter < len;
                            }

                        }
                    }

                }
                impl_tour.put(module_tour);
            }
        }

        // Returning before the delete leaves any slides already stored for this plan untouched
        // when nothing new was built.
        if (total_slide_count == 0) {
            return new JSONArray();
        }

        //Clearing the slides for the Plan, to ensure no duplicates exists.
        APIResult del = SDPAPIUtil.invokeConvenienceOperation("impl_plan", Long.valueOf(planID), null, EntityOperation.DELETE, null, ServiceDeskUtil.getInstance().getUserId(), "delete_slides", null, true, true, false, false, null, true).result;

        // All rows are gathered into one DataObject and added in a single call below.
        DataObject slidesObj = DataAccessUtil.getInstance().constructDataObject();
        for (Object obj : tour_slides) {
            JSONObject slide = (JSONObject) obj;
            Row row = new Row("ImplementationPlan_slides");
            row.set("PLANID", Long.valueOf(planID));
            row.set("MODULE", slide.getString("module"));
            row.set("SLIDE_CODE", slide.getString("slide_code"));
            row.set("TIME", slide.getLong("time"));
            row.set("IS_CONFIGURED", slide.getBoolean("is_configured"));
            row.set("SLIDE_JSON", slide.getString("slide"));
            // ORDERID is the per-module position assigned above, so ordering a plan's slides needs
            // MODULE together with ORDERID.
            row.set("ORDERID", slide.getLong("order_id"));
            slidesObj.addRow(row);
        }

        ResourcesUtil.getInstance().add(slidesObj);
        // Stored under the raw helpdesk id, so checkIfImplTourisConfigured finds this plan without
        // a query only when that id is non-negative.
        activeImplPlans.put(MDHThreadLocal.getHelpdesk(), Long.valueOf(planID));

        return impl_tour;
    }

    /**
     * Four modules are always supported; the rest follow their module-enabled flag. An unknown
     * name returns false, and a null name throws inside the try and also returns false.
     */
    public Boolean checkIfModuleSupported(String module) {
        Boolean isSupported = false;
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            switch (module) {
                case "UserManagement":
                case "Requests":
                case "Survey":
                case "General":
                    isSupported = true;
                    break;
                case "Assets":
                    isSupported = sdUtil.isModuleEnabled("Assets");
                    break;
                case "Problems":
                    isSupported = sdUtil.isModuleEnabled("ProblemModule");
                    break;
                case "Purchase":
                    isSupported = sdUtil.isModuleEnabled("Purchase");
                    break;
                case "Releases":
                    isSupported = sdUtil.isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE);
                    break;
                case "CMDB":
                    isSupported = sdUtil.isModuleEnabled("CMDBModule");
                    break;
                case "Contracts":
                    isSupported = sdUtil.isModuleEnabled("Contracts");
                    break;
                case "Changes":
                    isSupported = sdUtil.isModuleEnabled("ChangeModule");
                    break;
                case "ServiceCatalog":
                    isSupported = sdUtil.isModuleEnabled("ServiceCatalog");
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSupported;
    }

    /**
     * Collects slides of dependent questions named by the chosen answers. For each answer present
     * in options_set, each entry of its dependencies array is looked up as a question key in
     * module_procedure; only questions of type "dependent" produce a slide, tagged with that
     * question's slide_code. An answered option without a dependencies key throws JSONException to
     * the caller. Dependencies that are missing, or are not dependent questions, are ignored.
     * Answers with no option are skipped rather than aborting, unlike getSlideUsingAnswers.
     */
    private JSONArray getSlidesForMultiAnswerQuestion(JSONObject options_set, JSONArray answers, JSONObject module_procedure) throws Exception {
        //If answers array is empty, return null as no slides need to be generated
        if (answers.isEmpty()) {
            // buildImplPlan never reaches this branch, because its loop only runs with a non-empty
            // answers array.
            return null;
        }

        JSONArray multiSlides = new JSONArray();
        JSONObject dep_slideJSON;
        JSONArray dependencies;
        int ans_len = answers.length();
        for (int j = 0; j < ans_len; j++) {
            if (options_set.has(answers.getString(j))) {
                dependencies = options_set.getJSONObject(answers.getString(j)).getJSONArray("dependencies");
                int dep_len = dependencies.length();
                for (int i = 0; i < dep_len; i++) {
                    dep_slideJSON = (module_procedure.has(dependencies.getString(i))) ? module_procedure.getJSONObject(dependencies.getString(i)) : null;
                    if (dep_slideJSON != null && "dependent".equals(dep_slideJSON.getString("type"))) {
                        // getSlideFromOption returns null when the dependent question's portals
                        // exclude the current portal, and that slide is then skipped.
                        JSONObject slide_json = this.getSlideFromOption(dep_slideJSON.getJSONObject("dependent"));
                        if (slide_json != null) {
                            slide_json.put("slide_code", dep_slideJSON.getString("slide_code"));
                            multiSlides.put(slide_json);
                        }
                    }
                }
            }
        }

        return multiSlides;
    }

    /**
     * Builds the questionnaire for the requested modules. Output follows the fixed allowed list,
     * not the order of the input array, and General is never included. Each module gets its
     * translated, portal-filtered questions and a running order index. A module whose questions
     * are all filtered out is left out and does not use up an order number. Example: input
     * ["Changes","Requests"] gives Requests order 0 and Changes order 1.
     */
    public JSONObject getQuestionnareFromModules(JSONArray modules) throws Exception {
        CommonUtil cmUtil = CommonUtil.getInstance();
        JSONArray allowed_modules = new JSONArray(Arrays.asList("UserManagement", "Requests", "Problems", "Changes", "Releases", "Assets", "CMDB", "Purchase", "Contracts", "Survey"));
        String buildPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "Implementation" + File.separator;
        // One file holds the questions of every module, keyed by module name.
        JSONObject slides = cmUtil.readJSONFile(buildPath + "implquestionnare.json");
        JSONObject questionnare = new JSONObject();
        String currentportal = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
        int count = 0;

        // Converted once so each allowed module can be tested with contains.
        ArrayList mod_list = (ArrayList) modules.toList();
        for (Object mod : allowed_modules) {
            String module = (String) mod;
            if (mod_list.contains(module) && slides.has(module)) {
                JSONArray module_questions = this.translateQuestions(slides.getJSONArray(module), currentportal); // Used to extract the needed options from set of options
                if(!module_questions.isEmpty()){
                    questionnare.put(module, new JSONObject().put("questions", module_questions).put("order", count));
                    count++;
                }
                
            }
        }

        return questionnare;
    }

    /* This function performs the following operations:
    1. Removes the Question(s) from the array which contains the portal key and current portal is not in the portals list.
    2. Translates the question text and the option values based on the user locale.
            */
    private JSONArray translateQuestions(JSONArray questions, String portal) {
        // Questions are copied into this array only when they pass the portal filter and translate
        // without error.
        JSONArray translated_questions = new JSONArray();
        try {
            for (Object que : questions) {
                JSONObject question = (JSONObject) que;
                // Same portal rule as for slides: a question without a portals key is kept,
                // otherwise the current portal or "all" must be listed.
                if (question.has("portals")) {
                    JSONArray portals = question.getJSONArray("portals");
                    if (!portals.toList().contains(portal) && !portals.toList().contains("all")) {
                        continue; // Skip this question from the list if the current portal is not in the list of portals.
                    }
                }

                // Every value of every option is translated, and the translated values are written
                // back into the same option and question objects, which change in place.
                JSONArray options = question.getJSONArray("options");
                String ques_string = this.translateString(question.getString("Question"));
                JSONArray translated_opts = new JSONArray();
                for (Object opt : options) {
                    JSONObject option = (JSONObject) opt;
                    JSONArray keys = option.names();
                    for (Object k : keys) {
                        String key = (String) k;
                        // getString throws for a non-string value; the catch below then ends the
                        // whole loop, and only the questions finished before the failure are
                        // returned.
                        option.put(key, this.translateString(option.getString(key)));
                    }
                    translated_opts.put(option);
                }
                question.put("Question", ques_string);
                question.put("options", translated_opts);
                translated_questions.put(question);
            }
        } catch (Exception e) {
            // Stopping on an error returns a partial list rather than throwing, so
            // getQuestionnareFromModules may drop a module or lose some of its questions.
            e.printStackTrace();
        }

        return translated_questions;
    }

    /**
     * Returns the STATUS of the plan with this id, or null when no such plan row exists. With no
     * range the query is unsorted and unbounded. A failed query makes getTableDataObject return
     * null, which surfaces here as an unchecked NullPointerException.
     */
    public String getPlanStatus(Long planID) throws DataAccessException {
        String status = null;
        Criteria crit = new Criteria(new Column("ImplementationPlan", "ID"), planID, 0);
        DataObject planDO = this.getTableDataObject("ImplementationPlan", new JSONArray(Arrays.asList("ID", "STATUS")), crit, null, null);
        if (planDO.containsTable("ImplementationPlan") && !planDO.isEmpty()) {
            Row plan_row = planDO.getFirstRow("ImplementationPlan");
            status = plan_row.getString("STATUS");
        }
        return status;
    }

    /**
     * Moves the current portal's plan between "ongoing" and "inactive". Setting "ongoing" looks
     * for an inactive plan; any other value looks for an ongoing one. Only "inactive" and
     * "ongoing" lead to an update; other values just perform the lookup. Example:
     * changePlanStatus("inactive") finds ongoing plan 12, updates it, and drops the cached entry.
     * A later changePlanStatus("ongoing") reactivates it and refills the entry through
     * checkIfImplTourisConfigured.
     */
    public void changePlanStatus(String status) {
        Long planID = ("ongoing".equals(status)) ? this.getPlanIDForPortal("inactive") : this.getPlanIDForPortal("ongoing");
        if(planID == null){
            return; // No implementation plan in that state for the current portal.
        }
        if ("inactive".equals(status) || "ongoing".equals(status)) {
            try {
                JSONObject update_json = new JSONObject();
                update_json.put("status", status);
                HashMap transientObj = new HashMap();
                // Passed to the update API as a transient value under the sampleEntriesOp key.
                transientObj.put("sampleEntriesOp", true);
                APIResult res = SDPAPIUtil.invokeUpdateAPI("impl_plan", planID, null, update_json, MDHThreadLocal.getUserId(), false, false, false, false, transientObj, false, true).result;
                // The entry is dropped only after the update returns without throwing, so a failed
                // update keeps the previous cached id.
                removePlanfromCacheforPortal();
                if("ongoing".equals(status)){
                    // Re-querying right after activation stores the reactivated plan's id, as long
                    // as the plan has at least one slide.
                    this.checkIfImplTourisConfigured();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the id of the first plan by ID order for the current helpdesk with the given status,
     * or null when none exists or the query fails. The helpdesk id is used as is, without the
     * absolute value taken in checkIfImplTourisConfigured.
     */
    public Long getPlanIDForPortal(String status) {
        Long planID = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImplementationPlan"));
            sql.addSelectColumn(Column.getColumn("ImplementationPlan", "ID"));
            sql.addSelectColumn(Column.getColumn("ImplementationPlan", "HELPDESKID"));
            sql.addSelectColumn(Column.getColumn("ImplementationPlan", "STATUS"));
            DataAccessUtil.getInstance().setRangeWithSort(sql, new Range(0, 1), new SortColumn(Column.getColumn("ImplementationPlan", "ID"), true));

            Criteria crit = new Criteria(new Column("ImplementationPlan", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            crit = crit.and(new Criteria(new Column("ImplementationPlan", "STATUS"), status, 0));
            sql.setCriteria(crit);
            DataObject slides = DataAccessUtil.getInstance().get(sql);
            if (slides.containsTable("ImplementationPlan") && !slides.isEmpty()) {
                planID = (Long) slides.getFirstRow("ImplementationPlan").getLong("ID");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return planID;
    }

    /**
     * Parses the SAMPLE_ENTRIES global config value, defaulting to "false"; parseBoolean gives
     * true only for "true", ignoring case. If reading the value throws, the method returns null
     * rather than false, so callers unboxing the result must allow for that.
     */
    public Boolean checkIfSampleDataAdded() {
        Boolean check = null;
        try {
            //First check the GlobalconfigValue for SAMPLE_ENTRIES
            check = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_DATA", "SAMPLE_ENTRIES", "false"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return check;
    }
}
