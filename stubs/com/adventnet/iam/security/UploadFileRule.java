// Stand-in for the security layer (com.adventnet.iam.security): the rule of an uploaded file: its
// field, the named set of content types it may have, its largest size in bytes, its extensions,
// the rule of its file name, and whether EXIF metadata is taken out of an image.
// SecurityUtil.validateFileViaApi applies it.
package com.adventnet.iam.security;

import java.util.Map;

public class UploadFileRule {

    /** The named sets of content types, as patterns. */
    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "image_inline", "image/(gif|png|jpeg|bmp|x-ms-bmp)"); // No I18N

    private final String fieldName;
    private final String allowedContentTypeName;
    private final long maxSizeInBytes;
    private final String[] allowedExtensions;
    private ParameterRule fileNameRule;
    private boolean removeExif;

    /** contentTypes and the rule's pattern name are not used by the callers here; null takes none. */
    public UploadFileRule(String fieldName, String allowedContentTypeName, long maxSizeInBytes, String[] allowedExtensions,
            String contentTypes, String fileNameRegex) {
        this.fieldName = fieldName;
        this.allowedContentTypeName = allowedContentTypeName;
        this.maxSizeInBytes = maxSizeInBytes;
        this.allowedExtensions = allowedExtensions;
        if (fileNameRegex != null) {
            fileNameRule = new ParameterRule(fieldName, "String");
            fileNameRule.setAllowedValueRegex(fileNameRegex);
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFileNameRule(ParameterRule fileNameRule) {
        this.fileNameRule = fileNameRule;
    }

    public ParameterRule getFileNameRule() {
        return fileNameRule;
    }

    public void setRemoveExif(boolean removeExif) {
        this.removeExif = removeExif;
    }

    public boolean isRemoveExif() {
        return removeExif;
    }

    public long getMaxSizeInBytes() {
        return maxSizeInBytes;
    }

    public boolean isAllowedExtension(String extension) {
        if (allowedExtensions == null) {
            return true;
        }
        for (String allowed : allowedExtensions) {
            if (allowed.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a file of the content type may come: any type when the rule names no set. */
    public boolean isAllowedContentType(String contentType) {
        if (allowedContentTypeName == null) {
            return true;
        }
        String pattern = CONTENT_TYPES.get(allowedContentTypeName);
        return pattern != null && contentType != null && contentType.matches(pattern);
    }
}
