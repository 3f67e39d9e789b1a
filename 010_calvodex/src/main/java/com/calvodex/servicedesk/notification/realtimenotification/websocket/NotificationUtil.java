/*
 * Keeps the server-side registry behind real-time websocket notifications: the connected users and
 * their sessions, pending chat messages, page channels keyed by module and record id, and the
 * technician chats each user has open. Each of those four collections lives in a field of one
 * lazily created instance and is mirrored in an external cache under a fixed key. Read paths first
 * call the matching getOrLoad method, which swaps the field for the cached object when one exists,
 * and methods that add or remove entries then store the collection back under its key. Page
 * methods return early for modules not registered through subscribePageModule, and chat messages
 * for users are turned into JSON and passed to NotificationActionInvoker.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared holder of notification state; callers reach it only through getInstance because
 * the constructor is private.
 */
public class NotificationUtil {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotificationUtil instance = null;
    /**
     * Keyed by user id as a string; the whole map is replaced by the cached one whenever the cache
     * returns a value.
     */
    private Map<String, User> activeUsers = new HashMap<String, User>();  // userId and its User

    /**
     * Cache key under which activeUsers is stored and read back.
     */
    private static final String ACTIVE_USERS = "ACTIVE_USERS";

    /**
     * Pending chat notifications; the list reference is replaced by the cached list on each read
     * through getOrLoadChatMemoryMessageFromCache.
     */
    private List<Message> chatMemoryMessages; // In-memory chat messages

    private static final String CHAT_MEMORY_MESSAGES = "CHAT_MEMORY_MESSAGES";

    /**
     * Keys have the form module + "##" + record id, for example "request##42";
     * removeUserChannelInfo relies on this form when it splits ids.
     */
    private Map<String, Channel> activeChannels = new HashMap<String, Channel>(); // Details of the groups and its members

    private static final String ACTIVE_CHANNELS = "ACTIVE_CHANNELS";

    /**
     * Unlike the users, messages, channels and opened chats, both module lists are held only in
     * this instance and never written to the external cache.
     */
    private List<String> activeModules; // Registered modules
    private List<String> activePageModules; // Registered Page modules

    /**
     * Values are treated as ArrayLists of chat ids by the methods below, which cast them on read.
     */
    private Map<String, List> userOpendTechChats;
    private static final String USER_OPEND_TECH_CHATS = "USER_OPEND_TECH_CHATS";
    
    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

    /**
     * activeUsers and activeChannels are set at their declarations, so after construction every
     * collection is empty until the cache supplies one.
     */
    private NotificationUtil() {
        chatMemoryMessages = new ArrayList();
        activeModules = new ArrayList<String>();
        activePageModules = new ArrayList<String>();
        userOpendTechChats = new HashMap<String,List>();
    }

    public static NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    /**
     * A name already in the list is ignored, so only the first registration is logged.
     */
    public void subscribeModule(String moduleName) {
        if (!activeModules.contains(moduleName)) {
            activeModules.add(moduleName);
            logger.log(Level.INFO,"Subscription successful. Module : {0}", moduleName);
        }
    }

