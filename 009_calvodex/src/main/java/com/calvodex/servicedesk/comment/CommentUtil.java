/*
 * Supports comments that hang off other entities such as requests, tasks, projects, milestones,
 * solutions and custom modules. It reads the newest comment through the list API and builds a map
 * of "$Name" notification variables from a comment and its parent record. It expands and checks
 * @mentions and owner placeholders inside comment HTML, then sends mail, SMS and bell
 * notifications to the resulting users. It also caches reply counts per API request, decides
 * whether a comment setting applies to the parent entity, and pushes comment count changes to the
 * parent solution. handleMentions must run before sendNotifications, because the mention list it
 * stores on the bean is what the notification methods read.
 */
package com.calvodex.servicedesk.comment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Callers get one shared instance from getInstance. Several methods overwrite the sdpBridge field
 * just before they use it, so its value only reflects the most recent such call.
 */
public class CommentUtil {
    /**
     * Created lazily by getInstance on the first call.
     */
    private static CommentUtil commentUtil = null;
    /**
     * Reassigned by getRecentCommentAsJson, getCommentValuesMapForNotification and
     * handleCustomtriggers right before each use, so no method depends on an earlier call having
     * set it.
     */
    AeSdpBridgeInterface sdpBridge = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CommentUtil getInstance() {

        if (commentUtil == null) {
            commentUtil = new CommentUtil();
        }
        return commentUtil;
    }

    /**
     * Reduces an inline image URL to the API path of the record that owns it. It keeps what comes
     * before "/images" and then what follows "/api/v3", so the URL must contain both or the index
     * [1] access throws. Example: "/api/v3/requests/105/notes/120/images/a.png" becomes
     * "/requests/105/notes/120", which splits into five tokens. Cutting at the second-last slash
     * then gives "/requests/105", so note images resolve to their request.
     */
    public String getNormalizedSourceReqPath(String imageUrl) {
//    /api/v3/changes/21750000000406013/images/image007.png
        String urlPath = imageUrl.split("/images")[0];
//   /changes/21750000000406013
        String sourceReqPath = urlPath.split("/api/v3")[1];

        if (sourceReqPath.contains("/requests/") && sourceReqPath.contains("/notes/")) {
//Condition added to fetch parent source req path for request notes attachments
//sourceReqPath =/requests/105/notes/120/images/image007.png
            String[] sourceReqPathTokens = sourceReqPath.split("/");
//sourceReqPathTokens = ["","requests","105","notes","120","imnages","image007.png"]
            if (sourceReqPathTokens.length > 4) {
//4th index<<requests-105-notes-120>> will have the parent module id so parsing
//sourceReqPath =/requests/105/notes/120
                sourceReqPath = sourceReqPath.substring(0, sourceReqPath.lastIndexOf("/", sourceReqPath.lastIndexOf("/") - 1));
//sourceReqPath =/requests/105 //final
            }
        }
        return sourceReqPath;
    }

    /**
     * Returns only the content text of the newest comment. It returns null when moduleId is null
     * or the record has no comments.
     */
    public String getRecentComment(String module, Long moduleId) throws Exception {
        JSONObject recentCommentJSON = getRecentCommentAsJson(module, moduleId);
        return recentCommentJSON != null ? recentCommentJSON.optString("comment") : null;
    }

    /**
     * Lists "<full path>/comments" with row_count 1, sorted by created_time in descending order,
     * so the single row returned is the newest comment. The result holds "id", "comment" (taken
     * from the API's "content") and "owner" (the created_by object). It is null when moduleId is
     * null or the list is empty.
     */
    public JSONObject getRecentCommentAsJson(String module, Long moduleId) throws Exception {
        if (moduleId == null) {
            return null;
        }
        JSONObject recentCommentJSON = null;
        // The bridge class is loaded by name through reflection, and a new bridge object is made
        // on each call.
        sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        String path = sdpBridge.getFullPath(module, moduleId) + "/comments";
        JSONObject list_info = new JSONObject();
        list_info.put("row_count", "1");
        list_info.put("sort_field", "created_time");
        list_info.put("sort_order", "desc");
        // The list call runs as the current user, taken from ServiceDeskUtil.
        JSONObject response = SDPAPIUtil.invokeListAPICall("comment", list_info, path, ServiceDeskUtil.getInstance().getUserId(), true, true).er.getResultJSON(EntityOperation.GET);
        JSONObject recentComment = response.optJSONArray("comments").length() > 0 ? response.optJSONArray("comments").getJSONObject(0) : null;
        if (recentComment != null) {
            recentCommentJSON = new JSONObject();
            recentCommentJSON.put("id", recentComment.optString("id"));
            // The key is renamed here, so callers read "comment" and not "content".
            recentCommentJSON.put("comment", recentComment.optString("content"));
            recentCommentJSON.put("owner", recentComment.optJSONObject("created_by"));

        }
        return recentCommentJSON;
    }

