package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetAttachmentUtil;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;
import com.adventnet.servicedesk.server.utils.SDDataManager;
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
        return getAbsolutePath((String) row.get("ATTACHMENTPATH"));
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

    /** The Content-Disposition of a download of the file as an attachment. */
    public String getFileName(String fileName, String userAgent) {
        return getFileName(fileName, userAgent, false);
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

    /** The modules' helper of the links between attachments and their records. */
    private AttachmentUtilInterface getModuleUtil() throws Exception {
        return AssetAttachmentUtil.getInstance();
    }

    /** The attachments (SDeskAttachment rows, not deleted) of the module's record. */
    public DataObject getAttachmentDO(String module, Long moduleId) throws Exception {
        SelectQuery query = getModuleUtil().addModuleJoins(new SelectQueryImpl(Table.getTable("SDeskAttachment")), module, moduleId);
        Criteria notDeleted = new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), false, 0);
        query.setCriteria(query.getCriteria() == null ? notDeleted : query.getCriteria().and(notDeleted));
        query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        return DBUtilities.getInstance().getRows(query);
    }

    /** The attachments of the module's record: each one's name by its id. */
    public Hashtable<Long, String> getAttachments(String module, Long moduleId) throws Exception {
        Hashtable<Long, String> attachments = new Hashtable<>();
        DataObject dataObject = getAttachmentDO(module, moduleId);
        for (Iterator<?> rows = dataObject.getRows("SDeskAttachment"); rows.hasNext();) {
            Row row = (Row) rows.next();
            attachments.put((Long) row.get("ATTACHMENTID"), (String) row.get("ATTACHMENTNAME"));
        }
        return attachments;
    }

    /** Where a user's upload for a module waits until its record takes it: bin/Attachments/<module>/<user>/<file> under the server's home. */
    public String getTemporaryPath(String module, Long userId, String fileName) {
        return SDDataManager.getInstance().getRootDir() + "bin" + File.separator + "Attachments" + File.separator + module + File.separator + userId + File.separator + fileName;
    }

    /** Where a user's uploaded import file waits for its import: ./Attachments/<user>/csv/<file> under the working directory. */
    public String getTemporaryCSVPath(Long userId, String fileName) {
        return "." + File.separator + "Attachments" + File.separator + userId + File.separator + "csv" + File.separator + fileName;
    }

    /** The file at the path when it is one; else null. */
    public File getFileIfValid(String path) {
        File file = path == null ? null : new File(path);
        return file != null && file.isFile() ? file : null;
    }

    /**
     * Gives the module's record the user's waiting uploads (getTemporaryPath), named comma separated with their sizes
     * in the same order: each file moves to ../fileAttachments/<portal><module>/<MMMyyyy>/<attachment id>/, with its
     * SDeskAttachment row and the module's link row.
     */
    public void addAttachments(String fileNames, String sizes, String module, Long userId, Long moduleId, long time) throws Exception {
        String[] names = fileNames.split(",");
        String[] fileSizes = sizes == null ? new String[0] : sizes.split(",");
        String folder = ".." + File.separator + "fileAttachments" + File.separator + ServiceDeskUtil.getInstance().getPortalBasedPath() + module + File.separator
                + new SimpleDateFormat("MMMyyyy", Locale.US).format(new Date(time)) + File.separator;
        for (int i = 0; i < names.length; i++) {
            File upload = getFileIfValid(getTemporaryPath(module, userId, names[i].trim()));
            if (names[i].trim().isEmpty() || upload == null) {
                continue;
            }
            Row attachment = new Row("SDeskAttachment");
            attachment.set("ATTACHMENTNAME", upload.getName());
            attachment.set("ATTACHMENTPATH", folder);
            attachment.set("ATTACHEDBY", userId);
            attachment.set("ATTACHEDON", time);
            attachment.set("IS_ENTITY_ASSOCIATED", true);
            if (i < fileSizes.length && !fileSizes[i].trim().isEmpty()) {
                attachment.set("ATTACHMENTSIZE", Long.valueOf(fileSizes[i].trim()));
            }
            DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
            dataObject.addRow(attachment);
            dataObject = DataAccess.add(dataObject);
            attachment = dataObject.getFirstRow("SDeskAttachment");
            String path = folder + attachment.get("ATTACHMENTID") + File.separator + upload.getName();
            File target = new File(getAbsolutePath(path));
            target.getParentFile().mkdirs();
            Files.move(upload.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            attachment.set("ATTACHMENTPATH", path);
            dataObject.updateRow(attachment);
            DataAccess.update(dataObject);
            DataObject link = getModuleUtil().addModuleRow(PersistenceImpl.getInstance().constructDataObject(), module, moduleId, attachment, userId, time, null);
            if (!link.isEmpty()) {
                DataAccess.add(link);
            }
            makePasswordProtectedAttachment(target.getPath(), (Long) attachment.get("ATTACHMENTID"));
        }
    }

    /**
     * Gives the record that the path names ("cis/<id>/attachments": a CI's) the attachments uploaded for it: a link
     * row each (as addAttachments writes), the attachment marked as a record's.
     */
    public void associateAttachments(String path, List<Long> attachmentIds) throws Exception {
        String[] parts = path.replaceFirst("^/", "").split("/");
        String module = "cis".equals(parts[0]) ? "CMDB" : parts[0];
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject links = PersistenceImpl.getInstance().constructDataObject();
        for (Long attachmentId : attachmentIds) {
            Row attachment = new Row("SDeskAttachment");
            attachment.set("ATTACHMENTID", attachmentId);
            links = getModuleUtil().addModuleRow(links, module, Long.valueOf(parts[1]), attachment, userId, System.currentTimeMillis(), null);
            DBUtilities.getInstance().updateColumnStatus("SDeskAttachment", "IS_ENTITY_ASSOCIATED", true, new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0));
        }
        if (!links.isEmpty()) {
            DataAccess.add(links);
        }
    }

    /** Marks the attachment deleted: the attachments' cleanup task removes its file and row. */
    public void deleteAttachments(Long attachmentId) throws Exception {
        DBUtilities.getInstance().updateColumnStatus("SDeskAttachment", "ISDELETED", true, new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0));
    }

    /** As above; whether the attachment was shared by every help desk decided the caller's choice of it. */
    public void deleteAttachments(Long attachmentId, Boolean isCommonAttachment) throws Exception {
        deleteAttachments(attachmentId);
    }

    /** Whether the file at the path is kept as its password protected zip (getPasswordProtectedFileName). */
    public boolean isPasswordProtectedZipFileExist(String path) {
        return new File(getPasswordProtectedFileName(path)).isFile();
    }

    /**
     * Where the help desk keeps its attachments password protected (isAttachmentsStoredAsPasswordProtected), puts the
     * attachment's file into its zip under the key that the help desk's configuration names, removes the plain file,
     * and records the key's id with the attachment; else leaves the file as it is.
     */
    public void makePasswordProtectedAttachment(String path, Long attachmentId) throws Exception {
        Long authenticationId = makePasswordProtectedFile(path);
        if (authenticationId != null) {
            DBUtilities.getInstance().updateColumnStatus("SDeskAttachment", "AUTHENTICATIONID", authenticationId, new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0));
        }
    }

    /** As makePasswordProtectedAttachment for a file of no attachment: the key's id, none where the file stays plain. */
    public Long makePasswordProtectedFile(String path) throws Exception {
        if (!isAttachmentsStoredAsPasswordProtected() || !new File(path).isFile()) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("ESMSecureAttachmentConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
        Long authenticationId = (Long) DBUtilities.getInstance().getResultObject("ESMSecureAttachmentConfig", criteria, "AUTHENTICATIONID");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        try (ZipFile zip = new ZipFile(getPasswordProtectedFileName(path), getAuthenticationKey(authenticationId))) {
            zip.addFile(new File(path), parameters);
        }
        Files.delete(new File(path).toPath());
        return authenticationId;
    }

    private char[] getAuthenticationKey(Long authenticationId) throws Exception {
        Object key = DBUtilities.getInstance().getResultObject("AttachmentAuthConfig", new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), authenticationId, 0), "AUTHENTICATIONKEY");
        if (key == null) {
            throw new IllegalStateException("No key of password protected attachments is configured");
        }
        return ((String) key).toCharArray();
    }

    /**
     * Gives the entity's record (its attachment field) a copy of the file, as an attachment of the user's; a file kept
     * as its password protected zip is taken out of it with the key of the authentication id. The record's module is
     * the entity's name, capitalised (contract: Contract).
     */
    public Long handleAttachments(File file, Long authenticationId, String fileName, Entity entity, Long recordId, Field attachmentField, Long userId, String description) throws Exception {
        String module = entity.getName().substring(0, 1).toUpperCase() + entity.getName().substring(1);
        String name = fileName == null ? file.getName() : fileName;
        File source = file;
        File extracted = null;
        if (!file.isFile() && isPasswordProtectedZipFileExist(file.getPath())) {
            extracted = Files.createTempDirectory("attachment").toFile();
            try (ZipFile zip = new ZipFile(getPasswordProtectedFileName(file.getPath()), getAuthenticationKey(authenticationId))) {
                zip.extractFile(file.getName(), extracted.getPath());
            }
            source = new File(extracted, file.getName());
        }
        File upload = new File(getTemporaryPath(module, userId, checkAndUpdateFileName(new File(getTemporaryPath(module, userId, "")).getPath(), name)));
        upload.getParentFile().mkdirs();
        Files.copy(source.toPath(), upload.toPath());
        if (extracted != null) {
            Files.delete(source.toPath());
            Files.delete(extracted.toPath());
        }
        addAttachments(upload.getName(), String.valueOf(upload.length()), module, userId, recordId, System.currentTimeMillis());
        Hashtable<Long, String> attachments = getAttachments(module, recordId);
        return attachments.isEmpty() ? null : Collections.max(attachments.keySet());
    }

    /**
     * The name under which the file can be kept in the folder of the module's record (../fileAttachments/<portal>
     * <module>/<folder, else this month's MMMyyyy>/<record id>) without replacing one there.
     */
    public String checkAndUpdateFileName(String fileName, String module, String folder, String recordId) {
        String directory = ".." + File.separator + "fileAttachments" + File.separator + ServiceDeskUtil.getInstance().getPortalBasedPath() + module + File.separator
                + (folder == null ? new SimpleDateFormat("MMMyyyy", Locale.US).format(new Date()) : folder) + File.separator + recordId;
        return checkAndUpdateFileName(getAbsolutePath(directory), fileName);
    }

    /** The user ids of every approver of the purchase order, on each of its approval levels. */
    public ArrayList<Long> getAllApproversIDArrayListOfPurchaseOrder(Long purchaseOrderId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
        query.addJoin(new Join("Purchase_ApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), purchaseOrderId, 0));
        query.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        ArrayList<Long> approvers = new ArrayList<>();
        for (Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("ApprovalDetails"); rows.hasNext();) {
            Long approver = (Long) ((Row) rows.next()).get("APPROVERID");
            if (approver != null && !approvers.contains(approver)) {
                approvers.add(approver);
            }
        }
        return approvers;
    }

    /** The user ids of every approver of the purchase request, on each of its approval levels (PRLevelInfo). */
    public ArrayList<Long> getAllApproversIDArrayListOfPurchaseRequest(Long requestId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PRLevelInfo"));
        query.addJoin(new Join("PRLevelInfo", "PurchaseApprovalDetails", new String[] {"LEVELINFOID"}, new String[] {"LEVELINFOID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), requestId, 0));
        query.addSelectColumn(Column.getColumn("PRLevelInfo", "*"));
        query.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
        ArrayList<Long> approvers = new ArrayList<>();
        for (Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("PurchaseApprovalDetails"); rows.hasNext();) {
            Long approver = (Long) ((Row) rows.next()).get("APPROVERID");
            if (approver != null && !approvers.contains(approver)) {
                approvers.add(approver);
            }
        }
        return approvers;
    }

    /** What a list of attachments shows of one: its id, name, size (as displayed), when it was attached, and its path. */
    public ArrayList<Object> getAttachmentDetails(SDRequestWrapper request, DataObject attachments, Row attachment) throws Exception {
        ArrayList<Object> details = new ArrayList<>();
        details.add(attachment.get("ATTACHMENTID"));
        details.add(attachment.get("ATTACHMENTNAME"));
        Object size = attachment.get("ATTACHMENTSIZE");
        details.add(size == null ? null : getAttachmentSizeJSON(((Number) size).longValue()).getString("display_value"));
        details.add(attachment.get("ATTACHEDON"));
        details.add(attachment.get("ATTACHMENTPATH"));
        return details;
    }
    /** Copies the attachments' folder with all it holds to the destination; whether it was copied (false when there is none). */
    public boolean copyAttachmentDirectory(File from, File to) throws Exception {
        if (!from.isDirectory()) {
            return false;
        }
        org.apache.commons.io.FileUtils.copyDirectory(from, to);
        return true;
    }

    /**
     * The schedule of the task that moves the attachments to a new attachment path: no file of the tree holds that
     * task or a template of it, so it is refused (the attachment settings log the refusal and copy the folder themselves).
     */
    public void setMoveAttachemntSchedule() throws Exception {
        throw new UnsupportedOperationException("No task moves the attachments: none is held or scheduled by any file");
    }


    /** The folder of a record's files among its module's: one folder for each thousand ids, named by its range ("1000-1999"). */
    public String getFolderNameForID(Long id) {
        long start = id / 1000L * 1000L;
        return start + "-" + (start + 999L);
    }
}