    /**
     * Under an SCP license with the RequestCollaboration module disabled, "request" is not
     * registered, so every later page call for that module returns early. If the license check
     * throws, the error is logged and the module is registered anyway.
     */
    public void subscribePageModule(String moduleName) {
        if (!activePageModules.contains(moduleName)) {
           try {
	            if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("RequestCollaboration") && "request".equals(moduleName)){
	            	return;
	            }
	        }catch(Exception e) {
	               logger.log(Level.SEVERE, "Exception while trying to check license for Request Collaboration", e);
	        }
        	activePageModules.add(moduleName);
            logger.log(Level.INFO,"Subscription successful. Page module : {0}", moduleName);
        }
    }

    public boolean isModuleEnabled(String moduleName) {
        return activeModules.contains(moduleName);
    }

    public boolean isPageModuleEnabled(String moduleName) {
        return activePageModules.contains(moduleName);
    }

    /**
     * Refreshes the user map from the cache, then either creates the user or attaches a new
     * session to the one found. For example, user "101" connecting on session "s1" gets a new User
     * that is put in the map and written back; a second tab on "s2" finds that User, adds "s2" and
     * makes it the current session id. A session the User already holds changes nothing.
     */
    public User getCurrentUser(String userId, String sessionId, String mobile_deviceId) {
    	getOrLoadActiveUsersFromCache();
        User u = activeUsers.get(userId);
        if (u == null) {
            u = new User(userId, sessionId);
            u.addUserSession(sessionId, mobile_deviceId);
            activeUsers.put(userId, u);
            ExternalCacheRepositoryImpl.getInstance().addToCache(ACTIVE_USERS,activeUsers);
        } else {
            boolean isSessionExists = u.isUserSessionExists(sessionId);
            if (!isSessionExists) {
                u.addUserSession(sessionId, mobile_deviceId);
                u.setId(userId);
                u.setSessionId(sessionId);
            }
        }
        return u;
    }

    /**
     * Returns null when the id is not among the connected users.
     */
    public User getUser(String userId) {
    	getOrLoadActiveUsersFromCache();
        return activeUsers.get(userId);
    }

    /**
     * Returns a snapshot array of user ids, which the getLoggedIn methods iterate.
     */
    public Object[] getUsers() {
    	getOrLoadActiveUsersFromCache();
        return activeUsers.keySet().toArray();
    }

    /**
     * The map is written back only when the id was present.
     */
    public void removeUserFromMemory(String userId) {
    	getOrLoadActiveUsersFromCache();
        if (activeUsers.containsKey(userId)) {
            activeUsers.remove(userId);
            ExternalCacheRepositoryImpl.getInstance().addToCache(ACTIVE_USERS,activeUsers);
        }
    }

    /**
     * Removes one session from the User in place; an unknown user id is ignored.
     */
    public void removeUserSessionId(String userId, String sessionId) {
    	getOrLoadActiveUsersFromCache();
        if (activeUsers.containsKey(userId)) {
            User u = activeUsers.get(userId);
            if(u != null) {
            	u.removeSessionId(sessionId);
            }
        }
    }

    /**
     * When the cache has no entry the current field is kept, otherwise the field now points at the
     * cached map. Callers here ignore the returned map and work on the field.
     */
    @SuppressWarnings("unchecked")
    private Map<String, User> getOrLoadActiveUsersFromCache() {
        Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(ACTIVE_USERS);
        Map<String, User> activeUsers_cache = null;
        if (object != null) {
        	activeUsers_cache = (Map<String, User>) object;
            activeUsers = activeUsers_cache;
        }
        return activeUsers;
    }

    /**
     * Each id is parsed with new Long, so a non-numeric id throws NumberFormatException out of
     * this method; an id counts only when getUserType returns exactly "Technician".
     */
    public ArrayList getLoggedInTechinicans() throws Exception {
        ArrayList techList = new ArrayList();
        Object users[] = getUsers();
        for (Object u : users) {
            String userId = (String) u;
            if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))){
                techList.add(userId);
            }
        }
        return techList;
    }

    /**
     * Copies every connected user id, with no filtering by user type.
     */
    public ArrayList getLoggedInUsers() throws Exception {
        ArrayList techList = new ArrayList();
        Object users[] = getUsers();
        for (Object u : users) {
            String userId = (String) u;
            techList.add(userId);
        }
        return techList;
    }

    /**
     * Keeps only ids that MDHUsers reports as portal requesters; ids are parsed as Long and a
     * parse failure propagates.
     */
    public ArrayList getLoggedInRequesters() throws Exception {
        ArrayList requesterList = new ArrayList();
        Object users[] =  getUsers();
        for (Object u : users) {
            String userId = (String) u;
            if (MDHUsers.getInstance().isPortalRequester(new Long(userId))) {
                requesterList.add(userId);
            }
        }
        return requesterList;
    }
    
    /**
     * True exactly when the refreshed map holds a User for the id.
     */
    public boolean isUserLoggedIn(String userId) throws Exception {
    	getOrLoadActiveUsersFromCache();
        User user = activeUsers.get(userId);
        if (user == null) {
        	return false;
        }
        return true;
    }

    /**
     * Group technician ids arrive as Longs while the logged-in list holds strings, so each id is
     * converted before the lookup. For example, group technicians [5, 7] and logged-in technicians
     * ["7", "9"] give ["7"], in the group's order.
     */
    public ArrayList getLogginedInGroupTechs(Long groupId) throws Exception {
        ArrayList groupTechList = new ArrayList();
        ArrayList queueTechnicians = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId);
        ArrayList techList = getLoggedInTechinicans();
        for (Iterator iter = queueTechnicians.iterator(); iter.hasNext();) {
            Long techId = (Long) iter.next();
            if (techList.contains(techId.toString())) {
                groupTechList.add(techId.toString());
            }
        }
        return groupTechList;
    }
    
    /**
     * The keys of the site's technician table are matched against the logged-in technicians as
     * strings, the same way as the group lookup above.
     */
    public ArrayList getLogginedInSiteTechs(Long siteId) throws Exception {
        ArrayList siteTechList = new ArrayList();
        ArrayList techList = getLoggedInTechinicans();
        Long techId;
        Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
        Set<Long> keys = techTable.keySet();
        Iterator<Long> itr = keys.iterator();
       
        while (itr.hasNext()) {
            techId= itr.next();
            if (techList.contains(techId.toString())) {
            	siteTechList.add(techId.toString());
            }
        }
        return siteTechList;
    }
    
    // Methods To handle In-memory message to send chat notifications

    public void addChatMemoryMessage(Message message) {
    	// Refreshes the list, appends the message and stores the whole list back in the cache.
    	getOrLoadChatMemoryMessageFromCache();
    	chatMemoryMessages.add(message);
    	ExternalCacheRepositoryImpl.getInstance().addToCache(CHAT_MEMORY_MESSAGES,chatMemoryMessages);
    }

    /**
     * Removes only the first message whose id and type both match. The break ends the for-each
     * right after the removal, so the loop never advances over the list it just changed. The list
     * is written back even when nothing matched.
     */
    public void removeChatMemoryMessage(String chat_id, String type) {
    	getOrLoadChatMemoryMessageFromCache();
        for (Message m:(List<Message>)chatMemoryMessages) {
            String memory_chat_id = m.getId();
            String chat_type = m.getType();
            if(chat_id.equals(memory_chat_id) && type.equals(chat_type)){
            	chatMemoryMessages.remove(m);
                break;
            }
        }
        ExternalCacheRepositoryImpl.getInstance().addToCache(CHAT_MEMORY_MESSAGES,chatMemoryMessages);
    }

    /**
     * Removal goes by Message equality, so only entries equal to those in the argument are
     * dropped.
     */
    public void removeChatMemoryMessages(List removed) {
    	getOrLoadChatMemoryMessageFromCache();
    	chatMemoryMessages.removeAll(removed);
    	ExternalCacheRepositoryImpl.getInstance().addToCache(CHAT_MEMORY_MESSAGES,chatMemoryMessages);
    }

    /**
     * Collects the "new_chat_request" messages sent by the given user. Any exception stops the
     * scan and returns the messages gathered so far.
     */
    public List getRequesterChatMemoryMessages(String userId) {
        List<Message> user_chat_list = new ArrayList<Message>();
        try {
        	long currentTime = new Long(System.currentTimeMillis());
        	getOrLoadChatMemoryMessageFromCache();
            for (Message m:(List<Message>)chatMemoryMessages) {
                String type = m.getType();
                if("new_chat_request".equals(type)){
                    String from = m.getFrom();
                    if(from.equals(userId)){
                        user_chat_list.add(m);
                    }
                }
            }
        } catch (Exception e){}
        return user_chat_list;
    }

    /**
     * Builds the messages that should reach a given user. For a "new_chat_request" the user must
     * be in the message's technician list. For a "new_chat_transfer" without a technician list the
     * user must be its target user, otherwise the user must be in the list. Any exception ends the
     * scan with a partial result.
     */
    public List getUserChatMemoryMessages(String userId) {
        List<Message> user_chat_list = new ArrayList<Message>();
        try {
            long currentTime = new Long(System.currentTimeMillis());
            getOrLoadChatMemoryMessageFromCache();
            for (Message m:(List<Message>)chatMemoryMessages ) {
                // An expiry of 0 means the message never expires; otherwise it is skipped once the
                // expiry time is reached, for example an expiry of 1000 with the clock at 1500.
                if(m.getExpiry() !=0 && m.getExpiry() <= currentTime){
                    continue;
                }
                String type = m.getType();
                if("new_chat_request".equals(type)){
                    ArrayList techList = m.getTechList();
                    if(techList.contains(userId)){
                        user_chat_list.add(m);
                    }
                }else if("new_transfer_chat".equals(type)){
                    if(m.getTechList() == null){
                        String toUserId = m.getToUserId();
                        if(toUserId != null && userId.equals(toUserId)){
                            user_chat_list.add(m);
                        }
                    }else{
                        if(m.getTechList().contains(userId.toString())){
                            user_chat_list.add(m);
                        }
                    }
                }
            }
        } catch (Exception e){}
        return user_chat_list;
    }

    /**
     * Returns a new list, so callers can change it without touching the stored messages.
     */
    public ArrayList getChatMemoryMessages() {
        ArrayList mesgList = new ArrayList();
        
        getOrLoadChatMemoryMessageFromCache();
        for (Message m:(List<Message>)chatMemoryMessages) {
            mesgList.add(m);
        }
        return mesgList;
    }

    /**
     * Returns the first message matching both id and type, or null when none does.
     */
    public Message getChatMemoryMessage(String chatId, String type) {
        Message msg = null;
        getOrLoadChatMemoryMessageFromCache();
        for (Message m:(List<Message>)chatMemoryMessages) {
            String id = m.getId();
            String mesg_type = m.getType();
            if(id.equals(chatId) && mesg_type.equals(type)){
                msg = m;
                break;
            }
        }
        return msg;
    }

    @SuppressWarnings("unchecked")
    private List<Message> getOrLoadChatMemoryMessageFromCache() {
        Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(CHAT_MEMORY_MESSAGES);
        List<Message> chatMemoryMessages_cache = null;
        if (object != null) {
        	chatMemoryMessages_cache = (List<Message>) object;
            chatMemoryMessages = chatMemoryMessages_cache;
        }
        return chatMemoryMessages;
    }

    // Methods to handle pages / channel

    public Object[] getChannels() {
    	// Returns a snapshot of the channel keys in the "module##id" form.
    	getOrLoadActiveChannelsFromCache();
        return activeChannels.keySet().toArray();
    }
    
    /**
     * Writes the current channel map to the cache, for callers that changed a Channel object in
     * place.
     */
    public void updateActiveChannels() {
    	ExternalCacheRepositoryImpl.getInstance().addToCache(ACTIVE_CHANNELS,activeChannels);
    }
    
    public Channel getChannel(String channelID) {
    	getOrLoadActiveChannelsFromCache();
        return activeChannels.get(channelID);
    }

    /**
     * Joins a user session to the channel for module and record id, creating the channel through
     * createPage when none exists. Note the parameter order here: id comes before module, while
     * createPage takes module first.
     */
    public void addPageUser(String userId, String sessionId, String id, String module) {
        if(!isPageModuleEnabled(module)){
            logger.log(Level.INFO, "Unregistered page module : {0}", module);
            return ;
        }
        getOrLoadActiveChannelsFromCache();
        Channel page = activeChannels.get(module+"##"+id);
        if(page == null){
        	page = createPage(module, id);
        }
        page.addListener(userId, sessionId);
    }
    
    /**
     * Returns -1 when the module is unregistered or no channel exists, otherwise the count from
     * the last removeListener call. After removing the given session it also drops any other page
     * sessions of this user that the User no longer holds. For example, when the page still lists
     * "s3" but the User only has "s2", "s3" is removed too.
     */
    public int removePageUser(String userid, String sessionId, String module, String id) {
        if(!isPageModuleEnabled(module)){
            logger.log(Level.INFO, "Unregistered page module : {0}", module);
            return -1;
        }
        getOrLoadActiveChannelsFromCache();
        Channel page = activeChannels.get(module+"##"+id);
        if (page != null) {
        	int count = page.removeListener(userid, sessionId);
        	try{
                        ArrayList page_tech_page_session_list = page.getUsersList(userid);
                        if(page_tech_page_session_list != null) {
                            User user = getUser(userid) ;
                            if(user != null) {
                                List user_loggedin_session_list = user.getUserSessions();
                                int user_session_size = page_tech_page_session_list.size();
                                String page_sessionId = null;
                                for(int i=0; i< user_session_size; i++){
                                    page_sessionId = (String)page_tech_page_session_list.get(i);
                                    if(!user_loggedin_session_list.contains(page_sessionId)){
                                        count = page.removeListener(userid, page_sessionId);
                                    }
                                }
                            }
                        }
        	} catch(Exception e){
        		e.printStackTrace();
        	}
            // When no listeners remain, the channel is removed from the map, the map is written
            // back, and the bridge ends the collaborators chat for the record id parsed as Long.
            // Bridge failures are only printed and do not change the returned count.
            int active_count = page.getChannelUsersCount();
            if(active_count == 0){
                activeChannels.remove(module+"##"+id);
                ExternalCacheRepositoryImpl.getInstance().addToCache(ACTIVE_CHANNELS,activeChannels);
                try{
                    AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    if(sdpBridge.isCollaboratorsChatEnabled())
                         sdpBridge.endCollaboratorsChat(new Long(id));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        	return count;
        }
        return -1;
    }

    /**
     * Returns null for an unregistered module, otherwise the existing channel or a new one that is
     * put in the map and written to the cache.
     */
    public Channel createPage(String module, String id) {
        if(!isPageModuleEnabled(module)){
            logger.log(Level.INFO, "Unregistered page module : {0}", module);
            return null;
        }
        getOrLoadActiveChannelsFromCache();
        Channel page = activeChannels.get(module+"##"+id);
        if (page == null) {
            page = new Channel(module, id);
            activeChannels.put(module+"##"+id, page);
            ExternalCacheRepositoryImpl.getInstance().addToCache(ACTIVE_CHANNELS,activeChannels);
        }
        return page;
    }
    
    /**
     * Returns null for an unregistered module and an empty array when no channel exists. Otherwise
     * it lists the other users on the page, excluding userId. A user is listed only if they are
     * logged in and at least one of their page sessions is among their live sessions. Each entry
     * is an object with "id" and "name".
     */
    public JSONArray getWOPageUsersArray(String module, String moduleId, String userId) throws Exception{
        if(!isPageModuleEnabled(module)){
            logger.log(Level.INFO, "Unregistered page module : {0}", module);
            return null;
        }
        getOrLoadActiveChannelsFromCache();
        JSONArray usersArray = new JSONArray();
        Channel page = activeChannels.get(module+"##"+moduleId);
        if(page == null){ 
            return usersArray;
        }
        JSONArray page_users_array = new JSONArray();
        Object pageUsers[] = page.getUsers();
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        for(Object page_user : pageUsers) {
            String page_techId = (String)page_user;
            if(isUserLoggedIn(page_techId)) {
                ArrayList page_tech_page_session_list = page.getUsersList(page_techId);
                User user = getUser(page_techId) ;
                List user_loggedin_session_list = user.getUserSessions();
                boolean is_user_session_exist = false;
                int user_session_size = page_tech_page_session_list.size();
                String sessionId = null;
                for(int i=0; i< user_session_size; i++){
                    sessionId = (String)page_tech_page_session_list.get(i);
                    if(user_loggedin_session_list.contains(sessionId)){
                        is_user_session_exist = true;
                        break;
                    }
                }
                // For example, with page user "7" on sessions ["a", "b"] and live sessions ["b"],
                // "7" is listed unless "7" is the caller.
                if(is_user_session_exist && !page_techId.equals(userId)){
					page_users_array = page_users_array.put(new JSONObject().put("id", page_techId).put("name",util.getUserName(Long.parseLong(page_techId))));
                }                
            }
        }
        return page_users_array;
    }
    
    /**
     * Returns null both for an unregistered module and for a missing channel, so callers cannot
     * tell those cases apart.
     */
    public HashMap getPageUsersMap(String module, String id) {
        if(!isPageModuleEnabled(module)){
            logger.log(Level.INFO, "Unregistered page module : {0}", module);
            return null;
        }
        getOrLoadActiveChannelsFromCache();
        Channel page = activeChannels.get(module+"##"+id);
        if(page == null){ 
            return null;
        }
        return page.getPageUsersMap();
    }
    
    
    /**
     * Same replace-when-present rule as the other getOrLoad methods, applied to the channel map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Channel> getOrLoadActiveChannelsFromCache() {
        Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(ACTIVE_CHANNELS);
        Map<String, Channel> activeChannels_cache = null;
        if (object != null) {
        	activeChannels_cache = (Map<String, Channel>) object;
            activeChannels = activeChannels_cache;
        }
        return activeChannels;
    }
         
    /**
     * Acts only on messages of module "chat". For "new_chat_message" the bridge, loaded by class
     * name, updates the notification count for sender, receiver and chat id parsed as Long. Both
     * that type and "new_chat_request" are then pushed to the receiver with no device filter.
     * Exceptions are printed, not propagated.
     */
    public void updateUserChatCount(String toUserId, Message message) throws Exception{
        try {
            String module = message.getModule();
            if("chat".equals(module)){
                String type = message.getType();
                if("new_chat_message".equals(type)){
                    String fromUserId = message.getFrom();
                    String userType = ServiceDeskUtil.getInstance().getUserType(new Long(toUserId));
                    String fromUserType = ServiceDeskUtil.getInstance().getUserType(new Long(fromUserId));
                    String chatId = message.getId();
                    AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateChatNotifCount(new Long(fromUserId), new Long(toUserId), new Long(chatId));
                }
                if("new_chat_message".equals(type) || "new_chat_request".equals(type)) {
                    pushChatNotificationToUser(toUserId, message, null);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Pushes the same chat types as updateUserChatCount. It passes the devices from
     * getUserWebSocketOpenedMobileDevices so the payload carries them under
     * "ignore_mobile_devices"; user must be non-null or the call fails inside the catch.
     */
    public void pushChatNotificationToUserMobileDevices(String toUserId, Message message, User user) throws Exception{
        
        try {
            String type = message.getType();
            String module = message.getModule();
            if(("chat").equals(module) && ("new_chat_message".equals(type) || "new_chat_request".equals(type))){
                JSONArray ignoreMobileDevicesList = user.getUserWebSocketOpenedMobileDevices();
                pushChatNotificationToUser(toUserId, message, ignoreMobileDevicesList);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only requester, technician and technician-requester chats produce a push. The JSON holds
     * module "chat", the chat id as moduleid, a description with the sender's name,
     * userdetails.userid as the receiver's Long id, and the Message itself as chat_message.
     * "ignore_mobile_devices" is added only when the list is non-empty.
     */
    private void pushChatNotificationToUser(String toUserId, Message message, JSONArray ignoreMobileDevicesList) throws Exception{
        
        try {
            String fromUserId = message.getFrom();
            String chatId = message.getId();
            String chat_type = message.getChatType();
            if("requester_chat".equals(chat_type) || "technician_chat".equals(chat_type) || "tech_req_chat".equals(chat_type)){
                JSONObject chatObj = new JSONObject();
                chatObj.put("module","chat");
                chatObj.put("moduleid",chatId);
                chatObj.put("description","New chat message from "+ServiceDeskUtil.getInstance().getUserName(new Long(fromUserId)));
                
                JSONObject userDetails = new JSONObject();
                userDetails.put("userid",new Long(toUserId));
                chatObj.put("userdetails", userDetails);
                chatObj.put("chat_message", message);
                if(ignoreMobileDevicesList != null && ignoreMobileDevicesList.length() > 0) {
                    chatObj.put("ignore_mobile_devices", ignoreMobileDevicesList);
                }
                NotificationActionInvoker.getInstance().pushChatNotification(chatObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Registers the session on the page and returns the other active page users. The result is an
     * empty array if either step throws. It is null when the module is unregistered, because
     * addPageUser then returns early and getWOPageUsersArray returns null.
     */
    public JSONArray registerNewPageUser(String moduleId, String module, String userId, String sessionId) throws Exception {
       
        JSONArray woPageUserArray = new JSONArray();
        try {
            addPageUser(userId, sessionId, moduleId, module);
            woPageUserArray = getWOPageUsersArray(module, moduleId, userId);

        } catch(Exception e) {
             e.printStackTrace();
        }
        return woPageUserArray;
    }
    
    /**
     * Removes one session of the user from every channel that lists the user, always as module
     * "request" with the record id taken after "##". A channel key without "##" throws
     * ArrayIndexOutOfBoundsException. When removePageUser returns 0, a "removePageUser" message
     * for that record is sent through NotificationServlet.sendUserPageMessage.
     */
    public void removeUserChannelInfo(String sessionId, String userId) throws Exception {
        Object[] allChannels = getChannels();
        /*removing the user's session from the channels the user is connected to*/
                    for(Object c : allChannels) {
                        String channelId=(String)c;
                        String woID=channelId.split("##")[1];
                        Channel channel=getChannel(channelId);
                        Object channelListeners[]=channel.getUsers();
                        for(Object user:channelListeners){
                            String channelUserId=(String)user;
                            if(userId.equals(channelUserId)){
                                int count=removePageUser(userId,sessionId,"request",woID);
                                if(count == 0){
                                    Message removeUserMessage=new Message(ServiceDeskUtil.getInstance().getUserName(Long.parseLong(userId)), 5000L,userId,"request","removePageUser",woID);
                                    NotificationServlet.sendUserPageMessage(userId, removeUserMessage,"request",woID);
                                }
                            }
                        }
                    }
    }
    
    /**
     * Records a chat id once per user. A repeat id leaves the map unchanged and unwritten, and a
     * first id for a user starts a new list.
     */
    public void addUserOpenedTechChat(String userId, String chatId) {
        try {
            ArrayList chatList;
            getOrLoadUserOpendTechChats();
            if(userOpendTechChats.containsKey(userId)) {
                ArrayList existingChatList = (ArrayList) userOpendTechChats.get(userId);
                if(!existingChatList.contains(chatId)) {
                    existingChatList.add(chatId);
                    userOpendTechChats.put(userId, existingChatList);
                    ExternalCacheRepositoryImpl.getInstance().addToCache(USER_OPEND_TECH_CHATS,userOpendTechChats);
                }
            }else {
                chatList = new ArrayList();
                chatList.add(chatId);
                userOpendTechChats.put(userId, chatList);
                ExternalCacheRepositoryImpl.getInstance().addToCache(USER_OPEND_TECH_CHATS,userOpendTechChats);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the stored list itself when the user has one, so changes to it change the map entry;
     * otherwise it returns a new empty list.
     */
    public ArrayList getUserOpenedTechChatList(String userId) {
        ArrayList chatList = new ArrayList();
        try {
            getOrLoadUserOpendTechChats();
            if(userOpendTechChats.containsKey(userId)) {
                chatList = (ArrayList) userOpendTechChats.get(userId);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return chatList;
    }
    
    /**
     * Drops all opened chats for the user and writes the map back only when an entry existed.
     */
    public void removeUserOpenedTechChats(String userId) {
        try {
            getOrLoadUserOpendTechChats();
            if(userOpendTechChats.containsKey(userId)) {
                userOpendTechChats.remove(userId);
                ExternalCacheRepositoryImpl.getInstance().addToCache(USER_OPEND_TECH_CHATS,userOpendTechChats);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * remove is called with a String, so it matches by equality rather than by index; the map is
     * written back only when the chat id was present.
     */
    public void removeUserOpenedTechChat(String userId, String chatId) {
        try {
            getOrLoadUserOpendTechChats();
            if(userOpendTechChats.containsKey(userId)) {
                ArrayList existingChatList = (ArrayList) userOpendTechChats.get(userId);
                if(existingChatList.contains(chatId)) {
                    existingChatList.remove(chatId);
                    userOpendTechChats.put(userId, existingChatList);
                    ExternalCacheRepositoryImpl.getInstance().addToCache(USER_OPEND_TECH_CHATS,userOpendTechChats);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace-when-present rule, applied to the opened-chats map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, List> getOrLoadUserOpendTechChats() {
        Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(USER_OPEND_TECH_CHATS);
        Map<String, List> userOpendTechChats_cache = null;
        if (object != null) {
        	userOpendTechChats_cache = (Map<String, List>) object;
        	userOpendTechChats = userOpendTechChats_cache;
        }
        return userOpendTechChats;
    }
    
    /**
     * Keeps connected users holding the "SDAdmin" role. An exception, such as a non-numeric id,
     * stops the scan and returns the admins found so far.
     */
    public ArrayList getLoggedInSDAdmins() {        
        ArrayList techList = new ArrayList();
        try {
            Object users[] = getUsers();
            for (Object u : users) {
                String userId = (String) u;
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(userId))) {                    
                    techList.add(userId);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return techList;
    }
    
}
