/*
 * Builds and holds one secured URL entry that JAXB writes as a "url" XML element using field
 * access, with attributes for the path regex, roles, method and scopes, and nested throttle, file
 * and param elements. getURLsForOperation calls getURLHelper once per entity path, or once for a
 * child URL. getURLHelper copies a SecurityOperation's method, roles, throttles and flags, then
 * lets the operation's securityAttrs JSON override them, then adds params and, for top-level URLs
 * only, applies SecuritySettings. Transient fields carry operation metadata that JAXB leaves out
 * of the XML. Some accessors check SecurityGen.getProductCode(), so output for the "op" product
 * drops internal and operation-type but keeps user_type.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

@XmlRootElement(name = "url")
@XmlAccessorType(XmlAccessType.FIELD)
public class URL {

  transient private static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

  @XmlAttribute
  String path;

  @XmlAttribute
  String roles;

  @XmlAttribute
  String method;

  /**
   * Defaults to the string "true", so a plain new URL is internal until setInternal or
   * getURLHelper changes it.
   */
  @XmlAttribute
  String internal = "true";

  @XmlAttribute
  String apiscope = null;

  @XmlElement(name="throttles")
  SecurityURL.ThrottleConfig throttleConfig;

  /**
   * Transient, so only throttleConfig is written to XML; this list is carried from the operation
   * for later processing.
   */
  transient List<SecurityURL.Throttle> throttleList;

  @XmlElement(name="file")
  File fileElement;
  
  @XmlElement(name = "param")
  List<Param> params;

  @XmlAttribute
  String api = null;

  @XmlAttribute
  String authentication = null;

  @XmlAttribute
  String user = null;

  /**
   * These three come from securityAttrs and are transient, so JAXB never writes them even when
   * set.
   */
  transient String duration = null;
  transient String threshold = null;
  transient String lockPeriod = null;

  @XmlAttribute(name = "oauthscope")
  String oauthScope = null;

  @XmlAttribute(name="org-oauthscope")
  String orgOauthScope = null;

  @XmlAttribute(name = "operation-type")
  String operationType = null;

  /**
   * Collects any XML attributes that have no mapped field on read, and writes them back on output;
   * getURLHelper fills it from the operation's customAttrs.
   */
  @XmlAnyAttribute
  Map<QName, Object> customAttrs;

  @XmlAttribute(name = "user_type")
  String userType = null;

  public transient String operationName = null;
  public transient String operationInternalName = null;
  public transient String entityName = null;
  public transient Entity.EntityType entityType = null;
  public transient String topLevelEntityName = null;
  public transient Boolean implied = false;
  public transient Boolean isConvenienceOp = false;
  public transient Boolean bulk = false;

  /**
   * Copied from the operation; setParamsNeededForOperation reads it to decide whether edit and
   * delete URLs need the ids param.
   */
  transient boolean withoutID = false;

  /**
   * Set by setParamsNeededForOperation or for bulk convenience operations, and passed down because
   * a child whose parent has it set gets it too.
   */
  transient boolean includeIdsParam=  false;

  /**
   * Keyed by lowercase HTTP method; getURLHelper lowercases before lookup, so "POST" gives
   * "CREATE", and a method not listed, such as "patch", gives null.
   */
  public static final Map<String, String> OPERATION_TYPE_MAP;

  static {
    Map<String, String> tempMap = new HashMap<>();
    tempMap.put("post", "CREATE");
    tempMap.put("get", "READ");
    tempMap.put("put", "UPDATE");
    tempMap.put("delete", "DELETE");
    OPERATION_TYPE_MAP = Collections.unmodifiableMap(tempMap);
  }

  /**
   * Only creates an empty File element when asked; otherwise fileElement stays null and no file
   * element is written.
   */
  public URL(boolean fileParamNeeded) {
    if (fileParamNeeded) {
      this.fileElement = new File();
    }
  }
  public URL() {
  }

  public void setInternal(String internal) {
    this.internal = internal;
  }

  public void setInternal(Boolean internal) {
    this.internal = String.valueOf(internal);
  }

  public void removeInternal() {
    this.internal = null;
  }

  /**
   * For product code "op" this returns null whatever is stored, so the internal attribute is
   * dropped for that product.
   */
  public String getInternal() {
    return (("op").equals(SecurityGen.getProductCode())) ? null : this.internal;
  }

  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  public String getAuthentication() { return this.authentication; }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return this.user;
  }

  public void setThreshold(String threshold) {
    this.threshold = threshold;
  }

  public String getThreshold() { return this.threshold; }

  public void setLockPeriod(String lockPeriod) {
      this.lockPeriod = lockPeriod;
  }

  public String getLockPeriod() { return this.lockPeriod; }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public String getDuration() {return this.duration; }

  public void addParam(Param param) {
    if (this.params == null) {
      this.params = new ArrayList<>();
    }
    this.params.add(param);
  }

  /**
   * Replaces the list with the caller's reference, so later addParam calls also change the
   * caller's list; a null argument leaves params null.
   */
  public void setParamList(List<Param> paramList){
    if(this.params == null){
      this.params = new ArrayList<>();
    }
    this.params = paramList;
  }

  /**
   * After this call params is never null, even when paramList is null.
   */
  public void addParams(List<Param> paramList) {
    if (this.params == null) {
      this.params = new ArrayList<>();
    }
    if (paramList != null) {
      this.params.addAll(paramList);
    }
  }

  public List<Param> getParamList() {
    return this.params;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getAPIScope() {
    return apiscope;
  }

  public String getOauthScope(){
    return oauthScope;
  }

  public String getOrgOauthScope() {
    return orgOauthScope;
  }
  
  public void setAPIScope(String apiscope) {
    this.apiscope = apiscope;
  }

  public void setOauthScope(String oauthScope) {
    this.oauthScope = oauthScope;
  }

  public void setOrgOauthScope(String orgOauthScope) {
    this.orgOauthScope = orgOauthScope;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getRoles() {
    return roles;
  }

  public void setRoles(String roles) {
    this.roles = roles;
  }

  public void setOperationType(String opType) {
    // Ignores opType for product code "op", so no operation-type is stored there.
    this.operationType = (("op").equals(SecurityGen.getProductCode())) ? null : opType;
  }

  public String getOperationType() {
    return this.operationType;
  }

  public void setUserType(String userType) {
    // The reverse of setOperationType: user_type is kept only for product code "op" and cleared
    // for every other product.
    this.userType = (("op").equals(SecurityGen.getProductCode())) ? userType : null;
  }

  public String getUserType() {
    return this.userType;
  }

  public String getOperationName() {
    return this.operationName;
  }

  public void setOperationName(String opName) {
    this.operationName = opName;
  }

  public SecurityURL.ThrottleConfig getThrottleConfig() {
    return throttleConfig;
  }

  public List<SecurityURL.Throttle> getThrottleList() {
    return throttleList;
  }

  public Map<QName, Object> getCustomAttrs() {
    return customAttrs;
  }

  public void setCustomAttrs(Map<QName, Object> customAttrs) {
    this.customAttrs = customAttrs;
  }

  public Entity.EntityType getEntityType() {
    return this.entityType;
  }

  /**
   * Requires operationName to be set first, since it is dereferenced without a null check;
   * getURLHelper calls setOperationName just before this. It only ever turns includeIdsParam on,
   * never off.
   */
  public void setParamsNeededForOperation(SecurityOperation op, URL parentURL) {

    if (op.getName().equalsIgnoreCase("images") && op.getMethod().equalsIgnoreCase("post")) {
      this.fileElement = getFileElementForImagesOperation();
    }

    // Ids are needed for edit or delete on an entity that is not SETTINGS and has no ID in the
    // path, for any "_links" operation, or when the parent is a bulk convenience operation or
    // already includes ids.
    if ((operationName.equalsIgnoreCase("edit") && withoutID && this.getEntityType() != Entity.EntityType.SETTINGS) ||
            operationName.equalsIgnoreCase("delete") && withoutID && this.getEntityType() != Entity.EntityType.SETTINGS ||
            operationName.equalsIgnoreCase("_links") || (parentURL != null && (parentURL.isConvenienceOp && parentURL.bulk)) ||
            (parentURL != null && parentURL.includeIdsParam)) {

      this.includeIdsParam=  true;
    }

  }

  /**
   * Fixed upload rules for image POSTs; getURLHelper may later change maxSize from file_max_size
   * and force allowEmptyFile to "false" from exclude_empty.
   */
  private File getFileElementForImagesOperation() {
    File file = new File();
    file.name = "input_image";
    file.contentType = "image_inline";
    file.maxSize = "3000";
    file.allowEmptyFile = "false";
    file.allowedExtensions = "gif,png,jpeg,jpg,bmp";

    Filename filename = new Filename();
    filename.fileNameRegex = "filename";
    filename.fileNameMaxLen = "100";

    file.filename = filename;

    return file;
  }

  /**
   * Order matters: path and roles first, then the flags that setParamsNeededForOperation reads,
   * then securityAttrs overrides, then params, and last the settings, which apply only when there
   * is no parent.
   */
  private static URL getURLHelper(SecurityOperation op, Entity entity, String path, URL parentURL) throws Exception {
    URL url = new URL();
    url.setMethod(op.getMethod());
    url.setOperationType(URL.OPERATION_TYPE_MAP.get(op.getMethod().toLowerCase()));
    path = URL.constructPath(op, entity, path);
    url.setPath(path);

    // Blank roles are dropped but kept roles are not trimmed; for example ["admin", " ", "user"]
    // gives "admin,user", and all-blank input gives "".
    ArrayList<String> rolesToConsider = new ArrayList<>();
    for (String role : op.getRoles()) {
      if (!role.trim().isEmpty()) {
        rolesToConsider.add(role);
      }
    }
    String roles = null;
    if (rolesToConsider.isEmpty()) {
      roles = "";
    } else {
      roles = StringUtils.join(rolesToConsider.toArray(), ",");
    }

    url.setRoles(roles);

    url.throttleConfig = op.throttleConfig;
    url.throttleList = op.throttleList;
    url.setCustomAttrs(op.customAttrs);

    // Default visibility: an unpublished entity gives internal "true". The publish_api key below
    // can override this.
    url.setInternal(Boolean.valueOf(!(entity.isAPIPublished())));

    String apiScope = null;
    String oauthScope = null;
    String orgOauthScope = null;
    String authentication = null;
    String user = null;

    String duration = null;
    String threshold = null;
    String lockPeriod = null;
    String userType = null;
    String contentType = null;
    String excludeEmpty = null;
    String fileMaxSize = null;

    url.withoutID = op.isWithoutID();
    url.implied = op.isImplied();
    url.entityName = entity.getName();
    url.entityType = entity.getEntityType();
    url.isConvenienceOp = op.isConvenienceOperation();
    url.bulk = op.isBulk();

    // Picks the top-level name in priority order: "user" for known user entities, then a non-blank
    // group, then the entity's own name.
    if (SecurityGen.getUserEntityNames().contains(url.entityName)) {
      url.topLevelEntityName = "user";
    } else if (entity.getGroup() != null && !entity.getGroup().trim().isEmpty()) {
      url.topLevelEntityName = entity.getGroup();
    } else {
      url.topLevelEntityName = entity.getName();
    }

    url.setOperationName(op.getName());
    url.operationInternalName = op.getInternalName();

    url.setParamsNeededForOperation(op, parentURL);

    // A bulk convenience operation sets the flag on itself as well, since
    // setParamsNeededForOperation only looks at the parent's bulk flag.
    if(url.isConvenienceOp && url.bulk){
      url.includeIdsParam = true;
    }

    if(op.securityAttrs != null && op.securityAttrs.length() != 0) {
      // org.json optString returns "" for a missing key, and the empty-to-null steps below turn
      // that into null, so JAXB writes no attribute for it.
      apiScope = op.securityAttrs.optString("api_scope");
      oauthScope = op.securityAttrs.optString("oauthscope");
      orgOauthScope = op.securityAttrs.optString("org_oauthscope");
      authentication = op.securityAttrs.optString("authentication");
      user = op.securityAttrs.optString("user");
      duration = op.securityAttrs.optString("duration");
      threshold = op.securityAttrs.optString("threshold");
      lockPeriod = op.securityAttrs.optString("lock-period");
      userType = op.securityAttrs.optString("user_type");

      //Special Case for upload support for images
      excludeEmpty = op.securityAttrs.optString("exclude_empty");
      fileMaxSize = op.securityAttrs.optString("file_max_size");
      contentType = op.securityAttrs.optString("content_type");

      // Start of setting values for respective attributes
      url.setAPIScope(apiScope != null && apiScope.isEmpty() ? null : apiScope);
      url.setOauthScope(oauthScope != null && oauthScope.isEmpty() ? null : oauthScope);
      url.setOrgOauthScope(orgOauthScope != null && orgOauthScope.isEmpty() ? null : orgOauthScope);
      url.setAuthentication(authentication != null && authentication.isEmpty() ? null : authentication);
      url.setUser(user != null && user.isEmpty() ? null : user);
      url.setDuration(duration != null && duration.isEmpty() ? null : duration);
      url.setThreshold(threshold != null && threshold.isEmpty() ? null : threshold);
      url.setLockPeriod(lockPeriod != null && lockPeriod.isEmpty() ? null : lockPeriod);
      // Checked with has() so a missing key keeps the entity-based default; publish_api true gives
      // internal "false".
      if (op.securityAttrs.has("publish_api")) {
        url.setInternal(Boolean.valueOf(!(op.securityAttrs.optBoolean("publish_api"))));
      }
      url.setUserType(userType != null && userType.isEmpty() ? null : userType);

      // fileElement is only set here when setParamsNeededForOperation built it for an images POST,
      // so other operations skip these overrides.
      if (url.fileElement != null) {
        if ("true".equals(excludeEmpty)) {
          url.fileElement.allowEmptyFile = "false";
        }

        if (fileMaxSize != null && !fileMaxSize.isEmpty()) {
          url.fileElement.maxSize = fileMaxSize;
        }
      }
      //End Of Setting values
    }

    JSONArray paramsArr = op.getParams();
    //Added to process param
      Param.getParams(paramsArr, url);

    // Only top-level URLs get settings here; child URLs built with a parent skip this step.
    if(parentURL == null){
      SecuritySettings.setUrlSettings(url);
    }

    return url;
  }

  /**
   * Several paths give one URL each, but only for a top-level call; with a parent, or with no
   * paths list, one URL is built from entity.getPath(). An empty paths list with no parent gives
   * an empty result.
   */
  public static ArrayList<URL> getURLsForOperation(SecurityOperation op, Entity entity, URL parentURL) throws Exception {
    LOGGER.info("get url for operation : " + op.getName() + " - " + entity.getName());
    ArrayList<URL> toRet = new ArrayList<>();
    List<String> paths = entity.getPaths();

    if (paths != null && parentURL == null) {
      for (String path : paths) {
        URL toAdd = URL.getURLHelper(op, entity, path, parentURL);
        toRet.add(toAdd);
      }
    } else {
      toRet.add(URL.getURLHelper(op, entity, entity.getPath(), parentURL));
    }
    return toRet;
  }

  /**
   * Copies a URL, turning empty strings into null for most attributes. fileElement, throttleConfig
   * and throttleList are shared by reference, and params are rebuilt through Param.getNewParam.
   * Fields it does not assign, such as customAttrs, entityType, withoutID and includeIdsParam,
   * keep their defaults on the copy.
   */
  public static URL getNewURL(URL url) {

    URL toRet = new URL();

    toRet.api = ((url.api != null && url.api.isEmpty()) ? null : url.api);
    toRet.apiscope = ((url.apiscope != null && url.apiscope.isEmpty()) ? null : url.apiscope);
    toRet.authentication = ((url.authentication != null && url.authentication.isEmpty()) ? null : url.authentication);
    toRet.duration = ((url.duration != null && url.duration.isEmpty()) ? null : url.duration);
    toRet.entityName = url.entityName;
    toRet.fileElement = url.fileElement;
    toRet.internal = ((url.internal != null && url.internal.isEmpty()) ? null : url.internal);
    toRet.lockPeriod = ((url.lockPeriod != null && url.lockPeriod.isEmpty()) ? null : url.lockPeriod);
    toRet.method = url.method;
    toRet.operationName = url.operationName;
    toRet.operationType = ((url.operationType != null && url.operationType.isEmpty()) ? null : url.operationType);
    toRet.path = url.getPath();
    toRet.roles = url.roles;
    toRet.threshold = ((url.threshold != null && url.threshold.isEmpty()) ? null : url.threshold);
    toRet.user = ((url.user != null && url.user.isEmpty()) ? null : url.user);
    toRet.userType = ((url.userType != null && url.userType.isEmpty()) ? null : url.userType);

    toRet.oauthScope = url.oauthScope;
    toRet.orgOauthScope = url.orgOauthScope;
    // Assigned again without the empty-to-null step, so the copy ends up with the source value as
    // it is.
    toRet.operationType = url.operationType;
    toRet.topLevelEntityName = url.topLevelEntityName;
    toRet.implied = url.implied;
    toRet.isConvenienceOp = url.isConvenienceOp;
    toRet.bulk = url.bulk;

    toRet.throttleConfig = url.throttleConfig;
    toRet.throttleList = url.throttleList;

    ArrayList<Param> params = (ArrayList<Param>) url.params;

    if (params != null) {
      for (Param param : params) {
        toRet.addParam(Param.getNewParam(param));
      }
    }

    // Unlike getURLHelper, settings are applied to every copy, whatever its parent.
    SecuritySettings.setUrlSettings(toRet);
    return toRet;
  }

  /**
   * All three overloads ignore everything but the base path, which comes from the argument, the
   * entity or the URL, and the operation.
   */
  public static String constructPath(SecurityOperation op, Entity entity, String path) {

    return constructPathHelper(path, op);
  }

  public static String constructPath(SecurityOperation op, Entity entity) {

    String path = entity.getPath();

    return constructPathHelper(path, op);
  }
  public static String constructPath(SecurityOperation op, URL url) {

    String path = url.getPath();

    return constructPathHelper(path, op);
  }

  // Builds the path regex: optional/required id, convenience operation name and metainfo suffix
  private static String constructPathHelper(String path, SecurityOperation op) {

    // With no base path there is nothing to build, so the caller gets a null path.
    if (path == null || path.isEmpty()) {
      return null;
    }

    // With base "/api/v3/items", an OPTIONAL id gives "/api/v3/items(/(\d+))?", and any other
    // required mode gives "/api/v3/items/(\d+)". With NOT_REQUIRED, "/(\d+)" is still added unless
    // the operation is marked without ID.
    if (op.id != SecurityOperation.URL_PART.NOT_REQUIRED) {
      if (op.id == SecurityOperation.URL_PART.OPTIONAL) {
        path += "(/(\\d+))?";
      } else {
        if (!path.endsWith("/")) {
          path += "/";
        }

        path += "(\\d+)";
      }
    } else if (!op.isWithoutID()) {
      path += "/(\\d+)";
    }

    // The name is lowercased and passed through constructOperationRegex, so a convenience
    // operation "Close" adds "/(_?)close".
    if(op.isConvenienceOperation()) {
      String operationRegex = op.getName().toLowerCase();

      if (!operationRegex.isEmpty()) {
        path += "/";
        path += constructOperationRegex(operationRegex);
      }
    }

    // Follows the same rule as the id: OPTIONAL gives "(/(_?)metainfo)?", and any other required
    // mode adds a slash if one is missing, then "(_?)metainfo".
    if (op.metaInfo == SecurityOperation.URL_PART.NOT_REQUIRED) {
      //Do nothing
    } else {
      String metaOperation = constructOperationRegex("metainfo");
      if (op.metaInfo == SecurityOperation.URL_PART.OPTIONAL) {
        path += "(/" + metaOperation + ")?";
      } else {
        if (!path.endsWith("/")) {
          path += "/";
        }

        path += metaOperation;
      }
    }

    return path;
  }

  /**
   * Adds an optional leading underscore unless the name already starts with "_" or "(": "metainfo"
   * becomes "(_?)metainfo", while "_links" is unchanged.
   */
  public static String constructOperationRegex(String operationRegex) {

    String path = operationRegex;
    if (!operationRegex.startsWith("_") && !operationRegex.startsWith("(")) {
      path = "(_?)" + operationRegex;
    }

    return path;
  }
}
