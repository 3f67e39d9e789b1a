/*
 * Carries per-request note data between processing steps: the input note text, a module id, a
 * work-order DataObject, a parent-operation key, a non-login flag and mention data that is built
 * up bit by bit. addMention collects mention user ids without duplicates.
 * addToMentionsMailAddresses joins mail addresses into one comma-separated string. toMap copies
 * every declared field into a HashMap keyed by field name, using reflection.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotesTransientObject {
    private static Logger logger = Logger.getLogger(NotesTransientObject.class.getName());

    /**
     * Uses getDeclaredFields, which also returns the static logger, so the map holds a "logger"
     * entry besides the instance fields. Private fields can be read here without setAccessible
     * because the caller is this same class.
     */
    public HashMap toMap(){
        HashMap transMap = new HashMap();
        try {
            Field[] fields = NotesTransientObject.class.getDeclaredFields();
            for(Field field : fields){
                transMap.put(field.getName(), field.get(this));
            }
        }catch(Exception e){
            // If reading a field throws, the loop stops and the partly filled map is still
            // returned, so callers can get fewer keys than there are fields.
            logger.log(Level.SEVERE, "Exception occured while converting NotesTransientObject to HashMap");
            e.printStackTrace();
        }
        return transMap;
    }

    private ArrayList<Long> mentions = new ArrayList<>();

    public ArrayList<Long> getMentions() {
        return mentions;
    }
    public void setMentions(ArrayList<Long> mentions ) {
        this.mentions = mentions;
    }
    /**
     * Removes duplicates with a linear contains scan, so adding the same id twice keeps one entry.
     * If setMentions was given null, this throws NullPointerException.
     */
    public void addMention(Long userId){
        if(!mentions.contains(userId)) {
            mentions.add(userId);
        }
    }

    private String mentionMailAddresses = null;

    public String getMentionsMailAddresses() {
        return mentionMailAddresses;
    }

    public void setMentionsMailAddresses(String mentionMailAddresses ) {
        this.mentionMailAddresses = mentionMailAddresses;
    }

    public void addToMentionsMailAddresses(String email){
        if(email!=null && !email.trim().equals("")) {
            if (mentionMailAddresses == null) {
                mentionMailAddresses = email;
            } else {
                mentionMailAddresses += "," + email;
            }
        }
    }

    private JSONObject extraParamsForMentions = new JSONObject();
    public JSONObject getExtraParamsForMentions() {
        return extraParamsForMentions;
    }
    public void setExtraParamsForMentions(JSONObject extraParamsForMentions ) {
        this.extraParamsForMentions = extraParamsForMentions;
    }

    /**
     * Boxed and defaulting to false, so getIsFromNonLogin returns false rather than null unless a
     * caller sets null.
     */
    private Boolean fromNonLogin = false;
    public Boolean getIsFromNonLogin() {
        return fromNonLogin;
    }

    public void setIsFromNonLogin(Boolean fromNonLogin ) {
        this.fromNonLogin = fromNonLogin;
    }

    private String inputNote = null;
    public String getInputNote() {
        return inputNote;
    }

    public void setInputNote(String inputNote) {
        this.inputNote = inputNote;
    }

    private Long moduleId = null;
    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    private DataObject workOrderDO = null;
    public void setWorkOrderDO(DataObject workOrderDO){
        this.workOrderDO = workOrderDO;
    }
    public DataObject getWorkOrderDO(){
        return this.workOrderDO;
    }

    private String notesKeyForParentOperation = null;
    public void setNotesKeyForParentOperation(String key){
        this.notesKeyForParentOperation = key;
    }
    public String getNotesKeyForParentOperation(){
        return this.notesKeyForParentOperation;
    }

}
