/*
 * Manages inline images for entities. uploadImagesToTempFolder copies each uploaded file into a
 * temporary folder for the entity and user, under a random name, and returns its URL.
 * updateImageURLInData later copies those files, or images already under inlineimages that html
 * content points to, into a permanent folder. It can also write resized copies, and it rewrites
 * each reference in the data to the new URL. constructFilePath derives the permanent relative
 * folder from the navigation chain; getImageResponse and deleteHTMLContent read and remove files
 * through that same path. The move only finds a temporary file when the current user id and
 * directory name match those used at upload.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InlineImageUtil {

    /**
     * Singleton created on first getInstance call; the class keeps no per-instance state.
     */
    private static InlineImageUtil inlineImageUtil = null;
    private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());
    /**
     * Maps API entity names to folder names on disk. A name not present is used as is, and several
     * task kinds share the "task" folder.
     */
    private static final Map<String, String> IMAGES_DIRECTORY_MAP = new HashMap<>();
    /**
     * Temporary uploads live under this web root as inline/<folder>/<userId>, which is why their
     * URLs begin with /inline/.
     */
    public static final String SYS_ROOT_DIR = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT" + File.separator;
    /**
     * Durations in nanoseconds. An entity listed here also makes isImageAPIUsed true, so its
     * images are served through the /api/v3 _images URL instead of a static path.
     */
    public static Map<String, Long> entityVsImgExpiryTimeMap;

    // Populate static mappings once
    static {
        IMAGES_DIRECTORY_MAP.put("orguser", "User");
        IMAGES_DIRECTORY_MAP.put("user", "User");
        IMAGES_DIRECTORY_MAP.put("technician", "User");
        IMAGES_DIRECTORY_MAP.put("request", "WorkOrder");
        IMAGES_DIRECTORY_MAP.put("problem", "Problem");
        IMAGES_DIRECTORY_MAP.put("change", "Change");
        IMAGES_DIRECTORY_MAP.put("product", "product");
        IMAGES_DIRECTORY_MAP.put("request_template", "RequestTemplate");
        IMAGES_DIRECTORY_MAP.put("project_template", "project_template");
        IMAGES_DIRECTORY_MAP.put("milestone_template", "milestone_template");
        IMAGES_DIRECTORY_MAP.put("task_template", "task_template");
        IMAGES_DIRECTORY_MAP.put("project_task_template", "task_template");
        IMAGES_DIRECTORY_MAP.put("request_task_template", "task_template");
        IMAGES_DIRECTORY_MAP.put("project", "project");
        IMAGES_DIRECTORY_MAP.put("milestone", "milestone");
        IMAGES_DIRECTORY_MAP.put("comment", "comment");
        IMAGES_DIRECTORY_MAP.put("project_task", "task");
        IMAGES_DIRECTORY_MAP.put("request_task","task");
        IMAGES_DIRECTORY_MAP.put("change_task","task");
        IMAGES_DIRECTORY_MAP.put("problem_task","task");
        IMAGES_DIRECTORY_MAP.put("general_task","task");
        IMAGES_DIRECTORY_MAP.put("solution","Solution");
        IMAGES_DIRECTORY_MAP.put("request_note","Notes");
        IMAGES_DIRECTORY_MAP.put("release_template","ReleaseTemplate");

        entityVsImgExpiryTimeMap = new HashMap<>();
        // One minute converts to 60,000,000,000 nanoseconds.
        entityVsImgExpiryTimeMap.put("orguser", TimeUnit.NANOSECONDS.convert(1,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("user",TimeUnit.NANOSECONDS.convert(1,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("technician", TimeUnit.NANOSECONDS.convert(1,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("option",TimeUnit.NANOSECONDS.convert(5,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("portal", TimeUnit.NANOSECONDS.convert(5,TimeUnit.MINUTES));

        logger.log(Level.INFO, "IMAGES_DIRECTORY_MAP and entityVsImgExpiryTimeMap loaded.");
    }

    public static InlineImageUtil getInstance() {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /**
     * Gives an absolute deadline on the System.nanoTime clock. For example, "user" yields now plus
     * 60,000,000,000, while an unlisted entity such as "request" yields 0.
     */
    public static Long getExpiryTimeForImage(String entityName) {
        Long expiryTime = entityVsImgExpiryTimeMap.get(entityName);
        if (expiryTime != null) {
            return System.nanoTime() + expiryTime;
        }
        return 0L;
    }


    /**
     * Stores every uploaded file of the request and reports a result per file in the same order as
     * the upload list, so data and messages line up by index.
     */
    public EntityOrRelationshipResponse uploadImagesToTempFolder(APIRequest apiRequest) throws Exception{

        String entityName, filePath, fileName=null, uniqueFileName=null;
        if(IMAGES_DIRECTORY_MAP.containsKey(apiRequest.entity.getName())) {
            entityName = IMAGES_DIRECTORY_MAP.get(apiRequest.entity.getName());
        } else {
            entityName = apiRequest.entity.getName();
        }
        // Same formula as tempDir in updateImageURLInData, so a later move finds the file only for
        // the same folder name and user id.
        filePath = SYS_ROOT_DIR + "inline" + File.separator  + entityName + File.separator  + apiRequest.userId;
        File mkdir = new File(filePath);
        // The mkdirs result is ignored, so an existing folder is fine.
        mkdir.mkdirs();

        ArrayList<UploadedFileItem> fileList = (ArrayList) apiRequest.inputData.getFileList();
        // One slot per uploaded file; a failed file in a single-file upload leaves its slot null.
        JSONObject[] fileObjects = new JSONObject[fileList.size()];
        // The response key is "image" for exactly one file and "images" otherwise, matching the
        // object-or-array choice below.
        EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(fileList.size() == 1 ? "image":"images");
        List<EntityMessages> entityMessagesList = new ArrayList<>();
        for(int i=0; i<fileList.size(); i++) {
            UploadedFileItem uploadedFileItem = fileList.get(i);
            fileName=uploadedFileItem.getDiskFileItem().getName();
            EntityMessages entityMessages = new EntityMessages();
            if (uploadedFileItem.getException() != null ) {
                // Maps upload validation codes to localized messages, with the file name as
                // argument; codes not listed fall through to the raw exception.
                if("INVALID_FILE_EXTENSION".equals(uploadedFileItem.getException().getErrorCode()) || "UNMATCHED_FILE_CONTENT_TYPE".equals(uploadedFileItem.getException().getErrorCode()) || "EMPTY_FILE_NOT_ALLOWED".equals(uploadedFileItem.getException().getErrorCode())) {
                    entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.INVALID_FILE.getCode()) , new Object[]{fileName});
                } else if("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(uploadedFileItem.getException().getErrorCode())){
                    entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.FILE_SIZE_EXCEEDED.getCode()) , new Object[]{fileName});
                } else if("MORE_THAN_MAX_LENGTH".equals(uploadedFileItem.getException().getErrorCode())){
                    entityMessages.addLocalizedMesasge(MessageType.FAILED, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.FILE_NAME_EXCEEDS_MAX_LENGTH.getCode()) , new Object[]{fileName});
                } else if ("VIRUS_DETECTED".equals(uploadedFileItem.getException().getErrorCode())) {
                    entityMessages.addLocalizedMesasge(MessageType.FAILED, "sdp.av.scan.error.message");
                } else {
                    entityMessages.addFailure(uploadedFileItem.getException());
                }
                entityMessagesList.add(entityMessages);
                // In multi-file uploads a failed entry still carries its file name so callers can
                // tell which file failed; a single failed upload returns null data.
                if (fileList.size() > 1) {
                    JSONObject fileObject = new JSONObject();
                    fileObject.put("file_name", fileName);
                    fileObjects[i] = fileObject;
                }
            } else {
                File file = uploadedFileItem.getUploadedFile();
                // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, so
                // "photo" is stored as "<uuid>.photo", while "a.PNG" becomes "<uuid>.png".
                int dotIdx = fileName.lastIndexOf(".");
                String ext = fileName.substring(dotIdx + 1, fileName.length());
                // A UUID with its hyphens removed gives a 32-character name, so two uploads of
                // "a.png" never collide.
                uniqueFileName = UUID.randomUUID().toString().replaceAll("-", "") + "." + ext.toLowerCase();
                File uploadedFile = new File(filePath + File.separator + uniqueFileName);
                FileUtils.copyFile(file, uploadedFile);
                JSONObject fileObject = new JSONObject();
                fileObject.put("file_name", fileName);
                fileObject.put("unique_file_name", uniqueFileName);
                fileObject.put("content-type",uploadedFileItem.getDetectedContentType());
                fileObject.put("content-url", "/inline/" + entityName + "/" + apiRequest.userId + "/" + uniqueFileName);
                // An empty message marks success for this file and keeps the messages list aligned
                // with the files.
                entityMessages.addMessageObj(new Message());
                entityMessagesList.add(entityMessages);
                fileObjects[i] = fileObject;
            }
        }if(fileObjects.length == 1) {
            entityOrRelationshipResponse.setData(fileObjects[0]);
        } else {
            entityOrRelationshipResponse.setData(fileObjects);
        }

        entityOrRelationshipResponse.addMessages(entityMessagesList);
        return entityOrRelationshipResponse;
    }

    /**
     * Builds the relative folder from the innermost entity outward by recursion. With navInfo
     * null, a request with id 5 and path "" gives "/WorkOrder/5/". For request_note 7 under
     * request 5, the first level gives "Notes/7/", and the recursive call on the parent gives
     * "/WorkOrder/5/Notes/7/". Passing "" always leaves a trailing separator.
     */
    public String constructFilePath(NavigationInfo navInfo, Entity entity, Long id, String path) throws SDPAPIException {
        if (navInfo == null) {
            String entityDir;
           if(IMAGES_DIRECTORY_MAP.containsKey(entity.getName())){
             entityDir = IMAGES_DIRECTORY_MAP.get(entity.getName());
           }else{
             entityDir = entity.getName();
           }
            String entityPath = (File.separator+ entityDir);
            if(entityPath.trim().isEmpty()){
                entityPath = (File.separator);
            }
            if (id != null) {
                path = entityPath + File.separator + id.toString() + File.separator + path;
            } else {
                path = entityPath + File.separator + path;
            }
            return path;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentEntityId = navInfo.getParentId();
        Field relField = navInfo.getRefField();
        // A level with no reference field adds nothing; only the entity and id move up to the
        // parent for the next call.
        if (relField != null) {
            String entityDir;
            if(IMAGES_DIRECTORY_MAP.containsKey(entity.getName())){
                entityDir = IMAGES_DIRECTORY_MAP.get(entity.getName());
            }else{
                entityDir = entity.getName();
            }
            if (id != null) {
                path = entityDir + File.separator + id.toString() + File.separator + path;
            } else {
                path = entityDir + File.separator + path;
            }
        }
        // Recursion ends when getGrandParentInfo yields null, and that level adds the leading
        // separator.
        return constructFilePath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, path);
    }

    /**
     * Here the data is the image name itself, so the returned string is the new URL. The result is
     * true only for API-served entities, even when a static-path copy succeeded.
     */
    public boolean moveImgToPermanentFolder(Entity entity, Long entityId, Field field, NavigationInfo navigationInfo, String imgMame, boolean deleteTempFile) throws Exception {
        String path =  updateImageURLInData(imgMame, entity, entityId, field, navigationInfo, new JSONArray().put(imgMame), deleteTempFile);
        return path.startsWith("/api/v3/");
    }

    /**
     * Copies each listed image to the permanent folder and returns the data with its references
     * replaced by the new URLs. An image that is skipped or fails leaves its reference unchanged.
     */
    public String updateImageURLInData(String data, Entity entity, Long entityId, Field field, NavigationInfo navigationInfo, JSONArray images, boolean deleteTempFile) throws Exception {

        logger.log(Level.FINE, "Data : {0}, Entity : {1}, Images : {2}, Module : {3}, Entity Id : {4}, delete temp : {5}",
                    new Object[]{data, entity, images, entityId, deleteTempFile});

        // The temporary folder is keyed by the current user, so this must be the user who uploaded
        // the file.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String constructedFilePath = constructFilePath(navigationInfo, entity, entityId, "");
        String entityName;
        if(IMAGES_DIRECTORY_MAP.containsKey(entity.getName())) {
            entityName = IMAGES_DIRECTORY_MAP.get(entity.getName());
        }else{
            entityName = entity.getName();
        }

        if (images != null) {
            List<String> imgUrlsInContent = null;
            // Html content is scanned for image URLs so template images can be found and their
            // full URL replaced; for other fields the list stays null.
            if(field.isHtml()) {
                imgUrlsInContent = HtmlParser.getInstance().getInlineImageUrls(data);
            }

            for (int i = 0; i < images.length(); i++) {
                try {
                    String imageName = images.getString(i);
                    String imgUrl = null;
                    String tempDir = SYS_ROOT_DIR + "inline" + File.separator  + entityName + File.separator  + userId;
                    String tempPath = tempDir + File.separator  + imageName;
                    File localFile = new File(tempPath);
                    // Canonical paths resolve "..", so a name that leads out of the user's
                    // temporary folder is skipped.
                    if(!isInsideDirectory(new File(tempDir), localFile)) {
                        logger.log(Level.SEVERE, imageName + ": image path is outside the temporary folder");
                        continue;
                    }
                    // When no temporary file exists, image fields skip the entry. Other fields
                    // look for an existing file under root/inlineimages that the html references,
                    // such as one copied from a template.
                    if(!localFile.exists()) {
                        if(field.isImage()) {
                            logger.log(Level.SEVERE, imageName + ": image does not exist in the path for moving to permanent folder");
                            continue;
                        }
                        imgUrl = getImageUrl(imgUrlsInContent, imageName);
                        if(StringUtils.isEmpty(imgUrl)) {
                            logger.log(Level.SEVERE, "could not find " + imageName + " in the html content");
                            continue;
                        }
                        if(!imgUrl.contains("/inlineimages/")) {
                            logger.log(Level.SEVERE, imageName +" in html content is not from template");
                            continue;
                        }
                        // The URL path is appended to the root dir, with "/" swapped for the
                        // platform separator.
                        tempPath = SDDataManager.getInstance().getRootDir() + (File.separator.equals("/")? imgUrl : imgUrl.replace("/", File.separator));
                        localFile = new File(tempPath);
                        if(!isInsideDirectory(new File(SDDataManager.getInstance().getRootDir() + "inlineimages"), localFile)) {
                            logger.log(Level.SEVERE, imageName + ": inline image path is outside the inline images folder");
                            continue;
                        }
                        if(!localFile.exists()) {
                            logger.log(Level.SEVERE, imageName + ": inline image does not exist in the path for moving to permanent folder");
                            continue;
                        }
                    }
                    // For example, root "/sd/" and constructed path "/WorkOrder/5/" give
                    // "/sd/inlineimages/WorkOrder/5/". The file keeps its name so its URL and disk
                    // name match.
                    String finalPath = SDDataManager.getInstance().getRootDir() + "inlineimages" + constructedFilePath;
                    File newFilePath = new File(finalPath);
                    newFilePath.mkdirs();
                    File newFile = new File(finalPath + localFile.getName());
                    FileUtils.copyFile(localFile, newFile);
                    logger.log(Level.INFO, "inline image copied from temporary to permanent folder");
                    // For each configured dimension a resized copy is written next to the
                    // original: "abc.png" at 120x80 becomes "abc_120x80.png". Only the first two
                    // dot-separated parts of the name are used.
                    if(field.isImage()) {
                        ImageUtil.UploadEntity ue = ImageUtil.UploadEntity.getModule(entity.getName());
                        if (ue != null) {
                            BufferedImage bufferedImage = ImageIO.read(localFile);
                            String[] strings = newFile.getName().split("\\.");
                            for(int d=0; ue.dimensions != null && d < ue.dimensions.length; d++){
                                int width = ue.dimensions[d].width;
                                int height = ue.dimensions[d].height;
                                ImageUtil.getInstance().resizeAndWrite(bufferedImage, width, height, finalPath + strings[0] + "_" + width + "x" + height + "." + strings[1]);
                            }
                        }
                    }
                    String newUrl;
                    // For API-served entities the URL comes from the current request. reqPath
                    // "/requests/5" gives "/api/v3/requests/5/_images?name=abc.png". When the
                    // request has no entity id, reqPath "/requests" becomes "/requests/" plus
                    // "5/", which gives the same URL.
                    if(isImageAPIUsed(entity.getName())) {
                        APIRequest apiRequest = APIContext.getAPIRequest();
                        newUrl = apiRequest.reqPath;
                        if(newUrl == null) {
                            newUrl = APIFrameworkUtil.constructPath(navigationInfo, apiRequest.entity, apiRequest.entityId, "",apiRequest.firstTokenInPath,false);    
                        }else {
                            newUrl = newUrl+"/";
                        }
                        if(apiRequest.entityId == null) {
                            newUrl = newUrl + entityId +"/";
                        }
                        newUrl = "/api/v3" + newUrl+"_images?name="+ newFile.getName();
                    }else {
                        // Otherwise a static URL such as "/inlineimages/WorkOrder/5/abc.png", with
                        // separators forced to "/" on platforms that use another one.
                        newUrl =	File.separator+"inlineimages" + (constructedFilePath) +  localFile.getName();
                        if(!File.separator.equals("/")) {
                            newUrl = newUrl.replace(File.separator, "/");
                        }
                    }
                    // Html fields replace the full URL found in the content; other fields replace
                    // the bare image name. Every occurrence is rewritten.
                    if(field.isHtml()) {
                        if(StringUtils.isEmpty(imgUrl)) {
                            imgUrl = getImageUrl(imgUrlsInContent, imageName);
                        }
                        data = data.replaceAll(JSUtil.getEscapedString(imgUrl), JSUtil.getEscapedString(newUrl));
                    }
                    else {
                        data = data.replaceAll(JSUtil.getEscapedString(imageName), JSUtil.getEscapedString(newUrl));
                    }
                    // Only temporary uploads are deleted; files taken from inlineimages stay in
                    // place.
                    if(deleteTempFile && !tempPath.contains(File.separator+"inlineimages"+ File.separator)) {
                        boolean isDeleted = localFile.delete();
                        logger.log(Level.INFO, "temporary image deletion "+(isDeleted?"is successful" : "failed"));
                    }  
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while transferring image data", e);
                }
            }
        }

        return data;
    }

    /**
     * Returns the first URL that contains the name as a substring, or null when none does.
     */
    private String getImageUrl(List<String> imgUrls, String imageName) {
        for(String url: imgUrls) {
            if(url.contains(imageName)) {
                return url;
            }
        }
        return null;
    }

    /**
     * Appending the separator keeps "/x/inline2" from counting as inside "/x/inline"; the
     * directory itself is not counted as inside.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
        String dir = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
    }

    /**
     * Shares its key set with the expiry map, so adding an entity there also switches it to the
     * _images URL.
     */
    private boolean isImageAPIUsed(String entityName) {
        return entityVsImgExpiryTimeMap.get(entityName) != null;
    }

    /**
     * Depth first: each subfolder is emptied before it is deleted, and failed deletions are not
     * reported.
     */
    private void deleteDirectoryContents(File directory) throws Exception {
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }
    }

    /**
     * Removes the entity's permanent image folder, located with the same path logic used when
     * images were moved there.
     */
    public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long id) throws Exception{

        String dirPath = InlineImageUtil.getInstance().constructFilePath(navigationInfo, entity, id, "");
        File directory =new File(SDDataManager.getInstance().getRootDir() + "inlineimages" + dirPath);
        if(directory.exists()) {
            if(directory.isDirectory()) {
                InlineImageUtil.getInstance().deleteDirectoryContents(directory);
            }
            directory.delete();
        }
    }

    /**
     * True only when the file existed and was deleted.
     */
    public boolean deleteFile(String path){
        File file = new File(path);
        if(file.exists()){
            return file.delete();
        }
        return false;
    }
    /**
     * Resolves the name inside the entity's permanent folder; a name that leads outside that
     * folder, or a missing file, raises error 4007.
     */
    public APIResult getImageResponse(String fileName,Entity entity,Long entityId,NavigationInfo navigationInfo) throws Exception {
        FileResponse fileResponse = new FileResponse(entity.getName());
        fileResponse.setFileName(fileName);
        String dirPath = SDDataManager.getInstance().getRootDir() + "inlineimages" + InlineImageUtil.getInstance().constructFilePath(navigationInfo, entity, entityId, "");
        String filePath = dirPath +fileName;
        File inlineImageFile = new File(filePath);
        if(!isInsideDirectory(new File(dirPath), inlineImageFile) || !inlineImageFile.exists()){
            throw new SDPAPIException(4007);
        }
        fileResponse.setFilePath(filePath);
        APIResult apiResult = new APIResult(fileResponse);
        return apiResult;
    }

    /**
     * The cookie holds "<module>_<id>" passed through SDPAPIUtil.encrypt, for example "request_5".
     * It is scoped to /inlineimages/ and lasts 30 seconds.
     */
    public static void setCookieForNonLoginImageAccess(HttpServletResponse response,String moduleName,Long moduleId) {
        String key = moduleName+"_"+moduleId;
        key = SDPAPIUtil.encrypt(key);

        Cookie cookie = new Cookie("imageKey", key);
        cookie.setPath("/inlineimages/");
        cookie.setMaxAge(30);
        response.addCookie(cookie);
    }
}