    /**
     * Builds the variable map that replaceModuleVaribales puts into notification templates. Keys
     * are names such as "Comment", "EntityTitle" and "ParentEntityTitle". Values come from
     * getStringValue, so a missing or null field shows as "-". Any exception is printed and the
     * map is returned as filled up to that point, so a failure in the parent fetch can leave out
     * EntityOwner, EntityTitle and the parent comment keys.
     */
    public HashMap<String, Object> getCommentValuesMapForNotification(CommentBean bean) throws Exception {
        HashMap<String, Object> variables = new HashMap<String, Object>();
        sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        try {
            variables.put("EntityId", getStringValue("parentEntityID", bean));
            variables.put("Comment", getStringValue("content", bean));
            variables.put("CommentId", getStringValue("id", bean));
            variables.put("CommentOwner", getStringValue("created_by", bean));
            variables.put("CreatedTime", getStringValue("created_time", bean));
            // Base web URL, scheme plus host, that starts every entity link below.
            String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
            Entity parentEntity = Entity.getByName(bean.getParentEntity());
            boolean isCustomModule = (parentEntity instanceof SDModule && ((SDModule) parentEntity).isCustomModule());
            // The order of checks matters. Any parent entity name that merely contains "task" gets
            // the task link. The literal "custom_module" (the module definition itself) is tested
            // before records of a custom module. An entity that matches none of the branches gets
            // no EntityLink key at all.
            if (bean.getParentEntity().contains("task")) {
                variables.put("EntityLink", url + "/ui/tasks?mode=detail&from=showAllTasks&taskId=" + bean.getParentEntityId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            } else if (bean.getParentEntity().equals("project")) {
                variables.put("EntityLink", url + "/ProjectAction.do?submitaction=ViewProject&projectid=" + bean.getParentEntityId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            } else if (bean.getParentEntity().equals("milestone")) {
                variables.put("EntityLink", url + "/MileStoneAction.do?&submitaction=ViewMileStone&milestoneid=" + bean.getParentEntityId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            } else if (bean.getParentEntity().equals("solution")) {
                variables.put("EntityLink", url + "/ui/solutions?entity_id=" + bean.getParentEntityId() + "&mode=detail&PORTALID=" + MDHThreadLocal.getHelpdesk());
            } else if ("custom_module".equals(bean.getParentEntity())) {
                variables.put("EntityLink", url + "/app?PORTALID=" + MDHThreadLocal.getHelpdesk() + "#/admin/custom-modules/" + bean.getParentEntityId());
            } else if (isCustomModule) {
                // A custom module record links through the module's plural name plus the record
                // id, and opens on the comments section.
                variables.put("EntityLink", url + "/ui/modules" + "/" + ((SDModule) Entity.getByName(bean.getParentEntity())).getPluralName() + "/" + bean.getParentEntityId() + "#comments");
            }
            NavigationInfo navigationInfo;
            String path;
            // Every task-like entity is resolved through the path of "task". Other entities use
            // their own name.
            if (bean.getParentEntity().contains("task")) {
                variables.put("Entity", "task");
                path = sdpBridge.getFullPath("task", bean.getParentEntityId());
                navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
            } else {
                variables.put("Entity", bean.getParentEntity());
                path = sdpBridge.getFullPath(bean.getParentEntity(), bean.getParentEntityId());
                navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
            }
            // Fetches the parent record through the GET API at the resolved path. Owner, title and
            // the nested grandparent object are read from this record.
            EntityBeanObject parentEntityJSON = (EntityBeanObject) SDPAPIUtil.invokeGetAPI(bean.getParentEntity(), bean.getParentEntityId(), path, null, true, true, false,null).er.getData();
            // For a solution, the owner field is an array, so the owner names are joined with
            // commas. With owners A and B the value is "A,B". It is "-" when the array is missing
            // or empty.
            if (bean.getParentEntity().equals("solution")) { //Solution owner is an array
                String owner = "-";
                if (parentEntityJSON.has("owner") && parentEntityJSON.getJSONArray("owner").length() != 0) {
                    JSONArray ownerArr = parentEntityJSON.getJSONArray("owner");
                    owner = ownerArr.getJSONObject(0).getString("name");
                    for (int i = 1; i < ownerArr.length(); i++) {
                        JSONObject ownerName = ownerArr.getJSONObject(i);
                        owner = owner.concat(",").concat(ownerName.getString("name"));
                    }
                }
                variables.put("EntityOwner", owner);
            } else {
                variables.put("EntityOwner", getStringValue("owner", parentEntityJSON));
            }
            // Picks the title source. A custom module definition uses display_plural_name. A
            // custom module record uses the module's primary field and also replaces "Entity" with
            // the module's display plural name. Every other entity uses "title".
            if ("custom_module".equals(bean.getParentEntity())) {
                variables.put("EntityTitle", getStringValue("display_plural_name", parentEntityJSON));
            } else if (isCustomModule) {
                variables.put("EntityTitle", getStringValue(((SDModule) parentEntity).getPrimaryField(), parentEntityJSON));
                variables.put("Entity", ((SDModule) parentEntity).getDisplayPluralName());
            } else {
                variables.put("EntityTitle", getStringValue("title", parentEntityJSON));
            }
             // These are filled from the comment being replied to. For a top-level comment the
             // parent bean is null, and getStringValue yields "-".
             variables.put("ParentComment", getStringValue("content", bean.getParentBean()));
             variables.put("ParentCommentId", getStringValue("id", bean.getParentBean()));
             variables.put("ParentCommentOwner", getStringValue("created_by", bean.getParentBean()));
             // Names the entity one level above the commented record in the request path. It is
             // "-" when the path cannot be resolved.
             variables.put("ParentEntity", navigationInfo!=null ?navigationInfo.getParentEntity().getName():"-");
             String gpEntity = (String) variables.get("ParentEntity");
             // Requests keep their title in "subject" and other entities use "title". The block
             // below swaps in the primary field when the grandparent is a custom module.
             String gpfieldName = ("request".equals(variables.get("ParentEntity"))?"subject":"title");
             if(gpEntity != "-" && Entity.getByName(gpEntity) instanceof SDModule && ((SDModule) Entity.getByName(gpEntity)).isCustomModule())
             {
            	 gpfieldName = ((SDModule) Entity.getByName(gpEntity)).getPrimaryField();
             }
            
            // The grandparent title is read from the object nested in the parent record under the
            // grandparent's entity name. It is "-" when that object is absent.
            variables.put("ParentEntityTitle", getStringValue(gpfieldName, parentEntityJSON.optJSONObject(gpEntity)));
        }catch(Exception e){
            e.printStackTrace();
        }
        return variables;
    }

   /**
    * Turns one field of a bean or JSON object into display text. A null object returns "-", and so
    * does a key that is missing or explicitly null, because JSONObject.NULL.equals treats a plain
    * null as equal too. "owner" and "created_by" return the nested "name". Keys ending in "_time"
    * return the nested "display_value", for example created_time {"display_value": "..."} gives
    * that text. Any exception, such as a value that is not an object, also returns "-".
    */
   public String getStringValue(String variable, JSONObject commentBean){
        try {
            if(commentBean==null || JSONObject.NULL.equals(commentBean.opt(variable))){
                return "-";
            }
            if (variable.equals("owner") || variable.equals("created_by")){
                return commentBean.getJSONObject(variable).get("name").toString();
            }
            if (variable.endsWith("_time")){
                return commentBean.getJSONObject(variable).get("display_value").toString();
            }
            return commentBean.optString(variable);
        }catch(Exception e){
            e.printStackTrace();
        }
        return "-";

    }

    /**
     * Runs when a comment is added or edited. Shorthand mentions are expanded first. Then only
     * mentions that are new compared with the old content are kept, and all of them count when
     * there is no old bean. User and technician ids are merged into one list and parsed as Long,
     * so a non-numeric id throws here. Then come allowed-user validation and owner placeholder
     * expansion. The rewritten content and the final id list are written back onto the new bean.
     */
    public void handleMentions(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        CommentBean oldBean = (CommentBean)event.old_ro_beanobj;
        CommentBean commentBean = (CommentBean)event.new_beanobj;
        String comment = commentBean.getContent();
        comment = MentionsUtil.getInstance().parseShortHandMentions(comment);
        Map<String, List<String>> mentionsMap = MentionsUtil.getInstance().filterNewMentions(oldBean != null ? oldBean.getContent() : null, comment);
        List<String> mentions = null;
        if (!mentionsMap.isEmpty()) {
            mentions = mentionsMap.get("user");
            List techMentions = mentionsMap.get("technician");
            if (mentions != null && techMentions != null) {
                // addAll grows the "user" list held in mentionsMap itself, not a copy.
                mentions.addAll(techMentions);
            } else if (techMentions != null) {
                mentions = techMentions;
            }
        }
        mentions = mentions == null ? new ArrayList<String>() : mentions;
        List<Long> mentionsList = new ArrayList<Long>();
        for (String mention : mentions) {
            mentionsList.add(Long.parseLong(mention));
        }
        // Validation runs before placeholder expansion, so the owner ids that replacePlaceHolders
        // adds are not checked against the allowed-user list.
        comment = validateMentions(comment, mentionsList, apiRequest);
        comment = replacePlaceHolders(comment,mentionsList,apiRequest,mentionsMap.get("placeholder"));

        //may contain duplicates
        apiRequest.setTransientValue("mentions",new ArrayList<Long>(mentionsList));
        commentBean.setMentions(mentionsList);
        commentBean.setContent(comment);
    }



    /**
     * Replaces each owner placeholder span, such as a task owner or project owner one, with a
     * mention of every owner of the matching record. The placeholder text is compared with the
     * localized strings. For project and milestone placeholders the record id comes from the
     * entity of that name in the request path, and for the others from the request's parent
     * entity. Owner ids are added to mentionsList. Any exception ends the loop, and the comment is
     * returned with the replacements made up to that point.
     */
    private String replacePlaceHolders(String comment,List<Long> mentionsList,APIRequest apiRequest,List<String> placeholders){
      if(placeholders==null ){
          return comment;
      }
      Long[] ownerIds = null;
        try {
           for(String placeholder : placeholders){
                String module = null;
                if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.taskowner"))){
                    module = "task";
                }else if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.milestoneowner"))){
                    module = "milestone";
                }else if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.projectowner"))){
                    module = "project";
                }else if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.solutionowner"))) {
                    module = "solution";
                }
                Long moduleId = apiRequest.navigationInfo.getEntityIdInPath(("project".equals(module)||"milestone".equals(module))?module:getParentEntity(apiRequest));

                ownerIds = getOwnerId(module, moduleId);
                // The current comment is parsed again for each placeholder, so the span search
                // sees the text produced by earlier replacements.
                Document commentDoc = Jsoup.parse(comment);
                Elements elements = commentDoc.select("span[mention=\"" + placeholder + "\"]");
                for (Element element : elements) {
                    String tag = element.toString();
                    // The serialized span is located in the raw comment text, and its start and
                    // end offsets mark where copies are inserted and which slice is rewritten.
                    int index = comment.indexOf(tag);
                    int endIndex = tag.length() + index;

                    // For n owners, the tag is inserted again n-1 times, each time followed by
                    // "&nbsp". replaceFirst then fills the first remaining copy. With owners a and
                    // b the result is b's mention, "&nbsp", then a's mention. With no owners the
                    // span stays as it is.
                    for (int j = 0, ownerCount = ownerIds.length; j < ownerCount; j++) {
                        //adding separation space between multiple entries.
                        if (j > 0) {
                            comment = new StringBuilder(comment).insert(index, tag + "&nbsp").toString();
                        }
                        Long ownerId = ownerIds[j];
                        // replaceWithUser turns the span slice at the original offsets into a
                        // mention of this owner.
                        String replacedComment = MentionsUtil.getInstance().replaceWithUser(comment.substring(index, endIndex), "placeholder", placeholder,ownerId);
                        comment = comment.replaceFirst(Pattern.quote(tag), replacedComment);
                        // Each owner id is added to mentionsList at most once, even when it
                        // appears under several placeholders.
                        if(!mentionsList.contains(ownerId)){
                            mentionsList.add(ownerId);
                        }

                    }
                }

            }
        } catch (Exception e) {
           // placeholders that cannot be resolved are left in the comment as they are
        }
        return comment;
    }

    /**
     * Reads the owner column from the table that holds the entity's "owner" field, for rows whose
     * identifier column matches parentId. It returns the distinct non-null owner ids in the order
     * the rows come back. The array is empty when no row matches. The entity name must resolve to
     * an entity with an "owner" field, or the lookups here fail.
     */
    public Long[] getOwnerId(String parentModule, Long parentId) throws Exception {
        Entity parentEntity = Entity.getByName(parentModule);
        Field ownerField = parentEntity.getFieldByName("owner");
        String tableName = ownerField.getTableName();
        String primaryIDColumn = parentEntity.getIdentifierField().getColumnName();
        String ownerIDColumn = ownerField.getColumnName();

        SelectQuery moduleQuery = new SelectQueryImpl(Table.getTable(tableName));
        moduleQuery.addSelectColumn(new Column(tableName , primaryIDColumn));
        moduleQuery.addSelectColumn(new Column(tableName , ownerIDColumn));
        moduleQuery.setCriteria(new Criteria(new Column(tableName , primaryIDColumn) , parentId , 0));
        DataObject moduleDO = DataAccessUtil.getInstance().get(moduleQuery);

        ArrayList<Long> ownerIDList = new ArrayList<>();

        if(moduleDO.containsTable(tableName)) {
            Iterator moduleRows = moduleDO.getRows(tableName);
            while (moduleRows.hasNext()) {
                Row moduleRow = (Row) moduleRows.next();
                Long ownerID = (Long) moduleRow.get(ownerIDColumn);
                if(ownerID!=null && !ownerIDList.contains(ownerID)){
                    ownerIDList.add(ownerID);
                }
            }
        }
        return ownerIDList.toArray(new Long[0]);
    }



   /**
    * Fills "$Variable" markers in a notification subject or body from the map. Only keys whose
    * "$key" text occurs in the content are replaced. When isContent is true, values of keys
    * containing "Title" are HTML-encoded and their line breaks become "<br>", so a title "A\nB"
    * ends up as "A<br>B". The body is then passed through getCleanHTML. A null map returns the
    * content unchanged.
    */
   private String replaceModuleVaribales(String content,HashMap<String,Object> variableToKeyMap,Boolean isContent)throws Exception{
        if(variableToKeyMap == null){
            return content;
        }
        ArrayList<String> keys = new ArrayList<String>(variableToKeyMap.keySet());
        for(int i = 0; i < keys.size(); i++) {
            String variable = keys.get(i);
            if (content.indexOf("$"+variable) >= 0) {
                Object value =(String) variableToKeyMap.get(variable);
                if(value!=null && isContent && variable.contains("Title")) {
                    String temp = value.toString();
                    temp=XSSEncoder.getInstance().encodeHTML(temp.toString());
                    value = temp.replaceAll("\r\n|\n", "<br>");
                }
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
            }
        }
        // Strips the literal empty anchor "<a href=''></a>" from the filled template.
        content = content.replaceAll("\\<a href=''></a>","");
        if(isContent) {
            content = StringUtil.getInstance().getCleanHTML(content);
        }
        return content;
    }

    /**
     * Returns the users to be notified about the comment, or null if there are none.
     */
    private List<Long> getUsersToNotify(CommentBean newBean, CommentBean oldBean, NotificationContentForm notifyForm, HashMap variableToKeyMap) throws Exception {
        // When the form's email property is "Mentions", the recipients are the new bean's own
        // mention list, so the removal below changes that list too. Otherwise the only recipient
        // is the owner of the comment being replied to.
        List<Long> userids = notifyForm.getFormEmailProperty().equals("Mentions") ? newBean.getMentions() : new ArrayList<>(Arrays.asList(newBean.getParentBean().getCommentOwner()));
        if (userids == null) {
            return null;
        }
        if(ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()){
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            // userID is a Long, so this call is remove(Object) and drops the acting user by value,
            // not by index.
            userids.remove(userID);
        }
        if(userids.isEmpty()){
            return null;
        }
        if(userids.size() == 1){
            // With exactly one recipient, that user is also recorded on the form as its recipient.
            notifyForm.setRecipientUserID(userids.get(0));
        }
        return userids;
    }


     /**
      * For each notification type it loads the form, skips disabled forms, picks recipients,
      * adjusts the form for MSP or SCP setups, and fills subject and body from the variable map.
      * The subject is not HTML-encoded, while the body is. Each recipient then gets mail or SMS
      * depending on the form's notify mode. Exceptions are printed and not rethrown, so a failure
      * stops the remaining types without reaching the caller.
      */
     public void sendMailNotification(CommentBean newBean, CommentBean oldBean,ArrayList<String> notTypes) throws Exception {
        try{

            HashMap<String,Object> variableToKeyMap = getCommentValuesMapForNotification(newBean);//$name variables replaced with values
            for(int i = 0; i < notTypes.size(); i++) {
                NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());
                if(notifyForm.getIsenabled()) {
                    List<Long> users = getUsersToNotify(newBean, oldBean, notifyForm, variableToKeyMap); //recipients

                    if(users != null) {
                        if(ServiceDeskUtil.isMSPOrSCP()){
                            notifyForm = MSPFactory.getMSPDeskUtil().modifyNotifyFormForMSP(notifyForm, newBean);
                        }

                        String title = replaceModuleVaribales(notifyForm.getSubject(),variableToKeyMap,false);
                        String desc = replaceModuleVaribales(notifyForm.getContent(),variableToKeyMap,true);
                        String messageID = null;
                        Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                        ArrayList<String> toAddresses = new ArrayList<String>();
                        String notifyMode = notifyForm.getNotifyMode();
                        for(Long user:users) {
                            String address = ServiceDeskUtil.getInstance().getUserEMailID(user);
                            // Unless the form allows duplicates, a user whose address was already
                            // recorded for this type is skipped. Two users sharing one address
                            // then get a single mail.
                            if(!notifyForm.getIsDuplicateAddressAllowed() && address != null && toAddresses.contains(address)){
                                continue;
                            }
                            if(address != null && !"".equals(address) && !address.equals("null")){
                                toAddresses.add(address);
                            }
                            if("E-Mail".equals(notifyMode)){
                                String entityName = newBean.getParentEntity();
                                boolean shouldSendNotification = true;
                                if("project".equalsIgnoreCase(entityName) || entityName.contains("task")){
                                    // For projects and task entities, the user's own preference
                                    // for this notification type decides whether the mail goes
                                    // out. The preference is looked up under "task" for any entity
                                    // name containing "task".
                                    shouldSendNotification = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(entityName.contains("task")?"task":"project", notifyMode, user, notTypes.get(i), null);
                                }
                                if(shouldSendNotification) {
                                    if (isHTML) {
                                        // In HTML mode each recipient gets the body with
                                        // "$Username" set to their own name. The plain-text branch
                                        // sends the same body to everyone.
                                        String replacedDesc = StringUtil.getInstance().replaceNotificationVariable(desc, ServiceDeskUtil.getInstance().getUserName(user), "Username");
                                        messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, replacedDesc, null, null);
                                        toAddresses.add(address);
                                    } else {
                                        messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc, null);
                                    }
                                }
                            }else if(notifyMode.equals("SMS")){
                                String module = null;
                                Long moduleId = null;
                                Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                                // The SMS call passes a null module and id, together with the
                                // acting user's id.
                                NotificationFactory.getInstance().sendSMSNotification(module, moduleId, address, title, desc, loggedInUserID);
                            }
                        }
                        // messageID is overwritten on each mail sent, so only the id of the last
                        // mail is stored on the form.
                        if(messageID != null){
                            notifyForm.setNotificationMessageID(messageID);
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Creates bell notifications for technicians. For a reply, the entity and id are taken from
     * one level higher in the path, past the parent comment. Custom modules are skipped. Entity
     * names ending in "_task" become "task", which gives notification types such as
     * "task-comment-mention" and "task-comment-reply". One dynamic notification row covers all
     * qualifying mentioned technicians, and a separate row goes to the owner of the comment being
     * replied to.
     */
    public void sendTechSpaceNotification(NavigationInfo navigationInfo, CommentBean bean) throws Exception{

        boolean isReplies = navigationInfo.getRefField().getName().equals("replies");
        String entity = isReplies ? navigationInfo.getGrandParentInfo().getParentEntity().getName() : navigationInfo.getParentEntity().getName();
        boolean isCustomModule = Entity.getByName(entity) instanceof SDModule && ((SDModule) Entity.getByName(entity)).isCustomModule();
        if(isCustomModule) {
            return; // no bell notifications for custom modules
        }
        if(entity.endsWith("_task")){
            entity = "task";
        }
        // Despite its name, this holds the id of whichever entity was resolved above, not only a
        // project.
        Long projectId = isReplies ? navigationInfo.getGrandParentInfo().getParentId() : navigationInfo.getParentId();
        List<Long> mentions = bean.getMentions();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject dynamicNotificationDO = DataAccessUtil.getInstance().constructDataObject();
        Row notifyRow;
        if(mentions!=null){
            // The mention header row is created whenever a mention list exists, even if no user
            // row follows. The save below keeps such a header from being stored alone.
            notifyRow = TechnicianSpaceUtil.getDynamicNotificationRow(projectId, StringUtils.capitalize(entity), System.currentTimeMillis(), entity + "-comment-mention", userId);
            dynamicNotificationDO.addRow(notifyRow);
            for (Long user : mentions) {
                String entityName = bean.getParentEntity();
                boolean canSendNotifications = true;
                if(entityName.contains("task")|| entityName.equals("project")) {
                    // The preference lookup uses the bean's raw parent entity name, while the
                    // notification type uses the normalized entity name.
                    canSendNotifications = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(bean.getParentEntity(), "bell", user, entity + "-comment-mention", null);
                }
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(user) && canSendNotifications) {
                    // Each user row is linked to its header through the header row's
                    // DYNAMICNOTIFICATIONID.
                    dynamicNotificationDO.addRow(TechnicianSpaceUtil.getUserNotificationRow(notifyRow.get("DYNAMICNOTIFICATIONID"), user, false));
                }
            }
        }
        if(bean.getParentBean()!=null){
            Long commentOwner = bean.getParentBean().getCommentOwner();
            String entityName = bean.getParentEntity();
            boolean canSendNotifications = true;
            if(entityName.contains("task")|| entityName.equals("project")) {
                canSendNotifications = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(bean.getParentEntity(), "bell", commentOwner, entity + "-comment-reply", null);
            }
            // The reply notification goes out only when the parent comment's owner is a technician
            // and their preference allows it.
            if(ServiceDeskUtil.getInstance().isTechnicianCheck(bean.getParentBean().getCommentOwner()) && canSendNotifications) {

                notifyRow = TechnicianSpaceUtil.getDynamicNotificationRow(projectId, StringUtils.capitalize(entity), System.currentTimeMillis(), entity + "-comment-reply", userId);
                dynamicNotificationDO.addRow(notifyRow);
                dynamicNotificationDO.addRow(TechnicianSpaceUtil.getUserNotificationRow(notifyRow.get("DYNAMICNOTIFICATIONID"), commentOwner, false));
            }
        }
        // Rows are saved only when at least one user row was added. The cache is refreshed only
        // when the saved result contains the header table.
        if (dynamicNotificationDO.containsTable("UserNotifications")) {
            DataObject notifDos = ResourcesUtil.getInstance().add(dynamicNotificationDO);
            if (notifDos.containsTable("DynamicNotifications")) {
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
            }
        }
      }


    /**
     * Mail is sent first, with no old bean, and then the bell notifications. Mail errors are
     * caught inside sendMailNotification, while bell errors reach the caller.
     */
    public void sendNotifications(CommentBean bean, NavigationInfo navigationInfo,ArrayList<String> notTypes) throws Exception{
        sendMailNotification(bean,null,notTypes);
        sendTechSpaceNotification(navigationInfo,bean);
    }


    /**
     * Fires project custom triggers only for comments on a project that came from a client
     * request. An ADD event maps to "CommentAdded" and any other event type to "CommentUpdated".
     * The project record is fetched and passed together with the event's differing values.
     */
    public void handleCustomtriggers(EntityEvent event) throws Exception{
        sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        CommentBean bean = (CommentBean)event.new_beanobj;
        if("project".equals(bean.getParentEntity()) && event.request.requestPolicy.fromClient){
            String operation = ("ADD".equals(event.getType().name()) ? "CommentAdded" : "CommentUpdated");
            EntityBeanObject projectJSON = (EntityBeanObject) SDPAPIUtil.invokeGetAPI(bean.getParentEntity(), bean.getParentEntityId(), null, null, true, true, false,null).er.getData();
            sdpBridge.invokeProjectCustomTrigger(bean.getParentEntity(), operation, null, projectJSON, event.differingValues, bean.getEntityOrRelationName(), event.new_beanobj);

        }
    }

    /**
     * Always selects the comment's PARENTID. Approval clarification comments also need their
     * COMMENTID and APPROVALID from ApprovalClarification.
     */
    public void addSelectColumnsForReplies(Entity entity, SelectQuery query) {
        String entityName = entity.getName();
        query.addSelectColumn(Column.getColumn("Comments", "PARENTID"));
        if ("approval_clarification".equals(entityName))		{

            query.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
            query.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
        }

    }


    /**
     * Counts the replies under a comment, using one grouped query per API request. The first call
     * counts rows per PARENTID for every id in the "idsList" transient value, or only for
     * commentId when that value is absent, and caches the result as "replyCountMap". Later calls
     * in the same request only read the map. That means the isOnlyPublic flag of the first call
     * applies to all of them, and any id outside the first batch gets 0. Example: idsList [10, 11]
     * with rows (10, 3) gives 10→3 and 11→0.
     */
    public Long getReplyCount(Long commentId, boolean isOnlyPublic) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<Long, Long> replyCountMap = (HashMap<Long, Long>) apiRequest.getTransientValue("replyCountMap");

        if (replyCountMap == null) {

            replyCountMap = new HashMap<>();
            Object[] ids = {commentId};

            if (apiRequest.getTransientValue("idsList") != null) {
                ids = (Object[]) apiRequest.getTransientValue("idsList");
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("Comments"));
            query.addSelectColumn(Column.getColumn("Comments", "PARENTID"));
            query.addSelectColumn(Column.getColumn("Comments", "COMMENTID").count());

            // Matches PARENTID against the whole id array. The public-only filter is added with
            // "and" when isOnlyPublic is set.
            Criteria c = new Criteria(Column.getColumn("Comments", "PARENTID"), ids, 8);
            if (isOnlyPublic) {
                c = c.and(new Criteria(Column.getColumn("Comments", "ISPUBLIC"), true, 0));
            }

            query.setCriteria(c);
            query.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("Comments", "PARENTID"))));
            List<Object[]> countRows = DButilities.getInstance().executeAndGetValueFromDB(query, false);

            for (int i = 0, size = countRows.size(); i < size; i++) {
                Object[] row = countRows.get(i);
                // The count column is cast to int and widened to Long, so the query layer must
                // return the count as an Integer.
                replyCountMap.put((Long) row[0], Long.valueOf((int) row[1]));
            }
            apiRequest.setTransientValue("replyCountMap", replyCountMap);
        }

        // A comment with no replies has no grouped row, so it reports 0.
        return replyCountMap.get(commentId) != null ? replyCountMap.get(commentId) : 0l;
    }


    /**
     * Reads the raw COMMENT column for one comment id. It returns null when no row matches, and
     * otherwise the first Comments row.
     */
    public String getComment(Long id) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Comments"));
        sql.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
        sql.addSelectColumn(Column.getColumn("Comments", "COMMENT"));
        sql.setCriteria(new Criteria(Column.getColumn("Comments", "COMMENTID"), id, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        if (dob.isEmpty()) {
            return null;
        }
        Row row = dob.getRow("Comments");
        return row.getString("COMMENT");
    }


    /**
     * Keeps only mentions of users that the "<request path>/mentions" list returns for the ids
     * given. Requests under projects, custom_module or a custom module path are checked against
     * users, and all others against technicians. Rejected ids are removed from mentionsList in
     * place, and their markup is removed from the comment under the "user" key. The lookup asks
     * for at most 100 rows.
     */
    public String validateMentions(String comment, List<Long> mentionsList,APIRequest apiRequest) throws Exception {
        if (mentionsList.isEmpty()) {
            return comment;
        }
        List<Long> restrictedMentionsList = new ArrayList<>();
        String firstToken = apiRequest.firstTokenInPath;
        Entity cmEntity = Entity.getByPath("/"+firstToken);
        boolean isCustomModule = (cmEntity instanceof SDModule && ((SDModule) cmEntity).isCustomModule());
        Entity referEntity =  ("projects".equals(firstToken)||"custom_module".equals(firstToken)||isCustomModule) ? Entity.getByName("user"): Entity.getByName("technician");

        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", "id");
        searchCriteria.put("condition", "in");
        searchCriteria.put("values", mentionsList.toArray());

        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", searchCriteria);
        listInfo.put("row_count",100);

        List<Long> allowedMentionsList = CommonUtil.getInstance().getUserList(referEntity.getName(), apiRequest.reqPath + "/mentions", listInfo);
        for (int i = 0, size = mentionsList.size(); i < size; i++) {
            if (!allowedMentionsList.contains(mentionsList.get(i))) {
                    restrictedMentionsList.add(mentionsList.get(i));
            }
        }

        if (!restrictedMentionsList.isEmpty()) {
            // removeAll drops every copy of a rejected id, including duplicates.
            mentionsList.removeAll(restrictedMentionsList);
            Map mentionsMap = new HashMap<>();
            mentionsMap.put("user", restrictedMentionsList);
            comment = MentionsUtil.getInstance().removeMentions(comment, mentionsMap);
        }
        return comment;
    }

    /**
     * Returns false when there is no request or no parent entity can be resolved. It also returns
     * false for mentions on solutions when the current user is not a technician. The field name
     * defaults to "comments". When the requested entity descends from comment, the parent's
     * standalone CRUD field that refers to that entity is used instead.
     */
    public boolean isConfigSupported(String config, APIRequest apiRequest) throws Exception {
        if (apiRequest == null || getParentEntity(apiRequest) == null) {
            return false;
        }
        String entityName = getParentEntity(apiRequest);
        if ("solution".equalsIgnoreCase(entityName) && "mentions".equalsIgnoreCase(config)) {
            boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();
            if (!isTechnician) {
                return false;
            }
        }
        String fieldName = "comments";
        if (apiRequest.entity.isDescendantOf(Entity.getByName("comment"))) {
            List<Field> standaloneCRUDFields = EntityFields.getStandaloneCrudFields(Entity.getByName(entityName));
            for (Field field : standaloneCRUDFields) {
                if (apiRequest.entity.getName().equals(field.getRefEntityName())) {
                    fieldName = field.getName();
                    break;
                }
            }
        }
        return isConfigSupported(config, entityName, fieldName, apiRequest);
    }

    /**
     * For "base_task", the check is moved to the real owning entity two levels up in the path, or
     * three levels up for replies, but only when that entity has the field. Otherwise "base_task"
     * is kept. A null request falls back to the current request from APIContext.
     */
    public Boolean isConfigSupported(String config, String entityName, String fieldName, APIRequest apiRequest) throws Exception {
        if (entityName.equals("base_task")) {
            if (apiRequest == null) {
                apiRequest = APIContext.getAPIRequest();
            }
            String parentName = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
            if (apiRequest.reqPath != null && apiRequest.reqPath.endsWith("replies")) {
                parentName = apiRequest.navigationInfo.getGrandParentInfo().getGrandParentInfo().getParentEntity().getName();
            }
            entityName = (Entity.getByName(parentName).getFieldByName(fieldName) != null) ? parentName : entityName;
        }
        return CommonUtil.getInstance().isConfigSupported(config, entityName, fieldName);

    }

    /**
     * Resolves which entity the comment belongs to. Approval replies read the transient
     * "parentEntityName". Allowed-values calls and replies skip the parent comment and use the
     * entity one level higher. Other routed requests use the navigation parent, and requests
     * without navigation info fall back to the transient value.
     */
    public String getParentEntity(APIRequest apiRequest) throws Exception {
        String parentEntity = null;
        if (apiRequest.reqPath != null && apiRequest.reqPath.contains("approval") && apiRequest.reqPath.endsWith("replies")) {
            parentEntity = (String) apiRequest.getTransientValue("parentEntityName");
        } else if ("allowed_values".equals(apiRequest.convenienceOperationName) || (apiRequest.navigationInfo != null && "replies".equals(apiRequest.navigationInfo.getRefField().getName()))) {
            parentEntity = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
        } else if (apiRequest.navigationInfo != null) {
            parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
        } else {
            parentEntity = (String) apiRequest.getTransientValue("parentEntityName");
        }
        return parentEntity;
    }

    /**
     * When the navigation parent already carries "content", it is a comment and is cached as
     * "parentCommentBean". Otherwise an external request loads the parent comment by id once.
     * Internal calls and requests that already have a cached bean are left as they are.
     */
    public void setParentCommentBean(APIRequest apiRequest, Long parentId, Entity entity) throws Exception {

        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentBean().has("content")) {
            apiRequest.setTransientValue("parentCommentBean", apiRequest.navigationInfo.getParentBean());
        } else if(!apiRequest.isInternalCall() && apiRequest.getTransientValue("parentCommentBean") == null) {
            CommentBean parentCommentBean = (CommentBean) SDPAPIUtil.getEntityBeanObject(entity.getName(),parentId);
            apiRequest.setTransientValue("parentCommentBean", parentCommentBean);
        }
    }

    /**
     * Reads the parent entity's "comments" sub-configuration. It returns true only when
     * "private_user_criteria" is present and not null, parses into a rule, the current user's
     * record loads, and the rule evaluates true against that record.
     */
    public Boolean canUserCommentPrivate(APIRequest apiRequest) throws Exception {

        String entity=getParentEntity(apiRequest);
        JSONObject ppmCritJSON = SDConfigurationUtil.getSubEntityConfigurations(entity,"comments");
        if (!ppmCritJSON.has("private_user_criteria") || ppmCritJSON.get("private_user_criteria") == JSONObject.NULL) {
            return false;
        }
        Entity userEntity = Entity.getByName("user");
        JSONArray configCriteria = ppmCritJSON.getJSONArray("private_user_criteria");
        Rule rule = RuleParser.getRule(configCriteria, new EntityRuleValidator(userEntity, null));
        EntityBeanObject userBean = (EntityBeanObject) SDPAPIUtil.getRefEntityPartialData(userEntity, apiRequest.userId);
        if (rule == null || userBean == null || !rule.eval(new EntityDOHolder(userEntity, null, userBean))) {
            return false;
        }
        return true;
    }

    /**
     * Builds a one-key payload telling the solution which count to adjust. Public comments use
     * "public_comment_count_increase" and private ones "private_comment_count_increase". The value
     * is false on delete and true on add, so a deleted private comment gives
     * {"private_comment_count_increase": false}.
     */
    public static JSONObject updateCommentsCountObj(boolean isPublic,Boolean isDelete) throws Exception {

            JSONObject solObj = new JSONObject();
            if(isPublic){
                if(isDelete){
                    solObj.put("public_comment_count_increase",false);
                }else{
                    solObj.put("public_comment_count_increase",true);
                }

            }else{
                if(isDelete){
                    solObj.put("private_comment_count_increase",false);
                }else{
                    solObj.put("private_comment_count_increase",true);
                }
            }

        return solObj;
    }
    /**
     * Sends an internal UPDATE to the solution handler with the convenience operation
     * "update_comment_count". The solution id comes from one level higher in the path when there
     * is a grandparent, as for replies, and otherwise from the parent. Only ADD and DELETE events
     * build a payload. A delete reads is_public from the old bean and also passes the comment id,
     * and an add reads it from the new bean.
     */
    public void updateSolCommentCount(EntityEvent entityEvent,EventType eventType) throws Exception{
        APIRequest apiRequest = entityEvent.request;
        Long parentId = apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
        Long commentId = apiRequest.entityId;
        Boolean isPublic;
        Entity parent = Entity.getByName("solution");
        APIHandler handler = EntityLocator.getEntityHandler(parent);
        JSONObject solObj = null;
        if(eventType==EventType.DELETE){

            isPublic =(Boolean) entityEvent.old_ro_beanobj.getBoolean("is_public");
            solObj = CommentUtil.getInstance().updateCommentsCountObj(isPublic,true);
            solObj.put("commentId",commentId);
        }else if(eventType==EventType.ADD){
            isPublic =(Boolean) entityEvent.new_beanobj.getBoolean("is_public");
            solObj = CommentUtil.getInstance().updateCommentsCountObj(isPublic,false);
        }
        APIRequest parentRequest = APIRequest.getInstance(new InputData(solObj, parent, parentId), null, true, EntityOperation.UPDATE);
        // The solution update does not begin a new transaction of its own.
        parentRequest.beginNewTxn = false;
        parentRequest.convenienceOperationName = "update_comment_count";
        handler.handleAPICall(parentRequest);

    }

    /**
     * Adds an entry for the placeholder text to the allowed values, with the default profile
     * picture and type "placeholder". The "placeholder" type is what replacePlaceHolders later
     * expands into owner mentions.
     */
    public void includeInMentionsList(String placeholder, AllowedValues allowedValuesList) throws Exception{
        HashMap<String,Object> placeholderMap = new HashMap<>();
        placeholderMap.put("profile_pic",MentionsUtil.getInstance().getDefaultProfilePicObj());
        placeholderMap.put("type","placeholder");
        placeholderMap.put("name",placeholder);
        allowedValuesList.add(placeholderMap);

    }



}
