package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Attachments of the API (SDeskAttachment): files uploaded to the API, kept where the attachment entity keeps one and
 * waiting (not IS_ENTITY_ASSOCIATED) until a record takes them, and copies of attachments for another record.
 */
public class AttachmentAPIUtil {

    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }

    private static File tempRoot() {
        return new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "temp");
    }

    /** A new folder's path in the temp folder, for one upload or export. */
    public String getUniqueAttachmentTempDirectory() {
        return new File(tempRoot(), UUID.randomUUID().toString()).getPath() + File.separator;
    }

    public static boolean isFileInTmpFolder(File file) throws Exception {
        return file != null && file.getCanonicalPath().startsWith(tempRoot().getCanonicalPath() + File.separator);
    }

    /** A stored file's path: an absolute one as it is, else under the attachments folder. */
    public String getAbsolutePath(String path) {
        return new File(path).isAbsolute() ? path : AttachmentUtil.getInstance().getAbsolutePath(path);
    }

    public static String getPasswordProtectedFileName(String path) {
        return AttachmentUtil.getInstance().getPasswordProtectedFileName(path);
    }

    /**
     * Moves an uploaded file to the path (getAbsolutePath), kept password protected where the help desk keeps its
     * attachments so: the key's id then, else none.
     */
    public Long moveAttachments(File file, String path) throws Exception {
        File target = new File(getAbsolutePath(path));
        target.getParentFile().mkdirs();
        Files.move(file.toPath(), target.toPath());
        return AttachmentUtil.getInstance().makePasswordProtectedFile(target.getPath());
    }

    /**
     * The file of the request (the first of its multipart upload) kept as a record of the attachment entity, under the
     * record that the navigation names if any: the entity's add, with the input's values and the file's name, size,
     * type, uploader and time (the module, where the input gives none, the parent's, else the entity's), and the file
     * moved where that add keeps it (AttachmentHandler: ../fileAttachments/<portal><module>/<MMMyyyy>/<id>/<name>),
     * password protected where the help desk keeps attachments so. The add's request, with its response or failure.
     */
    public APIRequest addUploadedFile(APIRequest apiRequest, String entityName, JSONObject input, NavigationInfo navigationInfo) throws Exception {
        List<UploadedFileItem> files = apiRequest.inputData.getFileList();
        if (files == null || files.isEmpty()) {
            throw new SDPAPIException(4012, "file");
        }
        UploadedFileItem upload = files.get(0);
        if (upload.getException() != null) {
            throw new SDPAPIException(AttachmentUtil.getInstance().getErrorMessage(upload.getException().getErrorCode(), false), 4001, upload.getFileName(), false);
        }
        JSONObject attachment = input == null ? new JSONObject() : new JSONObject(input.toString());
        attachment.put("name", upload.getFileName()).put("attachmentsize", upload.getFileSize()).put("attached_by", apiRequest.userId)
                .put("content_type", SecurityUtil.getMimeTypeUsingTika(upload.getUploadedFile(), upload.getFileName()))
                .put("attached_on", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
        if (!attachment.has("module")) {
            attachment.put("module", (navigationInfo != null ? navigationInfo.getParentEntity() : Entity.getByName(entityName)).getAttachmentModuleName());
        }
        APIRequest added = SDPAPIUtil.invokeAPICall(entityName, null, EntityOperation.ADD, attachment, navigationInfo, false, null);
        if (SDPAPIUtil.isAPICallSuccessfull(added)) {
            JSONObject row = added.result.getResultJSON(EntityOperation.ADD).getJSONObject(entityName);
            Long authenticationId = moveAttachments(upload.getUploadedFile(), row.getString("path"));
            if (authenticationId != null) {
                DBUtilities.getInstance().updateColumnStatus("SDeskAttachment", "AUTHENTICATIONID", authenticationId, new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), row.getLong("id"), 0));
            }
        }
        return added;
    }

    /** Deletes a file of the temp folder (a file elsewhere stays). */
    public static void deleteTmpFile(File file) throws Exception {
        if (isFileInTmpFolder(file)) {
            Files.deleteIfExists(file.toPath());
        }
    }

    /** An attachment held in a record's field, shown as the attachment entity's transformer shows one under that record. */
    public static void getTransformedResponse(EntityBeanObject attachment, NavigationInfo navInfo, Field field) throws Exception {
        field.getRefEntity().getTransformer().transformEntityJSON(attachment, null, null, navInfo);
    }

    /** The folder of the web application's own files, which uploaded files are checked against. */
    public String getRootContextPath() {
        return ServiceDeskUtil.webContenPath;
    }

    private Row getAttachment(long attachmentId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0)
                .and(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), false, 0)));
    }

    private static File fileOf(Row attachment) {
        return new File(AttachmentUtil.getInstance().getAbsolutePath((String) attachment.get("ATTACHMENTPATH")));
    }

    /**
     * A copy, under its name in a new temp folder, of the file that the user uploaded and no record has taken yet;
     * null when there is none. The callers delete the copy once read (deleteTmpFile): the upload stays for the next
     * step (the import wizard reads it for its sheets, its mapping and the import).
     */
    public File getUploadedTmpFile(long attachmentId, Long userId) throws Exception {
        Row attachment = getAttachment(attachmentId);
        if (attachment == null || !userId.equals(attachment.get("ATTACHEDBY"))) {
            return null;
        }
        File file = fileOf(attachment);
        if (Boolean.TRUE.equals(attachment.get("IS_ENTITY_ASSOCIATED")) || !file.isFile()) {
            return null;
        }
        File copy = new File(getUniqueAttachmentTempDirectory(), file.getName());
        copy.getParentFile().mkdirs();
        Files.copy(file.toPath(), copy.toPath());
        return copy;
    }

    /** Of the attachments, those the user may take for the module: the user's own uploads still waiting (or any of the user's, with allowAttached). */
    public ArrayList<Long> checkAttachmentCriteria(ArrayList<Long> attachmentIds, Long userId, String module, boolean allowAttached) throws Exception {
        ArrayList<Long> allowed = new ArrayList<>();
        for (Long id : attachmentIds) {
            Row attachment = getAttachment(id);
            if (attachment != null && userId.equals(attachment.get("ATTACHEDBY")) && (allowAttached || !Boolean.TRUE.equals(attachment.get("IS_ENTITY_ASSOCIATED")))) {
                allowed.add(id);
            }
        }
        return allowed;
    }

    /**
     * Copies the attachments for a record of the entity (its field, from the source module): each file
     * goes, with a new SDeskAttachment row of the user's, where the attachment entity keeps one
     * (../fileAttachments/<portal><entity>/<MMMyyyy>/<attachment id>/<name>); the result holds the
     * copies' ids and names.
     */
    public APIResult handleAttachments(ArrayList<Long> attachmentIds, NavigationInfo navigationInfo, Entity entity, JSONObject options, Long userId, String fieldName, String sourceModule) throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(fieldName);
        for (Long id : attachmentIds) {
            Row attachment = getAttachment(id);
            if (attachment == null) {
                continue;
            }
            DataObject dataObject = newAttachment(entity, (String) attachment.get("ATTACHMENTNAME"), userId);
            Row copy = dataObject.getFirstRow("SDeskAttachment");
            File target = fileOf(copy);
            target.getParentFile().mkdirs();
            Files.copy(fileOf(attachment).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dataObject = DataAccess.add(dataObject);
            response.setData(new JSONObject().put("id", dataObject.getFirstValue("SDeskAttachment", "ATTACHMENTID")).put("name", attachment.get("ATTACHMENTNAME")));
        }
        return new APIResult(response);
    }

    /**
     * Moves the field's long text out of the rows of its table in the data object into files: each text is written to
     * a file of the entity's attachments folder, kept as an attachment (SDeskAttachment) whose id the row takes
     * (ATTACHMENTID), and the row keeps no text.
     */
    public void moveContentToFile(Entity entity, Field field, Long userId, DataObject dataObject, EntityOperation operation) throws Exception {
        Iterator rows = dataObject.getRows(field.getTableName());
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object content = row.get(field.getColumnName());
            if (content == null) {
                continue;
            }
            String name = field.getName() + ".html";
            DataObject attachmentDO = newAttachment(entity, name, userId);
            Row attachment = attachmentDO.getFirstRow("SDeskAttachment");
            File target = fileOf(attachment);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
            DataAccess.add(attachmentDO);
            row.set("ATTACHMENTID", attachment.get("ATTACHMENTID"));
            row.set(field.getColumnName(), null);
        }
    }

    /**
     * A new SDeskAttachment row of the user's, its id generated, in a data object not yet added: its path where the
     * attachment entity keeps one (../fileAttachments/<portal><entity>/<MMMyyyy>/<attachment id>/<name>).
     */
    private DataObject newAttachment(Entity entity, String name, Long userId) throws Exception {
        Row attachment = new Row("SDeskAttachment");
        attachment.set("ATTACHMENTNAME", name);
        attachment.set("ATTACHEDBY", userId);
        attachment.set("ATTACHEDON", System.currentTimeMillis());
        DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
        dataObject.addRow(attachment);
        DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
        attachment.set("ATTACHMENTPATH", ".." + File.separator + "fileAttachments" + File.separator + ServiceDeskUtil.getInstance().getPortalBasedPath()
                + AttachmentUtil.getInstance().getFolderNameForModule(entity.getName()) + File.separator + new SimpleDateFormat("MMMyyyy", Locale.US).format(new Date((Long) attachment.get("ATTACHEDON")))
                + File.separator + attachment.get("ATTACHMENTID") + File.separator + name);
        return dataObject;
    }

    /** Deletes the attachment that held a text (its file and its SDeskAttachment row). */
    public void deleteHTMLAttachment(Long attachmentId) throws Exception {
        String path = AttachmentUtil.getInstance().getAttachmentPath(attachmentId);
        if (path != null) {
            Files.deleteIfExists(new File(path).toPath());
        }
        DataAccess.delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0));
    }

    /**
     * Marks deleted (SDeskAttachment.ISDELETED) the attachments that the given table maps to the given owners: the
     * rows of {@code table} whose {@code ownerColumn} is one of {@code ownerIds} name them in {@code attachmentColumn}.
     */
    public void setAttachmentAsDelete(ArrayList<Long> ownerIds, String table, String attachmentColumn, String ownerColumn) throws Exception {
        if (ownerIds == null || ownerIds.isEmpty()) {
            return;
        }
        DataObject mapped = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, ownerColumn), ownerIds.toArray(), 8));
        ArrayList<Object> attachmentIds = new ArrayList<>();
        for (Iterator<?> it = mapped.getRows(table); it.hasNext();) {
            Object id = ((Row) it.next()).get(attachmentColumn);
            if (id != null) {
                attachmentIds.add(id);
            }
        }
        if (!attachmentIds.isEmpty()) {
            com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("SDeskAttachment");
            update.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), 8));
            update.setUpdateColumn("ISDELETED", Boolean.TRUE);
            DataAccess.update(update);
        }
    }

    /**
     * A file given as a stream (a mail's attachment) kept as the user's attachment of the module's entity (its
     * attachment field), not yet on a record; the response of the "attachment" it made ({"attachment": {"id"}}), or
     * its failure.
     */
    public com.calvodex.sdpod.v3api.EntityOrRelationshipResponse uploadStreamAsAttachment(String module, java.io.InputStream stream, String fileName, Entity entity, NavigationInfo navInfo, Field field, long userId, java.util.HashMap transientObj) throws Exception {
        com.calvodex.sdpod.v3api.EntityOrRelationshipResponse response = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse("attachment");
        File file = new File(getUniqueAttachmentTempDirectory(), fileName);
        try {
            file.getParentFile().mkdirs();
            java.nio.file.Files.copy(stream, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Long attachmentId = AttachmentUtil.getInstance().handleAttachments(file, null, fileName, entity, null, field, userId, null);
            response.setData(new JSONObject().put("id", attachmentId).put("name", fileName).put("size", file.length()));
            com.calvodex.sdpod.v3api.message.EntityMessages messages = new com.calvodex.sdpod.v3api.message.EntityMessages();
            messages.addLocalizedSuccessMessage("sdp.api.success");
            response.addMessages(messages);
        } catch (Exception e) {
            com.calvodex.sdpod.v3api.message.EntityMessages messages = new com.calvodex.sdpod.v3api.message.EntityMessages();
            messages.addFailure(e);
            response.addMessages(messages);
        } finally {
            java.nio.file.Files.deleteIfExists(file.toPath());
        }
        return response;
    }

    /** The upload's copy (getUploadedTmpFile) when the user may take it for the module (checkAttachmentCriteria); else an exception. */
    public File getUploadedTmpFile(Long attachmentId, Long userId, String module, boolean allowAttached) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(attachmentId);
        File file = checkAttachmentCriteria(ids, userId, module, allowAttached).isEmpty() ? null : getUploadedTmpFile(attachmentId.longValue(), userId);
        if (file == null) {
            throw new Exception("Attachment " + attachmentId + " is not the user's upload");
        }
        return file;
    }
}
