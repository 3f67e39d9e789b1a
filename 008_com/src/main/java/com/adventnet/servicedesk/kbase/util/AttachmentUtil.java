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
}
