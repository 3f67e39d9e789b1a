package com.calvodex.sdpod.v3api;

/** An API response that is a file to download: its path, the name it goes by, its type, and whether it goes once sent. */
public class FileResponse extends EntityOrRelationshipResponse {

    private String filePath;
    private String fileName;
    private String contentType;
    private boolean toDelete;
    private long authenticationID;
    private boolean preview;

    public FileResponse(String entityName) {
        super(entityName);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    /** The authentication the file is kept under (an attachment stored password-protected); 0 for none. */
    public void setAuthenticationID(long authenticationID) {
        this.authenticationID = authenticationID;
    }

    /** Whether the file is shown in the browser (mode=view) rather than saved. */
    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isToDelete() {
        return toDelete;
    }
}
