/*
 * Converts comment mentions between a bracketed shorthand, such as @[user:42] or @[name], and HTML
 * span elements that carry mention-type and mention attributes, and reads or rewrites those spans
 * with Jsoup. parseShortHandMentions turns shorthand into spans. parseMentions and
 * filterNewMentions collect span values grouped by type. removeMentions, updateMention,
 * replaceWithUser and setUserIdForMention select spans by type and value, then return the body's
 * inner HTML after the shared pretty-print helper. The profile picture methods return a media
 * object whose content-url points under a comments/mentions API path, or at the default image of
 * the user profile_pic field.
 */
package com.calvodex.servicedesk.comment.mentions;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class MentionsUtil {
    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static MentionsUtil mentionsUtil = null;
    private final Logger logger = Logger.getLogger(MentionsUtil.class.getName());

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static MentionsUtil getInstance() throws Exception {
        if (mentionsUtil == null) {
            mentionsUtil = new MentionsUtil();
        }
        return mentionsUtil;
    }

    /**
     *
     * @param comment mention appended comment
     * @return map with "type and mentions" as key-value
     */

    public Map<String, List<String>> parseMentions(String comment) {
        // Keys are lowercased mention types and values are distinct mention values in document
        // order. A type with no spans gets no key.
        Map<String, List<String>> returnMap = new HashMap<>();

        Document commentDoc = Jsoup.parse(comment);
        // The selector only requires a mention attribute. A span without mention-type is filed
        // under the empty-string key, because Jsoup's attr returns "" for an absent attribute.
        Elements elements = commentDoc.select("span[mention]");
        for (Element element : elements) {

            // Lowercasing puts "User" and "user" spans into one list.
            String type = element.attr("mention-type").toLowerCase();
            String val = element.attr("mention");
            if (returnMap.get(type) == null) {
                returnMap.put(type, new ArrayList<String>());
            }
            // Duplicates are skipped, so two spans of type user that both have mention="42" yield
            // ["42"].
            if (!returnMap.get(type).contains(val)) {
                returnMap.get(type).add(val);
            }
        }

        return returnMap;
    }

    public String parseShortHandMentions(String comment) throws Exception {
        try {
            // Group 1 is the text between "@[" and the closing bracket, so "@[user:42]" gives
            // "user:42".
            Matcher m = Pattern.compile("@\\[([^]]+)\\]").matcher(comment);
            while (m.find()) {
                String str = m.group(1);
                String mentionTag = null;
                String mentionType;
                String mention;
                // Text without a colon is a placeholder named by the whole text. Otherwise the
                // text splits at the first colon: "user:42" gives type "user" and mention "42".
                if (!str.contains(":")) {
                    mentionType = "placeholder";
                    mention = str;
                } else {
                    mentionType = str.substring(0, str.indexOf(":"));
                    mention = str.substring(str.indexOf(":") + 1);
                }
                // Any type other than user or placeholder stops the scan. The comment comes back
                // with only the replacements made so far, and later shorthand stays as typed.
                if (!isValidMentionType(mentionType)) {
                    return comment;
                }
                String style = "style='color: rgb(26, 110, 189);'";
                // A user mention must parse as a Long, so "@[user:abc]" ends the scan just as an
                // invalid type does. The span text is the looked-up user name, HTML-encoded.
                if (mentionType.equals("user")) {
                    Long userId;
                    try {
                       userId = Long.parseLong(mention);
                    } catch (Exception e) {
                       return comment;
                    }
                    String username = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(userId));
                    if (username != null) {
                        mentionTag = "<span mention-type=" + mentionType + " mention=" + mention + " " + style + ">@" + username + "</span>";
                    }
                } else {
                    // Placeholder text is encoded once and used both in the quoted attribute and
                    // in the visible text. The user branch leaves mention unquoted because it was
                    // already parsed as a number.
                    String encodedMention = XSSEncoder.getInstance().encodeHTML(mention);
                    mentionTag = "<span mention-type=" + mentionType + " mention=\"" + encodedMention + "\" " + style + ">@" + encodedMention + "</span>";
                }
                // String.replace swaps every copy of this exact shorthand at once. The matcher
                // still scans the original string, so a later match of the same text finds nothing
                // left to replace.
                comment = comment.replace("@[" + m.group(1) + "]", mentionTag);
            }
            return comment;
        } catch (Exception e) {
            e.printStackTrace();
            return comment;
        }
    }

    private boolean isValidMentionType(String mentionType){
        // Only these two types are accepted in shorthand, and the comparison is case-sensitive.
        String[] validMentionTypes = {"user", "placeholder"};
        return Arrays.asList(validMentionTypes).contains(mentionType);
    }

    /**
     * Turns spans back into shorthand text for each value listed in the map.
     */
    public String removeMentions(String comment, Map<String, List<String>> mentionsMap) throws Exception {

        String selector;
        Document commentDoc;
        String key;
        String value;
        String mentionType;
        String text;

        // A null or empty map returns the input unchanged, with no parse and pretty-print round
        // trip.
        if (mentionsMap == null || mentionsMap.isEmpty()) {
            return comment;
        }
        Iterator iter = mentionsMap.entrySet().iterator();
        commentDoc = Jsoup.parse(comment);
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            int size = ((List) pair.getValue()).size();
            // The map's keys are not used. Each value is first looked up among technician spans,
            // and among user spans only when no technician span matched.
            for (int mentions = 0; mentions < size; mentions++) {
                value = ((List) pair.getValue()).get(mentions).toString();
                key = "technician";
                selector = "span[mention-type=\"" + key + "\"][mention=\"" + value + "\"]";
                Elements elements = commentDoc.select(selector);
                if(elements.isEmpty()){
                    key = "user";
                    selector = "span[mention-type=\"" + key + "\"][mention=\"" + value + "\"]";
                    elements = commentDoc.select(selector);
                }
                for (Element element : elements) {
                    mentionType = element.attr("mention-type");
                    text = element.attr("mention");
                    Node n;
                    if ("placeholder".equals(mentionType)) {
                        n = new TextNode("@[" + text + "]");
                    } else {
                        // For example, a span with mention-type="user" and mention="42" becomes
                        // the text "@[user:42]".
                        n = new TextNode("@[" + mentionType + ":" + text + "]");
                    }
                    element.replaceWith(n);
                }
            }

        }
        // Going through the pretty-print helper and then body().html() returns just the body's
        // inner markup, without the html and head wrapper that Jsoup.parse adds.
        commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false);
        return commentDoc.body().html();
    }

    /**
     * Function to update the mentioned token
     */
    public String updateMention(String comment, String prevType, String prevId, String newType, String newId, String name) throws Exception {

        String selector;
        Document commentDoc;
        commentDoc = Jsoup.parse(comment);

        // A span matches only if both its old type and its old id match. Every match gets the new
        // attributes, and its content is replaced by "@" plus the name as text, so the name is
        // escaped on output rather than parsed as markup.
        selector = "span[mention-type=\"" + prevType + "\"][mention=\"" + prevId + "\"]";
        Elements elements = commentDoc.select(selector);
        for (Element element : elements) {
            element.attr("mention-type", newType);
            element.attr("mention", newId);
            element.text("@" + name);
        }
        
        commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false);
        return commentDoc.body().html();
    }

    public String replaceWithUser(String comment, String type, String placeholder, Long id) throws Exception {
        // A null id leaves the comment as is. Otherwise, with type "placeholder", placeholder
        // "requester" and id 7, matching spans become mention-type="user" mention="7" showing "@"
        // followed by the looked-up name.
        if (id == null) {
            return comment;
        }
        return updateMention(comment, type, placeholder, "user", id.toString(), ServiceDeskUtil.getInstance().getUserName(id));
    }

    public Map<String, List<String>> filterNewMentions(String oldComment, String newComment){

       // The new comment's map is pruned in place and returned. With old user mentions [1,2] and
       // new [2,3], the user list becomes [3]. A type left empty keeps its key, and types outside
       // the three below pass through unchanged.
       Map<String, List<String>> mentionsMap  = parseMentions(newComment);

        // With no old comment, every mention in the new comment counts as new.
        if(oldComment != null){
            Map<String, List<String>> oldMentionsMap = parseMentions(oldComment);

            String[] mentionTypeList = {"placeholder", "user", "technician"};
            for (String mentionType : mentionTypeList) {
                List<String> oldCommentMention = oldMentionsMap.get(mentionType);
                List<String> newCommentMention = mentionsMap.get(mentionType);
                if(oldCommentMention != null && newCommentMention != null){
                    newCommentMention.removeAll(oldCommentMention);
                }
            }

        }
        return mentionsMap;
    }
    
    public String setUserIdForMention(String comment, String prevtype, String prevId, String userId) throws Exception{
    	
    	 String selector;
         Document commentDoc;
         commentDoc = Jsoup.parse(comment);

         // Matching spans keep their type and id and gain a ref-user attribute that holds the
         // given user id.
         selector = "span[mention-type=\"" + prevtype + "\"][mention=\"" + prevId + "\"]";
         Elements elements = commentDoc.select(selector);
         for (Element element : elements) {
        	 element.text();
        	 element.attr("mention-type", prevtype);
             element.attr("mention", prevId);
             element.attr("ref-user", userId);
         }
         commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false);
         return commentDoc.body().html();
    }
    
    public JSONObject getProficPicObj(JSONObject profilePicObj, String parentPath) throws Exception{
    	if(profilePicObj != null){
            // The URL is rebuilt from the segment between the first and second "/users". For
            // "/api/v3/users/5/profile_pic" with parentPath "/requests/9", the result is
            // "/api/v3/requests/9/comments/mentions/5/profile_pic".
            String originalPath = profilePicObj.getString("content-url");
            String modifiedPath = "/api/v3"+parentPath+"/comments/mentions"+originalPath.split("/users")[1];
            profilePicObj.put("content-url", modifiedPath);
    	}else{
    		profilePicObj = getDefaultProfilePicObj();
    	}
    	return profilePicObj;
    }
    
    public JSONObject getDefaultProfilePicObj() throws Exception{
    	// The default is a fresh media bean whose content-url is "/images/" followed by the
    	// default value of the user entity's profile_pic field.
    	Field userProfilePicField = Entity.getByName("user").getFieldByName("profile_pic");
		JSONObject profilePicObj = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
		profilePicObj.put("content-url", "/images/"+userProfilePicField.getDefaultValue());
		return profilePicObj;
    }
    
    
}
