/*
 * Generates security XML files for API entities from an app configuration JSON and a directory of
 * entity configurations. initConfig reads the "security_conf" section into static maps and fields,
 * and init then loads the entities into a name-sorted TreeMap. generateSecurityXML gathers every
 * entity's URLs through SecurityOperation, groups them by the file their url_file setting names,
 * and writes one file per non-empty group. It can also move all unpublished URLs into a single
 * internal file. generateSecurityTemplateXML does the same for JSON templates, and main can also
 * append the output directory to the Security Filter entry of a web.xml. All state lives in static
 * collections, so initConfig must run before the getters are used, and a second run in the same
 * JVM adds to the lists and maps left by the first.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SecurityGen {

    public static final String LOGGER_NAMESPACE = "com.calvodex.sdpod.apitools.securitygeneration";
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAMESPACE);

    /**
     * Entity name to the operations built for it, filled by getURLs; getURLs later reads it back
     * in sorted order to flatten the URLs.
     */
    static final Map<String, ArrayList<SecurityOperation>> ENTITY_OPERATIONS = new HashMap<>();
    /**
     * Entity name to its templates, keyed "base" and, when a sub template exists, "unique"; filled
     * by getJSONTemplates.
     */
    static final Map<String, HashMap<String, JSONTemplate>> ENTITY_TEMPLATES = new HashMap<>();
    /**
     * Per-entity flags such as "without_path" and "sub_urls_generated", written through
     * putInUtilMap and read through getPropertyValFromUtilMap.
     */
    static final Map<String, HashMap<String, Object>> UTIL_MAP = new HashMap<>();

    private static final Map<String, Object> ATTR_DEFAULTS = new HashMap<>();
    private static final Map<String, Object> INTERNAL_PROPS = new HashMap<>();
    private static final Map<String, Object> META_PROPS = new HashMap<>();
    /**
     * File name to file-level settings; its keys decide which security files generateSecurityXML
     * creates buckets for.
     */
    private static final Map<String, Map<String, Object>> FILE_PROPS = new HashMap<>();
    private static final List<String> USER_ENTITY_NAMES = new ArrayList<>();
    private static String productCode;

    private static final Map<String, Map<String, Object>> GROUP_SETTINGS_MAP = new HashMap<>();
    private static final Map<String, Map<String, Object>> ENTITY_SETTINGS_MAP = new HashMap<>();
    private static final List<String> DATA_DIC_DIR_SETTINGS = new ArrayList<>();
    private static final Map<String, JSONArray> ADDITIONAL_PARAMS = new HashMap<>();
    private static JSONArray corsOptions = null;

    /**
     * The key is only put by initConfig when a security_conf section was loaded; without it the
     * Boolean unboxing has no value to read.
     */
    public static boolean separateFileForInternalURLs() {
        return (boolean) getAttrDefaults().get("separate_file_for_internal_urls");
    }

    /**
     * An absent cors_options array and an empty one are both treated as no CORS.
     */
    public static boolean isCorsAllowed(){
        return corsOptions != null && corsOptions.length() != 0;
    }

    public static JSONArray getCorsOptions() {
        return corsOptions;
    }

    /**
     * Returns null when the internal settings have no url_file; otherwise it returns the stored
     * value's string form.
     */
    public static String getInternalURLFileName() {
        if (INTERNAL_PROPS.containsKey("url_file")) {
            return INTERNAL_PROPS.get("url_file").toString();
        }
        return null;
    }

    public static String getProductCode() { return productCode; }

    public static String getInternalURLDir() {
        if (INTERNAL_PROPS.containsKey("url_dir")) {
            return INTERNAL_PROPS.get("url_dir").toString();
        }
        return null;
    }

    public static String getMetaInfoURLFileName() {
        if (META_PROPS.containsKey("url_file")) {
            return META_PROPS.get("url_file").toString();
        }
        return null;
    }

    public static String getMetaInfoURLDir() {
        if (META_PROPS.containsKey("url_dir")) {
            return META_PROPS.get("url_dir").toString();
        }
        return null;
    }

    /**
     * Decided by whether the meta-info settings hold a url_file, which is only possible when
     * generate_urls_for_metainfo was true during initConfig.
     */
    public static boolean generateMetaInfoURLs() {
        return META_PROPS.containsKey("url_file");
    }

    public static String getOauthScopeForMetaInfo() {
        if (META_PROPS.containsKey("oauthscope")) {
            return (String) getMetaProps().get("oauthscope");
        }
        return null;
    }

    public static String getOrgOauthScopeForMetaInfo() {
        if (META_PROPS.containsKey("org_oauthscope")) {
            return (String) getMetaProps().get("org_oauthscope");
        }

        return null;
    }

    public static Map<String, Object> getMetaProps() {
        return META_PROPS;
    }

    public static Map<String, Object> getAttrDefaults() {
        return ATTR_DEFAULTS;
    }

    /**
     * A fresh copy of the keys, so callers may change it; the order follows the HashMap and is not
     * fixed.
     */
    public static ArrayList<String> getFileNames() {
        return new ArrayList<>(FILE_PROPS.keySet());
    }

    public static List<String> getUserEntityNames() {
        return USER_ENTITY_NAMES;
    }

    public static List<String> getDataDictionarySettings() {
        return DATA_DIC_DIR_SETTINGS;
    }

    public static Map<String, JSONArray> getAdditionParamSettings() {
        return ADDITIONAL_PARAMS;
    }

    /**
     * initConfig runs first so the security settings are in place before the entities load.
     * Copying into a TreeMap makes every later pass visit entities in name order, which fixes the
     * order of generated URLs and templates.
     */
    public static TreeMap<String, Entity> init(String appConfFile, String entityConfDir) throws Exception {
        initConfig(appConfFile);

        TreeMap<String, Entity> entityMap = new TreeMap<>();
        Entity.initialize(entityConfDir, false, true);
        // The cast requires Entity.getEntityMap() to return a HashMap at runtime.
        HashMap<String, Entity> entityHashMap = (HashMap<String, Entity>) Entity.getEntityMap();
        entityMap.putAll(entityHashMap);
        return entityMap;
    }

    public static void initConfig(String appConfFile) throws Exception {
        // A null file path, or a file with no security_conf object, leaves every setting
        // untouched, because the whole block below is skipped.
        JSONObject appConf = appConfFile == null ? null : APIFrameworkUtil.getJSONObjectFromFile(new File(appConfFile)).optJSONObject("security_conf");

        if (appConf != null) {
            // optBoolean yields false when the key is missing.
            boolean separateFileForInternalURLs = appConf.optBoolean("separate_file_for_internal_urls"); // not required
            LOGGER.info("Separate internal file: " + separateFileForInternalURLs);
            corsOptions = appConf.optJSONArray("cors_options");

            // getJSONObject throws when "defaults" is missing, so the run stops here for a config
            // without it.
            JSONObject defaults = appConf.getJSONObject("defaults"); // required
            SecuritySettings.setProperties(ATTR_DEFAULTS, SecuritySettings.SettingsType.DEFAULT, defaults);
            // Add separate_file_for_internal_urls As it is in defaults
            ATTR_DEFAULTS.put("separate_file_for_internal_urls", separateFileForInternalURLs);
            LOGGER.info("Using default settings: " + ATTR_DEFAULTS);

            JSONObject internal = appConf.getJSONObject("internal"); // required
            SecuritySettings.setProperties(INTERNAL_PROPS, SecuritySettings.SettingsType.INTERNAL, internal);
            LOGGER.info("Using internal settings: " + INTERNAL_PROPS);

            boolean includeUrlsForMetaInfo = appConf.optBoolean("generate_urls_for_metainfo"); // not required
            LOGGER.info("Include URLs for metainfo: " + includeUrlsForMetaInfo);

            // "metainfo" is required only when the flag is true; otherwise META_PROPS stays empty
            // and generateMetaInfoURLs returns false.
            if (includeUrlsForMetaInfo) {
                JSONObject metaInfo = appConf.getJSONObject("metainfo"); // required - if above is specified
                SecuritySettings.setProperties(META_PROPS, SecuritySettings.SettingsType.META_INFO, metaInfo);
            }

            // Each group's object is converted separately and stored under the group name; a later
            // initConfig call overwrites groups with the same name.
            JSONObject groupSettings = appConf.has("group_settings") ? appConf.getJSONObject("group_settings") : null;
            if (groupSettings != null) {
                Set<String> groups = groupSettings.keySet();
                for (String group : groups) {
                    JSONObject settings = groupSettings.getJSONObject(group);
                    HashMap<String, Object> groupProp = new HashMap<>();
                    SecuritySettings.setProperties(groupProp, SecuritySettings.SettingsType.GROUP_LEVEL, settings);
                    GROUP_SETTINGS_MAP.put(group, groupProp);
                }
                LOGGER.info("Using group settings: " + GROUP_SETTINGS_MAP);
            }

            // optString gives an empty string, not null, when product_code is absent.
            productCode = appConf.optString("product_code");

            JSONObject entitySettings = appConf.has("entity_settings") ? appConf.getJSONObject("entity_settings") : null;
            if (entitySettings != null) {
                Set<String> entities = entitySettings.keySet();
                for (String entity : entities) {
                    JSONObject settings = entitySettings.getJSONObject(entity);
                    HashMap<String, Object> entityProp = new HashMap<>();
                    SecuritySettings.setProperties(entityProp, SecuritySettings.SettingsType.ENTITY_LEVEL, settings);
                    ENTITY_SETTINGS_MAP.put(entity, entityProp);
                }
                LOGGER.info("Using entity settings: " + ENTITY_SETTINGS_MAP);
            }

            // Entries are appended, not replaced, so calling initConfig twice leaves duplicate
            // names in the list.
            JSONArray arr = appConf.has("user_entity_names") ? appConf.getJSONArray("user_entity_names") : null;
            int len = arr == null ? 0 : arr.length();
            for (int i = 0; i < len; i++) {
                USER_ENTITY_NAMES.add(arr.opt(i).toString());
            }
            LOGGER.info("Using user entity names: " + USER_ENTITY_NAMES);

            arr = appConf.has("data_dictionary_module_dir") ? appConf.getJSONArray("data_dictionary_module_dir") : null;
            len = arr == null ? 0 : arr.length();
            for (int i = 0; i < len; i++) {
                DATA_DIC_DIR_SETTINGS.add(arr.opt(i).toString());
            }
            LOGGER.info("Using data-dictionary directory settings: " + DATA_DIC_DIR_SETTINGS);

            JSONObject addParamsObj = appConf.has("additional_params") ? appConf.getJSONObject("additional_params") : null;
            if (addParamsObj != null) {
                // Each value must be a JSON array, because getJSONArray throws on any other type.
                Iterator keys = addParamsObj.keys();
                while(keys.hasNext()){
                    String operation = (String) keys.next();
                    ADDITIONAL_PARAMS.put(operation,addParamsObj.getJSONArray(operation));
                }
                LOGGER.info("Using additional params : " + ADDITIONAL_PARAMS);
            }
        }
    }

    /**
     * Data dictionaries are parsed after the entities are loaded and before any URL or template is
     * generated.
     */
    public static void generateSecurityFiles(String appConfFile, String outputDir, String confDir) throws Exception {
        TreeMap<String, Entity> entityMap = init(appConfFile,confDir);
        DataDictionaryUtil.parseDataDictionaries(confDir);
        generateSecurityXML(entityMap, outputDir);
        generateSecurityTemplateXML(entityMap, outputDir);
    }

    public static void generateSecurityXML(TreeMap<String, Entity> entityMap, String outputDir) throws Exception {
        ArrayList<URL> urls = getURLs(entityMap);
        HashMap<String, ArrayList<URL>> securityFilesVsURLS = new HashMap<>();
        ArrayList<String> fileNames = getFileNames();

        // Buckets are created only for the registered file names, so every URL's url_file value
        // must be one of them for the add below to find a list.
        for (String key : fileNames) {
            securityFilesVsURLS.put(key, new ArrayList<URL>());
        }

        for (URL url : urls) {
            String securityFileName = SecuritySettings.getConfigValue("url_file", url);
            securityFilesVsURLS.get(securityFileName).add(url);
        }
        Set<Map.Entry<String, ArrayList<URL>>> entrySet = securityFilesVsURLS.entrySet();
        ArrayList<Pair<String, Security>> securityObjects = new ArrayList<>();
        Security sobj = null;
        // Each bucket, including an empty one, gets a Security object; empty results are filtered
        // out when the files are written.
        for (Map.Entry<String, ArrayList<URL>> entry : entrySet) {
            sobj = Security.getSecurityObjectForURLs(entry.getKey(),entry.getValue());
            securityObjects.add(Pair.of(entry.getKey(), sobj));
        }

        /* If SeparateFile, create single internal file*/
        ArrayList<URL> internalURLs = new ArrayList<>();
        // Takes the unpublished URLs out of every per-file object and gathers them into one list.
        // It then marks each one internal and builds one more Security object under the internal
        // file name. That object is appended last, so the internal file is written after the
        // others.
        if (separateFileForInternalURLs()) {
            String internalFile = getInternalURLFileName();

            for (Pair<String, Security> s : securityObjects) {
                Security temp = s.getRight();
                if (temp == null) continue;
                if (temp.unpublishedURLs != null && temp.unpublishedURLs.urls != null) {
                    internalURLs.addAll(temp.unpublishedURLs.urls);
                    // Clearing the reference keeps these URLs from also being written into their
                    // original file.
                    s.getRight().unpublishedURLs = null;
                }
            }
            for (URL url : internalURLs) {
                url.internal = "true";
            }
            securityObjects.add(Pair.of(internalFile, Security.getSecurityObjectForURLs(internalFile, internalURLs)));
        }

        for (Pair<String, Security> s : securityObjects) {
            Security temp = s.getRight();
            if (temp != null) {
                // A file is written only if it has at least one published or unpublished URL. For
                // example, a bucket whose URLs were all unpublished and moved to the internal file
                // ends up with no file of its own.
                boolean empty = (temp.publishedURLs == null || temp.publishedURLs.urls == null || temp.publishedURLs.urls.isEmpty()) &&
                        (temp.unpublishedURLs == null || temp.unpublishedURLs.urls == null || temp.unpublishedURLs.urls.isEmpty());
                //If both published and unpublished urls are empty, We need not create a file for it!
                if (!empty) {
                    Security.createSecurityFile(temp, s.getLeft(), outputDir);
                }
            }
        }
    }


    public static void generateSecurityTemplateXML(TreeMap<String, Entity> entityMap, String outputDir) throws Exception {
        ArrayList<JSONTemplate> templates = getJSONTemplates(entityMap);
        Security sobj = Security.getSecurityObjectForTemplates(templates);
        Security.createSecurityTemplateFile(sobj, outputDir);
    }

    /**
     * The first loop builds and records the operations and URLs for each entity and flags entities
     * that have no path. Sub-URLs are made in a separate loop, so every entity's operations are in
     * ENTITY_OPERATIONS and its flags are set before any generateSubURLs call.
     */
    public static ArrayList<URL> getURLs(TreeMap<String, Entity> entityMap) throws Exception {
        Set<Map.Entry<String, Entity>> entrySet;
        entrySet = entityMap.entrySet();
        ArrayList<URL> urlList = new ArrayList<>();

        for (Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            if (entity.getPath() == null || entity.getPath().isEmpty()) {
                putInUtilMap(entity.getName(), "without_path", true);
            }
            ArrayList<SecurityOperation> operations = SecurityOperation.getAllOperationsForEntity(entity);
            ENTITY_OPERATIONS.put(entity.getName(), operations);
            SecurityOperation.generateURLs(entity, operations);

        }

        for (Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            Object subUrlGeneratedForParentEntity = getPropertyValFromUtilMap(entity.getName(), "sub_urls_generated");
            // An entity with no recorded flag is treated as not yet having its sub-URLs, so
            // generateSubURLs runs for it.
            subUrlGeneratedForParentEntity = (subUrlGeneratedForParentEntity == null) ? false : subUrlGeneratedForParentEntity;
            if (!(boolean) subUrlGeneratedForParentEntity) {
                SecurityOperation.generateSubURLs(entity);
            }
        }
        // ENTITY_OPERATIONS is a HashMap, so it is copied into a TreeMap to list the URLs by
        // entity name and then in each entity's operation order.
        TreeMap<String, ArrayList<SecurityOperation>> sortedEntityOperationMap = new TreeMap<>();
        sortedEntityOperationMap.putAll(ENTITY_OPERATIONS);
        Set<Map.Entry<String, ArrayList<SecurityOperation>>> set = sortedEntityOperationMap.entrySet();
        for (Map.Entry<String, ArrayList<SecurityOperation>> entry : set) {
            for (SecurityOperation op : entry.getValue()) {
                urlList.addAll(op.getURLs());
            }
        }
        return urlList;
    }

    /**
     * For each entity it appends, in order, the sub template if there is one, then the base
     * template, the base wrapper and the sub wrapper. Group-holder templates for all entities
     * follow at the end. For example, entities A (with a sub template) and B give A.sub, A.base,
     * A.baseWrapper, A.subWrapper, B.base, B.baseWrapper, B.subWrapper, then any group holders.
     */
    public static ArrayList<JSONTemplate> getJSONTemplates(TreeMap<String, Entity> entityMap) throws Exception {
        Set<Map.Entry<String, Entity>> entrySet = entityMap.entrySet();
        ArrayList<JSONTemplate> templateList = new ArrayList<>();
        for (Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            JSONTemplate baseTemplate = JSONTemplate.getNewJSONTemplate(entity);
            JSONTemplate subTemplate = JSONTemplate.getSubTemplate(entity, baseTemplate);
            HashMap<String, JSONTemplate> tempMap = new HashMap<>();
            tempMap.put("base", baseTemplate);
            if (subTemplate != null) {
                tempMap.put("unique", subTemplate);
                templateList.add(subTemplate);
            }
            ENTITY_TEMPLATES.put(entity.getName(), tempMap);
            JSONTemplate subTemplateWrapper = JSONTemplate.getSubTemplateWrapper(entity);
            JSONTemplate baseTemplateWrapper = JSONTemplate.getBaseTemplateWrapper(entity, baseTemplate);

            templateList.add(baseTemplate);
            templateList.add(baseTemplateWrapper);
            templateList.add(subTemplateWrapper);
        }

        // A second pass, so group-holder templates come after every entity's own templates and
        // after ENTITY_TEMPLATES has been filled for all entities.
        for (Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            List<JSONTemplate> groupHolderTemplates = JSONTemplate.getGroupHolderTemplate(entity);
            if (groupHolderTemplates != null && !groupHolderTemplates.isEmpty()) {
                groupHolderTemplates.forEach(jsonTemplate -> templateList.add(jsonTemplate));
            }
        }
        return templateList;
    }

    /**
     * Creates the entity's inner map on first use; setting a property again overwrites its earlier
     * value.
     */
    public static void putInUtilMap(String entityName, String property, Object val) {
        HashMap<String, Object> field = UTIL_MAP.get(entityName);
        if (field == null) {
            field = new HashMap<>();
        }
        field.put(property, val);
        UTIL_MAP.put(entityName, field);
    }

    /**
     * Returns null both when the entity has no entry and when the property was never set, so
     * callers cannot tell the two apart.
     */
    public static Object getPropertyValFromUtilMap(String entityName, String property) {
        HashMap<String, Object> field = UTIL_MAP.get(entityName);
        if (field == null) {
            return null;
        } else {
            return field.get(property);
        }
    }

    public static Map<String, Map<String, Object>> getGroupSettingsMap() {
        return GROUP_SETTINGS_MAP;
    }

    public static Map<String, Map<String, Object>> getEntitySettingsMap() {
        return ENTITY_SETTINGS_MAP;
    }

    public static Map<String, Map<String, Object>> getFileProps() {
        return FILE_PROPS;
    }

    /**
     * Returns null unless the file has a "throttle_config" entry; the stored value must be a
     * ThrottleConfig or the cast fails.
     */
    public static SecurityURL.ThrottleConfig getThrottleConfigForFile(String fileName) {
        if (FILE_PROPS.containsKey(fileName)) {
            Map<String, Object> fileBasedProp = FILE_PROPS.get(fileName);
            if (fileBasedProp.containsKey("throttle_config")) {
                return (SecurityURL.ThrottleConfig) fileBasedProp.get("throttle_config");
            }
        }
        return null;
    }

    /**
     * Returns null when the file or its "throttles" entry is absent; the unchecked cast assumes
     * the stored value is a list of Throttle.
     */
    public static ArrayList<SecurityURL.Throttle> getThrottleListForFile(String fileName) {
        if (FILE_PROPS.containsKey(fileName)) {
            Map<String, Object> fileBasedProp = FILE_PROPS.get(fileName);
            if (fileBasedProp.containsKey("throttles")) {
                return (ArrayList<SecurityURL.Throttle>) fileBasedProp.get("throttles");
            }
        }
        return null;
    }

    public static LinkedHashMap<QName, Object> getCustomAttrsForFile(String fileName) {
        if (FILE_PROPS.containsKey(fileName)) {
            Map<String, Object> fileBasedProp = FILE_PROPS.get(fileName);
            if (fileBasedProp.containsKey("custom_attr")) {
                return (LinkedHashMap<QName, Object>) fileBasedProp.get("custom_attr");
            }
        }
        return null;
    }

    /**
     * Any stored value comes back as its toString form; a missing file or key gives null.
     */
    public static String getFileLevelProps(String fileName, String config) {
        if (FILE_PROPS.containsKey(fileName)) {
            Map<String, Object> fileBasedProp = FILE_PROPS.get(fileName);
            if (fileBasedProp.containsKey(config)) {
                return fileBasedProp.get(config).toString();
            }
        }
        return null;
    }


    /**
     * DOM and XPath are used only to find the current Security Filter param-value text. The change
     * itself is a plain string replace on the raw file, so the rest of the file keeps its
     * formatting. The result goes to webxmlOpFile.
     */
    public static void updateWebXml(String webxmlOpFile, String webxmlInFile, String outputDir) throws Exception {
        File webXml = new File(webxmlInFile);
        XPath xpath = XPathFactory.newInstance().newXPath();
        String xpathStr = "web-app/filter/filter-name[text()='Security Filter']";

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Resolves every external entity, such as a DTD, to empty input, so parsing does not fetch
        // anything over the network.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId,
                                             String systemId) throws SAXException,
                    IOException {
                LOGGER.log(Level.INFO, "Ignoring http schema parsing");
                return new InputSource(new StringReader(""));
            }
        });
        Document xmlDoc = builder.parse(webXml);
        // Matches the first filter-name whose text is exactly 'Security Filter'; its parent is the
        // filter element searched for the init-param.
        Node node = (Node) xpath.evaluate(xpathStr, xmlDoc, XPathConstants.NODE);
        Node filterNode = node.getParentNode();
        Node xmlNode = (Node) xpath.evaluate("init-param/param-value", filterNode, XPathConstants.NODE);
        String xmlFiles = xmlNode.getTextContent();
        String webInfDirSeparator = "WEB-INF" + File.separator;
        // Keeps the part of outputDir after "WEB-INF" plus the separator. For example,
        // "/app/WEB-INF/security/api" on a '/' system gives "security/api". If that marker is
        // missing, indexOf returns -1 and the substring starts at index 7.
        String dirName = outputDir.substring(outputDir.indexOf(webInfDirSeparator) + webInfDirSeparator.length());
        // Appends the new directory to the comma-separated list, for example "a.xml" becomes
        // "a.xml,security/api".
        String modifiedXmlList = xmlFiles + "," + dirName;
        LOGGER.info("web xml replacement:" + modifiedXmlList);
        Path path = Paths.get(webxmlInFile);
        String content = new String(Files.readAllBytes(path), "UTF-8");
        // String.replace changes every occurrence of the old list text anywhere in the file, not
        // only inside the matched param-value.
        content = content.replace(xmlFiles, modifiedXmlList);

        Path opath = Paths.get(webxmlOpFile);
        Files.write(opath, content.getBytes("UTF-8"));
    }


    /**
     * Exactly three arguments generate the files; exactly five also update web.xml, and any other
     * count above three just skips the web.xml step.
     */
    public static void main(String[] args) throws Exception {
        //apitools <output dir> <entity conf dir> <app conf file>
        //apitools <output dir> <entity conf dir> <app conf file> <op Webxml file> <in Webxml file>
        if (args.length < 3) {
            LOGGER.log(Level.SEVERE, "Insufficient arguments provided!");
            LOGGER.log(Level.SEVERE, "Usage: java SecurityGen <output dir> <entity conf dir> <api conf file>");
            return;
        }
        Logger.getLogger(LOGGER_NAMESPACE).setLevel(Level.WARNING); // Any logging under this level should not be printed for now
        Logger apiInterfaceLogger = Logger.getLogger(ApiInterfaceUtil.class.getName()); // Used to suppress warnings from APIInterfaceUtil
        apiInterfaceLogger.setLevel(Level.WARNING); // Any logging under this level for APIInterfaceUtil should not be printed
        // With these loggers at WARNING, the INFO messages logged during initConfig and entity
        // loading are not printed when run from main.
        Logger.getLogger(Entity.class.getName()).setLevel(Level.WARNING);
        String outputDir = args[0];
        String confDir = args[1];
        String appConfFile = null;
        if (args.length >= 3) {
            appConfFile = args[2];
        }



        File dir = new File(outputDir);
        if (!dir.exists()) {
            // The output directory is created, with any missing parents, before generation writes
            // into it.
            dir.mkdirs();
        }
        generateSecurityFiles(appConfFile, outputDir,confDir);
        if (args.length == 5) {
            String webxmlOpFile = args[3];
            String webxmlInFile = args[4];
            updateWebXml(webxmlOpFile, webxmlInFile, outputDir);
        }
    }
}
