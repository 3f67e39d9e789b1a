package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.mdh.MDHThreadLocal;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments (SDeskAttachment): where each one's file is, reading one, the fields of an entity that
 * hold them, the name a download goes by, and the messages of a refused upload.
 */
public class AttachmentUtil {

    private static final AttachmentUtil INSTANCE = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /** The entity's fields that refer to attachments. */
    public List<Field> getAttachmentFields(Entity entity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : EntityFields.getFields(entity)) {
            if ("attachment".equals(field.getRefEntityName())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** The file of the attachment, under the attachments folder; null for none. */
    public String getAttachmentPath(long attachmentId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0));
        if (row == null) {
            return null;
        }
        return ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + row.get("ATTACHMENTPATH") + File.separator + row.get("ATTACHMENTNAME");
    }

    /** The text of an attachment that holds a description (a mail's body that was too long to keep). */
    public String readDescriptionAsAttachment(Long attachmentId) throws Exception {
        String path = getAttachmentPath(attachmentId);
        return path == null || !new File(path).isFile() ? "" : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** A file's size in bytes, with its display in the largest unit it reaches (e.g. 2048 as "2 KB"). */
    public JSONObject getAttachmentSizeJSON(Long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        BigDecimal shown = BigDecimal.valueOf(size);
        int unit = 0;
        while (unit < units.length - 1 && shown.compareTo(BigDecimal.valueOf(1024)) >= 0) {
            shown = shown.divide(BigDecimal.valueOf(1024), 2, RoundingMode.HALF_UP);
            unit++;
        }
        return new JSONObject().put("value", size).put("display_value", shown.stripTrailingZeros().toPlainString() + " " + units[unit]);
    }

    /** The Content-Disposition of a download of the file: inline for a preview, else as an attachment. */
    public String getFileName(String fileName, String userAgent, boolean isPreview) {
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        return (isPreview ? "inline" : "attachment") + "; filename=\"" + fileName.replaceAll("[\"\\\\\\r\\n]", "_") + "\"; filename*=UTF-8''" + encoded;
    }

    /** The message of an upload refused with the error code (its key "attachment.error.<code>"), HTML-encoded when asked. */
    public String getErrorMessage(String errorCode, boolean encodeHtml) {
        String message = SDResourceBundle.getDefaultLocaleResourceBundle().getString("attachment.error." + errorCode);
        return encodeHtml ? com.adventnet.iam.xss.IAMEncoder.encodeHTML(message) : message;
    }

    /** The message of an upload refused with the error code, HTML-encoded. */
    public String getErrorMessage(String errorCode) {
        return getErrorMessage(errorCode, true);
    }

    /** The file of an attachment's stored path, under the attachments folder. */
    public String getAbsolutePath(String attachmentPath) {
        return ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + attachmentPath;
    }

    /** Whether the current help desk keeps its attachments password protected (ESMSecureAttachmentConfig). */
    public boolean isAttachmentsStoredAsPasswordProtected() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ESMSecureAttachmentConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("ESMSecureAttachmentConfig", criteria, "ISPASSWORDPROTECTED"));
    }

    /** The name under which a password protected attachment's file is stored: its password protected zip. */
    public String getPasswordProtectedFileName(String path) {
        return path + ".zip";
    }

    /** The name under which a file can be kept in the directory without replacing one there: the name, else "name_N.ext". */
    public String checkAndUpdateFileName(String directory, String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot < 0 ? fileName : fileName.substring(0, dot);
        String extension = dot < 0 ? "" : fileName.substring(dot);
        String name = fileName;
        for (int n = 1; new File(directory, name).exists(); n++) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    /** The folder (under fileAttachments) of a module's attachments: the module's own name. */
    public String getFolderNameForModule(String module) {
        return module;
    }

    /** The name a file takes in that folder (a stored path, as ../fileAttachments/...), as checkAndUpdateFileName gives it. */
    public String checkAndUpdateFileNameGivenRelativepath(String relativePath, String fileName) {
        return checkAndUpdateFileName(getAbsolutePath(relativePath), fileName);
    }

    /** Whether the parent's attachment field (its record's bean) holds the attachment. */
    public boolean isAssociatedToParent(Long attachmentId, EntityBeanObject parentBean, Field attachmentField) {
        Object value = parentBean == null || attachmentField == null ? null : parentBean.opt(attachmentField.getName());
        JSONArray attachments = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        for (int i = 0; i < attachments.length(); i++) {
            Object attachment = attachments.opt(i);
            Object id = attachment instanceof JSONObject ? ((JSONObject) attachment).opt("id") : attachment;
            if (id != null && String.valueOf(id).equals(String.valueOf(attachmentId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An attachment goes to a parent's record only through one of the parent's attachment fields, and only the user
     * who uploaded it may attach it; else the request fails on "id".
     */
    public void isValidAssociation(NavigationInfo navigationInfo, EntityBeanObject attachmentBean, Long userId) throws Exception {
        Field field = navigationInfo == null ? null : navigationInfo.getRefField();
        if (field == null || !"attachment".equals(field.getRefEntityName()) || navigationInfo.getParentId() == null) {
            throw new SDPAPIException(4001, "id");
        }
        Object attachedBy = attachmentBean.opt("attached_by");
        Object attachedById = attachedBy instanceof JSONObject ? ((JSONObject) attachedBy).opt("id") : attachedBy;
        if (attachedById != null && userId != null && !String.valueOf(attachedById).equals(String.valueOf(userId))) {
            throw new SDPAPIException(4001, "id");
        }
    }

    /**
     * Copies each attachment (its record's JSON) under the parent that the navigation names: a new record of the
     * same file, whose file is copied into the new record's folder. The new records' ids, in order.
     */
    public ArrayList<Long> copyAttachmentsUsingAPIReturnsAttachmentIds(JSONArray attachments, NavigationInfo navigationInfo) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            JSONObject copy = new JSONObject();
            for (String key : new String[] {"name", "module", "content_type", "attachmentsize"}) {
                if (attachment.has(key)) {
                    copy.put(key, attachment.get(key));
                }
            }
            copy.put("attached_on", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
            APIRequest request = SDPAPIUtil.invokeAPICall("attachment", null, EntityOperation.ADD, copy, navigationInfo, true, null);
            JSONObject added = request.result.getResultJSON(EntityOperation.ADD).getJSONObject("attachment");
            File from = new File(getAbsolutePath(attachment.getString("path")));
            File to = new File(getAbsolutePath(added.getString("path")));
            if (from.isFile()) {
                to.getParentFile().mkdirs();
                Files.copy(from.toPath(), to.toPath());
            }
            ids.add(added.getLong("id"));
        }
        return ids;
    }
}
