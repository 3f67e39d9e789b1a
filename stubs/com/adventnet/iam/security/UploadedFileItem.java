// Stand-in for the security layer (com.adventnet.iam.security): a file of a multipart request,
// saved to a temporary file by SecurityRequestWrapper.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fileName;
    private final File uploadedFile;
    private IAMSecurityException exception;
    private String requestContentType;

    public UploadedFileItem(String fileName, File uploadedFile) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public long getFileSize() {
        return uploadedFile.length();
    }

    /** The saved file's data, read with getInputStream (the layer's disk file item). */
    public jakarta.activation.FileDataSource getDiskFileItem() {
        return new jakarta.activation.FileDataSource(uploadedFile);
    }

    /** Why the security layer refused the file, or null for a file it took. */
    public IAMSecurityException getException() {
        return exception;
    }

    void setException(IAMSecurityException exception) {
        this.exception = exception;
    }

    /** The content type that the request gave the file's part (e.g. image/png); null when it gave none. */
    public String getRequestContentType() {
        return requestContentType;
    }

    void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }
}
