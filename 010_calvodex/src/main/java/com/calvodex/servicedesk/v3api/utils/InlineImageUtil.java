/*
 * Handles inline media (images and videos) that sit inside the HTML fields of API entities. It
 * uploads and validates files, records them as FileInfo and MediaDetails rows, issues access
 * tokens for them and rewrites the media URLs inside saved HTML. An upload goes from uploadImage
 * or uploadStreamAsImageForMail through validation to copyMedia, which copies the file under a
 * unique path, inserts a FileInfo row and then a MediaDetails row, and returns the new media id
 * with its /api/v3 content URL. When HTML is saved, handleHTMLContent pulls out the media URLs and
 * loads their rows, switching the helpdesk held in MDHThreadLocal when the media belongs to
 * another helpdesk and restoring it afterwards. It then adopts, copies or strips each URL, writes
 * the rewritten HTML into the caller's DataObject and flags every adopted or copied media id as
 * entity associated in one final update. Static state includes the lazily created instance, two
 * expiry maps and one shared date format.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InlineImageUtil extends FileInfoUtil
{
	/**
	 * Shared instance created on demand by getInstance; handleHTMLContent and
	 * updateInlineMediaModule read this field directly rather than through getInstance.
	 */
	private static InlineImageUtil inlineImageUtil = null;

	private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());
	/**
	 * Web application root under FileInfoUtil.HOME_DIR, joined with the platform separator, so on
	 * Unix it is HOME_DIR followed by webapps/ROOT/.
	 */
	public static final String SYS_ROOT_DIR = FileInfoUtil.HOME_DIR + "webapps" + File.separator + "ROOT" + File.separator;
	/**
	 * Token lifetime per entity name, in milliseconds, filled once in the static block below;
	 * getExpiryTimeForImage adds it to the current time, and names not listed here fall back to
	 * the default file-token expiry.
	 */
	private static final Map<String, Long> ENTITY_IMG_EXPIRY_TIME_MAP;
    private static final int BUF_LEN = 1024;

    public static final String CONTENT_URL = "content-url";

	public static final String INLINE_MEDIA = "mediaFiles";
	public static final String INLINE_IMAGES = "inlineimages";

	public static final String MEDIA = "media";

	public static final String API_V3 = "/api/v3";

	public static final String IMG_MAX_SIZE = "3";

	public static final String IMAGE_TOKEN = "image_token";

	public static final String ASSOCIATED = "associatedRegex";
	public static final String UNASSOCIATED = "unassociatedRegex";

	public static final String IMAGES = "images";
	public static final String VIDEOS = "videos";

	public static final String IMAGE = "image";

	public static final String KEY = "key";

	/**
	 * Matches API media URLs of any parent path ending in images or videos and a numeric id; for
	 * example /api/v3/requests/12/images/77 matches with group 1 = images and group 2 = 77.
	 */
	public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("/api/v3/[a-z0-9_/]+/(images|videos)/(\\d+)");

	/**
	 * Header-style date format used by getMStoRFC and getRFCtoMS, e.g. weekday, day, month name,
	 * year, time and zone in that order.
	 */
	public static final SimpleDateFormat RFC_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");

	public static final String SKIP_IMG_REF_ENTITY_VALIDATION = "skipImgRefEntityValidation";

	static
	{
		Map<String, Long> imageExpireTimeMap = new HashMap<String, Long>();

		// One minute converts to 60000 ms; the user-type entities get this short lifetime, while
		// every other entry below gets five minutes, which is 300000 ms.
		imageExpireTimeMap.put("orguser", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
		imageExpireTimeMap.put("user", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
		imageExpireTimeMap.put("technician", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));

		imageExpireTimeMap.put("option", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		imageExpireTimeMap.put("portal", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("custom_module", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Request
		imageExpireTimeMap.put("request", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Template
		imageExpireTimeMap.put("template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("module", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Asset
		imageExpireTimeMap.put("space_amenity", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_criticality", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("software", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		imageExpireTimeMap.put("room_layout", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_campus", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_structure", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_building", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_nonbuilding", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_floor", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_room", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("space_roompartition", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Problem/Solution
		imageExpireTimeMap.put("solution", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("problem", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("problem_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("impact_details", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("root_cause", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("symptoms", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Request Inline Media
		imageExpireTimeMap.put("request_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Archive
		imageExpireTimeMap.put("archive_request", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("archive_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("archive_task", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("archive_task_comment", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//CMDB - Product and product_type
		imageExpireTimeMap.put("product", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("product_type", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Maintenance
		imageExpireTimeMap.put("request_maintenance", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Notification
		imageExpireTimeMap.put("request_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("archive_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Release
		imageExpireTimeMap.put("release_template",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("release",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("release_stage_data",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("release_descriptive_field",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("release_note",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		imageExpireTimeMap.put("release_notification",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Change Management
		imageExpireTimeMap.put("change_template",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("change",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		imageExpireTimeMap.put("change_descriptive_field",TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Notification Template
		imageExpireTimeMap.put("user_notification_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//User Personalisation
		imageExpireTimeMap.put("user_personalization", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		//Service Category
		imageExpireTimeMap.put("service_category", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

		// Wrapped as unmodifiable, so any put on ENTITY_IMG_EXPIRY_TIME_MAP after class
		// initialisation throws UnsupportedOperationException.
		ENTITY_IMG_EXPIRY_TIME_MAP = Collections.unmodifiableMap(imageExpireTimeMap);
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the static
	 * helpers that use the inlineImageUtil field directly need this to have run at least once.
	 */
	public static InlineImageUtil getInstance()
	{
		if(inlineImageUtil == null)
		{
			inlineImageUtil = new InlineImageUtil();
		}
		return inlineImageUtil;
	}

	/**
	 * Keeps reference fields whose target entity is named media and that are not standalone CRUD
	 * fields; unlike getImageFields, which compares the entity by reference and keeps standalone
	 * fields too.
	 */
	public List<Field> getImageTypeFields(Entity entity) {
		List<Field> fieldList = new ArrayList<Field>();
		List<Field> fields = EntityFields.getRefEntityFields(entity);
		fields.forEach((field) -> {
			if (field.getRefEntity().getName().equals(MEDIA) && !field.isStandaloneCRUD()) {
				fieldList.add(field);
			}
		});
		return fieldList;
	}

	/**
	 * Only returns field if it refers to the 'media' entity
	 *
	 * @param entity The entity
	 * @param fieldName The name of the field
	 * @return The field or null
	 */
	public Field getImageTypeField(Entity entity, String fieldName) {
		Field imageField = EntityFields.getFieldByName(entity, fieldName);
		// isApiMediaField returns false for a null field, so an unknown fieldName yields null here
		// as well.
		if (isApiMediaField(imageField)) {
			return imageField;
		}
		return null;
	}

	/**
	 * Returns an absolute expiry instant, not a duration; for entity "request" at current time T
	 * it returns T + 300000, while an unlisted entity gets FileInfoUtil's default expiry.
	 */
	public static Long getExpiryTimeForImage(String entityName) {
		Long expiryTime = ENTITY_IMG_EXPIRY_TIME_MAP.get(entityName);
		if (expiryTime != null) {
			return System.currentTimeMillis() + expiryTime;
		}
		return FileInfoUtil.getDefaultExpiryTimeForFileToken();
	}

	/**
	 * When the caller passes no expiry, the per-entity lifetime from getExpiryTimeForImage is used
	 * before the token is built by the inherited getFileToken.
	 */
	public String getImageToken(String entity, Long entityId, Long userId, Long expirytime) {
		if (expirytime == null) {
			expirytime = getExpiryTimeForImage(entity);
		}
		return getFileToken(entity, entityId, userId, expirytime);
	}

	private File moveFileToPhysicalLocation(File sourceFile, String destinationPath, ImageUtil.UploadEntity uploadEntity) throws Exception {
    	// getUploadPath is overridden below to run validateFilePath on the resolved path, so the
    	// destination is checked before any directory is created.
    	String fullPath = getUploadPath(destinationPath);
    	File mkdir = new File(fullPath.substring(0, fullPath.lastIndexOf(File.separator)));
    	// Creates the parent directory chain first, since FileUtils.copyFile writes into the
    	// target path and the unique destination directory may not exist yet.
    	mkdir.mkdirs();
    	File file = new File(fullPath);
    	FileUtils.copyFile(sourceFile, file);
		if(uploadEntity != null) {
            // The copied image is decoded once and that single BufferedImage is reused for every
            // resized variant.
            BufferedImage bufferedImage = ImageIO.read(file);
			String[] strings = file.getName().split("\\.");
			for (int d = 0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length; d++) {
				int width = uploadEntity.dimensions[d].width;
				int height = uploadEntity.dimensions[d].height;
				// Each configured dimension writes a sibling file named base_WxH.ext; for
				// photo.png and a 64x64 dimension it writes photo_64x64.png next to the original.
				ImageUtil.getInstance().resizeAndWrite( bufferedImage, width, height, file.getParent() + File.separator + strings[0] + "_" + width + "x" + height + "." + strings[1]);
			}
		}
    	return file;
	}

	public File moveFileToPhysicalLocation(UploadedFileItem uploadedFileItem, String destinationPath, ImageUtil.UploadEntity uploadEntity) throws Exception {
    	// A file that failed the upload checks carries an exception; its error code is turned into
    	// a message and raised as API error 4001 with the file name, so nothing is copied.
    	if (uploadedFileItem.getException() != null) {
			String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode(), false);
			throw new SDPAPIException(str, 4001, uploadedFileItem.getFileName(), false);
		}
    	return moveFileToPhysicalLocation(uploadedFileItem.getUploadedFile(), destinationPath, uploadEntity);
	}

	/**
	 * Inserts a MediaDetails row for an existing FILEID, stamped with the uploader, module name
	 * and current time, and returns the generated media id together with its content URL.
	 */
	public static JSONObject populateMediaDetails(Long fileId, String module, Long userId, String url, String field) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("MediaDetails");
		row.set("FILEID",fileId);
		row.set("ADDEDBY",userId);
		row.set("MODULE",module);
		row.set("ADDEDON",System.currentTimeMillis());
		dataObject.addRow(row);
		// The update returns a DataObject that holds the generated MEDIAID, which the next line
		// reads back.
		dataObject = DataAccessUtil.getInstance().update(dataObject);
		Long mediaId = (Long)dataObject.getFirstValue("MediaDetails", "MEDIAID");
		// With url /requests/12, field images and media id 77, the content URL becomes
		// /api/v3/requests/12/images/77.
		url=API_V3+url+"/"+field+"/"+mediaId;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id",mediaId);
		jsonObject.put(CONTENT_URL, url);
		return jsonObject;
	}

	/**
	 * Stores path, name, on-disk size and Tika-detected MIME type in a new FileInfo row and
	 * returns the saved row, whose FILEID copyMedia then links to MediaDetails.
	 */
	public static Row populateFileDetails(File file, String filePath) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("FileInfo");
		row.set("PATH",filePath);
		row.set("NAME",file.getName());
		row.set("SIZE",Files.size(file.toPath()));
		row.set("TYPE",SecurityUtil.getMimeTypeUsingTika(file, file.getName()));
		dataObject.addRow(row);
		dataObject = DataAccessUtil.getInstance().update(dataObject);
		return dataObject.getRow("FileInfo");
	}

	public EntityOrRelationshipResponse uploadImage(String reqPath, File imgFile, Long userId) throws Exception 
    {
    	// IMG_MAX_SIZE "3" times 1000 gives 3000 as the size limit handed to the upload rule, with
    	// full image validation turned on.
    	return  uploadImage(reqPath, imgFile, userId, Long.parseLong(IMG_MAX_SIZE) * 1000, true);
    }

	/**
	 * Failures after the file is found are reported inside the returned response as a FAILED
	 * message with code 4001 rather than thrown; only a missing or null file throws. A temporary
	 * source file is removed whatever the outcome.
	 */
	private EntityOrRelationshipResponse uploadImage(String reqPath, File imgFile, Long userId, long maximumImageSize, boolean validateImg) throws Exception
	{
		if(imgFile != null && imgFile.exists())
		{
			String fileName = imgFile.getName();
			try {
				if (validateImg) {
					// The pixel-count check runs before the upload rule, so an oversized image is
					// rejected with PIXEL_SIZE_LIMIT_EXCEEDED without the content checks.
					if (!isValidImage(imgFile)) {
						throw new SDPAPIException("apicodes.21002", APICodes.CodeEnum.PIXEL_SIZE_LIMIT_EXCEEDED.getCode());
					}
					String fieldName = "input_image";
					String allowedContentTypeName = "image_inline";
					String[] allowedExtensions = {"gif", "png", "jpeg", "jpg", "bmp"};
					// Only gif, png, jpeg, jpg and bmp extensions under the image_inline content
					// type are accepted, within the given size limit.
					UploadFileRule uploadFileRule = new UploadFileRule(fieldName, allowedContentTypeName, (long) maximumImageSize, allowedExtensions, null, "filename");
					ParameterRule fileNameRule = new ParameterRule();
					// File names must match the filename rule and be at most 100 characters long.
					fileNameRule.setAllowedValueRegex("filename");
					fileNameRule.setMaxLength(100);
					uploadFileRule.setFileNameRule(fileNameRule);
					try {
						// EXIF stripping follows the REMOVE_EXIF_METADATA security setting; if
						// that setting cannot be read, stripping is turned off and the upload
						// continues.
						uploadFileRule.setRemoveExif(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS")));
					} catch (Exception e) {
						uploadFileRule.setRemoveExif(false);
						logger.log(Level.SEVERE, "Exception while setting remove exif for uploading files", e);
					}
					SecurityUtil.validateFileViaApi(uploadFileRule, imgFile, fileName, AttachmentAPIUtil.getInstance().getRootContextPath());
				}
				// No field is passed, so copyMedia creates no resized variants for inline uploads.
				JSONObject result = copyMedia(imgFile, reqPath, userId, null);
				EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(InlineImageUtil.IMAGE);
				entityOrRelationshipResponse.setData(result);
				entityOrRelationshipResponse.addMessages(new EntityMessages());
				return entityOrRelationshipResponse;
			}
			catch(Exception exception)
			{
				// Validation failures log only their message, while any other exception logs the
				// full stack trace.
				if (exception instanceof IAMSecurityException || exception instanceof SDPAPIException) {
					logger.log(Level.SEVERE, "Invalid file passed :: uploadStreamAsImageForMail :: {0}", exception.getMessage());
				}
				else {
					logger.log(Level.SEVERE, "Exception while uploading inline image :: uploadStreamAsImageForMail :: ", exception);
				}
				EntityMessages messages = new EntityMessages();
				EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(InlineImageUtil.IMAGE);
				JSONObject errJson = new JSONObject();
				errJson.put("message", exception.getMessage());
				errJson.put("name", fileName);
				// The catch block reads size and MIME type from the source file before the finally
				// block removes a temporary copy.
				errJson.put("size", Files.size(imgFile.toPath()));
				errJson.put("contentType", SecurityUtil.getMimeTypeUsingTika(imgFile, fileName));
				errJson.put("extension", fileName.substring(fileName.lastIndexOf(".")+1));
				messages.addMessageObject(MessageType.FAILED, 4001, errJson);
				entityOrRelationshipResponse.addMessages(messages);
				return entityOrRelationshipResponse;
			} finally {
				// Only files inside the temporary attachment folder are deleted, so a source file
				// kept elsewhere stays where it was.
				if (AttachmentAPIUtil.isFileInTmpFolder(imgFile)) {
					AttachmentAPIUtil.deleteTmpFile(imgFile);
				}
			}
		}
		else
		{
			// This branch is outside the try, so a null or missing file raises error 4007 instead
			// of returning a FAILED response.
			logger.log(Level.SEVERE, "File to be uploaded not present in the specified directory: {0}", imgFile != null ? imgFile.getName() : null);
			throw new SDPAPIException(4007);
		}
	}

    public EntityOrRelationshipResponse uploadStreamAsImageForMail (String reqPath, BufferedInputStream inputStream, String fileName, Long userId) throws Exception {
		File imageTmpFile = null;
		// The MIME type is detected from the buffered stream, and available() is taken as the
		// size, so both depend on the stream still being at its start.
		String contentType = SecurityUtil.getMimeTypeUsingTika(inputStream, null);
		Long fileSize = (long)inputStream.available();
		if (fileSize == 0L) {
			throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED");
		}
		// With inline validation skipped for mail, the stream is stored and uploaded with no size
		// limit (-1) and no image checks.
		if (MailUtilities.getInstance().getSkipInlineValidation()) {
			imageTmpFile = copyStreamToFile(fileName, contentType, inputStream);
			return uploadImage(reqPath, imageTmpFile, userId, -1, false);
		}
		Long maximumImageSize = MailUtilities.getInstance().getInlineImageMaxSizeUploadForMail();
		// A configured value of -1 means no limit; any other value is scaled by 1024 before it is
		// passed as the maximum to uploadImage.
		if (maximumImageSize != -1) {
			maximumImageSize = maximumImageSize * 1024;
			if ((inputStream.available()) > maximumImageSize*1024) {
				throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE");
			}
		}
		imageTmpFile = copyStreamToFile(fileName, contentType, inputStream);
		return uploadImage(reqPath, imageTmpFile, userId, maximumImageSize, true);
	}

	private File copyStreamToFile (String fileName, String contentType, BufferedInputStream inputStream) throws Exception {
		fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		// Directory traversal characters are stripped first; a non-empty name with no dot then
		// gets its extension from the MIME subtype, so logo with image/png becomes logo.png.
		fileName = !fileName.isEmpty() && !fileName.contains(".") && !contentType.isEmpty() ? fileName.concat(".").concat(contentType.substring(contentType.indexOf("/") + 1)) : fileName;
		// Each stream is written into its own unique temporary directory, so two mail images with
		// the same name do not overwrite each other.
		String attachmentTmpPath = AttachmentAPIUtil.getInstance().getUniqueAttachmentTempDirectory();
		File imageTmpFile = new File(attachmentTmpPath + File.separator + fileName);
		imageTmpFile.mkdirs();
		Files.copy(inputStream, imageTmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return imageTmpFile;
	}

    /**
     * Registers a new MediaDetails row that points at an existing FILEID without copying the file
     * on disk; for reqPath /requests/12/images the field is images and the URL base is
     * /requests/12.
     */
    public static JSONObject copyMedia(Long fileId, String reqPath, Long userId) throws Exception
	{
		NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
		String field = reqPath.substring(reqPath.lastIndexOf("/")+1);
		String url = reqPath.substring(0,reqPath.lastIndexOf("/"));
    	return populateMediaDetails(fileId, navigationInfo.getParentEntity().getName(), userId, url, field);
	}

	/**
	 * Copies the physical file to a unique path for the parent entity, records FileInfo and then
	 * MediaDetails, and returns the id and content URL from populateMediaDetails. A non-null field
	 * selects resized variants.
	 */
	private static JSONObject copyMedia(File sourceFile, String reqPath, Long userId, Field field) throws Exception
	{
		if(!sourceFile.exists())
		{
			logger.log(Level.SEVERE, "File to be copied not present in the specified directory: {0}",sourceFile.getName());
			// A missing source file is logged and raised as API error 4004 before any row is
			// written.
			throw new SDPAPIException(4004);
		}
		ImageUtil.UploadEntity uploadEntity = null;
		NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
		String destinationImgPath = FileInfoUtil.constructFilePathWithUniqueName(navigationInfo.getParentEntity().getName(), sourceFile.getName(), false);
		String mediaKey = reqPath.substring(reqPath.lastIndexOf("/")+1);
		String url = reqPath.substring(0,reqPath.lastIndexOf("/"));
		// When the navigation info carries a parent id, one more segment is dropped;
		// /requests/12/images gives the key images and the base /requests, so the new URL has the
		// unassociated form /api/v3/requests/images/<id>.
		if(navigationInfo.getParentId()!=null)
		{
			url = url.substring(0,url.lastIndexOf("/"));
		}
		if(field!=null) {
			// The resize profile is looked up by entity name and field name joined with an
			// underscore.
			uploadEntity = ImageUtil.UploadEntity.getModule(field.getEntity().getName()+"_"+field.getName());
		}
		File copiedFile = getInstance().moveFileToPhysicalLocation(sourceFile, destinationImgPath, uploadEntity);
		Row fileRow = populateFileDetails(copiedFile, destinationImgPath);
		return populateMediaDetails(fileRow.getLong("FILEID"), navigationInfo.getParentEntity().getName(), userId, url, mediaKey);
	}

	/**
	 * Resolves a stored relative path through getAbsolutePath, which also enforces the allowed
	 * media roots, before copying.
	 */
	public static JSONObject copyMedia(String filePath, String reqPath, Long userId) throws Exception
	{
		String sourceFilePath = getAbsolutePath(filePath);
		File sourceFile = new File(sourceFilePath);
		return copyMedia(sourceFile, reqPath, userId, null);
	}

	/**
	 * Convenience overload that resolves the entity and HTML field by name and delegates.
	 */
	public static String handleHTMLContent(DataObject dobj, String entityName, Long entityId, String fieldName, long userId, String content, String reqPath) throws Exception {
		Entity entity = Entity.getByName(entityName);
		Field htmlField = EntityFields.getFieldByName(entity, fieldName);
		return handleHTMLContent(dobj, entity, entityId, htmlField, userId, content, reqPath);
	}

	/**
	 * Rewrites media URLs in one HTML field value and stages the result in dobj. Own unassociated
	 * uploads are adopted, media from elsewhere is copied if the user may read it, and anything
	 * else is removed. Every adopted or copied id is then flagged as associated. Returns the
	 * rewritten content, or the input unchanged when it is null or empty.
	 */
	public static String handleHTMLContent(DataObject dobj, Entity entity, Long entityId, Field htmlField, long userId, String content, String reqPath) throws Exception
	{
		if (StringUtils.isEmpty(content)) {
			return content;
		}
		Long mediaHelpdeskId = null;
		Map<String, String> inlineURLs = new HashMap<String, String>();
		Map<String, String> imgSrcVsToken = new HashMap<>();
		String originalContent = content;
		// processInlineMediaUrls fills inlineURLs with each image URL as key and its linked video
		// URL or null as value, and imgSrcVsToken with access tokens found on the sources.
		content = HtmlParser.getInstance().processInlineMediaUrls(content,inlineURLs,imgSrcVsToken);
		// On create the entity id is not known yet, so generated values are filled in dobj and the
		// new id is appended to reqPath, e.g. /requests becomes /requests/12.
		if(entityId==null)
		{
			dobj = DataAccessUtil.getInstance().fillGeneratedValues(dobj);
			Field identifierField = EntityFields.getIdentifierField(entity);
			entityId = (Long)dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());
			reqPath = reqPath+"/"+entityId;
		}
		if(!inlineURLs.isEmpty()) {
			ArrayList<Long> associateIds = new ArrayList<>();
			List<Long> mediaIDs = inlineImageUtil.getMediaIdFromMediaUrl(inlineURLs);
			if(!mediaIDs.isEmpty()) {
				// The helpdesk of the first media id decides the lookup context; when it equals
				// the current helpdesk it is reset to null, meaning no switch is needed.
				mediaHelpdeskId = MDHSettings.getInstance().getHelpdeskId(mediaIDs.get(0));
				if(MDHThreadLocal.getHelpdesk().equals(mediaHelpdeskId)) {
					mediaHelpdeskId = null;
				}
			}
			DataObject mediaDO;
			Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
			try {
				// The thread-local helpdesk is switched only for this query and restored in
				// finally, so later steps run in the caller's helpdesk even if the query fails.
				if(mediaHelpdeskId != null) {
					MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
				}
				mediaDO = inlineImageUtil.getImageDO(mediaIDs);
			} finally {
				if(mediaHelpdeskId != null) {
					MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
				}
			}
			// For reqPath /requests/12, tokens is /requests, so associated URLs look like
			// /api/v3/requests/12/images/77 and unassociated uploads like
			// /api/v3/requests/images/77.
			String tokens = reqPath.substring(0, reqPath.lastIndexOf("/"));
			Map<String, Pattern> imgRegex = new HashMap<>();
			imgRegex.put(ASSOCIATED, Pattern.compile(API_V3 + reqPath + "/"+IMAGES+"/(\\d+)"));
			imgRegex.put(UNASSOCIATED, Pattern.compile(API_V3 + tokens + "/"+IMAGES+"/(\\d+)"));

			Map<String, Pattern> videoRegex = new HashMap<>();
			// Video patterns are built only when the entity has a videos field pointing at media;
			// otherwise videoRegex stays empty.
			if (inlineImageUtil.hasApiVideoField(entity)) {
				videoRegex.put(ASSOCIATED, Pattern.compile(API_V3 + reqPath + "/"+VIDEOS+"/(\\d+)"));
				videoRegex.put(UNASSOCIATED, Pattern.compile(API_V3 + tokens + "/"+VIDEOS+"/(\\d+)"));
			}
			// Authorisation results are cached per source parent for this call, so many images
			// from one record need a single permission check.
			Map<String, Boolean> moduleAuthorisationMap = new HashMap<>();
			for (Map.Entry<String, String> URLs : inlineURLs.entrySet()) {
				Long helpdeskId = mediaHelpdeskId;
				String imageURL = URLs.getKey();
				String videoURL = URLs.getValue();
				try {
					// Legacy /inlineimages/ paths are always copied into the media store and
					// linked to this entity, then replaced by the new URL for reqPath.
					if (imageURL.startsWith("/" + INLINE_IMAGES + "/")) {
						String contentUrl = makeCopy(imageURL, reqPath, userId, dobj, entity, entityId, IMAGES, associateIds);
						content = content.replaceAll(imageURL, inlineImageUtil.getUpdatedURL(contentUrl, reqPath));
					} else {
						// Media URLs end in the numeric media id, e.g. 77 for
						// /api/v3/requests/images/77.
						Long imageID = Long.parseLong(imageURL.substring(imageURL.lastIndexOf("/") + 1));
						Row imageRow = inlineImageUtil.getImageRow(mediaDO, imageID);
						Row fileInfoRow =null;
						// An id not found in the first batch may belong to another helpdesk; its
						// own helpdesk is looked up and the rows are read there, which helpdeskId
						// then records for handleURLs.
						if(imageRow == null) {
							helpdeskId = MDHSettings.getInstance().getHelpdeskId(imageID);
							DataObject dataObject = getInstance().getMediaDO(imageID, helpdeskId, currentHelpdeskId);
							if(dataObject != null && !dataObject.isEmpty()) {
								imageRow = dataObject.getFirstRow("MediaDetails");
								fileInfoRow = getFileRow(dataObject, imageRow.getLong("FILEID"));
							}
						} else {
							fileInfoRow = getFileRow(mediaDO, imageRow.getLong("FILEID"));
						}
						// An image is handled only if its row was found and its id came from the
						// extracted list; otherwise its URL is removed from the content.
						if(imageRow !=null && mediaIDs.contains(imageID)) {
							content = inlineImageUtil.handleURLs(entityId, imageID, userId, entity, dobj, imageRow, fileInfoRow, imageURL, content, reqPath, imgRegex, associateIds, true, moduleAuthorisationMap, htmlField, imgSrcVsToken, helpdeskId);
							// A linked video is resolved the same way as its image and is removed
							// on its own if its row is not found.
							if (videoURL != null) {
								long videoID = Long.parseLong(videoURL.substring(videoURL.lastIndexOf("/") + 1));
								Row videoRow = inlineImageUtil.getImageRow(mediaDO, videoID);
								if(videoRow == null) {
									helpdeskId = MDHSettings.getInstance().getHelpdeskId(videoID);
									DataObject dataObject = getInstance().getMediaDO(videoID, helpdeskId, currentHelpdeskId);
									if(dataObject != null && !dataObject.isEmpty()) {
										videoRow = dataObject.getFirstRow("MediaDetails");
										fileInfoRow = getFileRow(dataObject, videoRow.getLong("FILEID"));
									}
								} else {
									fileInfoRow = getFileRow(mediaDO, videoRow.getLong("FILEID"));
								}
								if (videoRow != null && mediaIDs.contains(videoID)) {
									content = inlineImageUtil.handleURLs(entityId, videoID, userId, entity, dobj, videoRow, fileInfoRow, videoURL, content, reqPath, videoRegex, associateIds, false, moduleAuthorisationMap, htmlField, imgSrcVsToken, helpdeskId);
								} else {
									content = content.replaceAll(videoURL, "");
								}
							}
						} else {
							content = content.replaceAll(imageURL, "");
						}
					}
				} catch (Exception exception) {
					logger.log(Level.SEVERE, exception, () -> String.format("Unexpected error occurred in handling the html content for - %s:%s", imageURL, videoURL));
				}
			}
			// All ids collected in this call are flagged as entity associated in one update.
			inlineImageUtil.markAsAssociated(associateIds);
		}
		// Nothing is staged when no URL changed the content, so an untouched field is not
		// rewritten.
		if(!content.equals(originalContent))
		{
			// Template entities keep field values in TemplateFieldValues keyed by template id and
			// the field id from ColumnAliases, so the DEFAULT_VALUE row is updated or created
			// there.
			if(entity.isDescendantOf(Entity.getByName("template"))){
				DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(htmlField.getTableName());
				Row columnAliasRow = columnAliasDO.getRow("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), htmlField.getColumnName(), 0));
				Long fieldId = columnAliasRow.getLong("COLUMNALIASESID");
				Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), entityId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0));
				Row templateFieldValuesRow = dobj.getRow("TemplateFieldValues",criteria);
				if (templateFieldValuesRow == null) {
					templateFieldValuesRow = new Row("TemplateFieldValues");
					templateFieldValuesRow.set("TEMPLATE_ID",entityId);
					templateFieldValuesRow.set("FIELD_ID",fieldId);
					templateFieldValuesRow.set("DEFAULT_VALUE",content);
					dobj.addRow(templateFieldValuesRow);
				} else {
					templateFieldValuesRow.set("DEFAULT_VALUE",content);
					dobj.updateRow(templateFieldValuesRow);
				}
			}
			else{
				// If the HTML column lives in the identifier table, the identifier column links
				// the row; otherwise the referring column between the two tables is looked up.
				String refColumn = entity.getIdentifierField().getTableName().equals(htmlField.getTableName()) ? entity.getIdentifierField().getColumnName() : null;
				if (refColumn == null) {
					refColumn = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), htmlField.getTableName(), entity);
				}
				Row r = new Row(htmlField.getTableName());
				r.set(refColumn, entityId);
				// An existing row for this entity in dobj is updated in place; otherwise a row
				// holding only the link and the content is written with updateBlindly.
				if (dobj.containsTable(htmlField.getTableName()) && dobj.findRow(r) != null) {
					r = dobj.findRow(r);
					r.set(htmlField.getColumnName(), content);
					dobj.updateRow(r);
				} else {
					r.set(htmlField.getColumnName(), content);
					dobj.updateBlindly(r);
				}
			}
		}
		return content;
	}

	/**
	 * Returns null when the media belongs to the current helpdesk, because the caller has already
	 * searched there; otherwise it queries in the media's helpdesk and restores the current one in
	 * finally.
	 */
	private DataObject getMediaDO(Long mediaId, Long mediaHelpdeskId, Long currentHelpdeskId) throws Exception {
		DataObject dataObject = null;
		if(!mediaHelpdeskId.equals(currentHelpdeskId)) {
			try {
				MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
				dataObject = inlineImageUtil.getImageDO(Collections.singletonList(mediaId));
			} finally {
				MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
			}
		}
		return dataObject;
	}

	/**
	 * Decides for one media URL whether to adopt, keep, copy or strip it, and returns the updated
	 * content. Adopted or copied ids are added to associateIds and mapping rows are staged in
	 * dobj.
	 */
	private String handleURLs(Long entityId, Long mediaId, Long userId, Entity entity, DataObject dobj, Row mediaRow, Row fileInfoRow, String url, String content, String reqPath, Map<String, Pattern> regex, ArrayList<Long> associateIds, boolean isImage, Map<String, Boolean> moduleAuthorizationMap, Field htmlField, Map<String, String> imgSrcVsToken, Long mediaHelpdeskId) throws Exception {
		String mediaField = isImage ? IMAGES : VIDEOS;
		// The caller's own unassociated upload is moved to this entity's URL, e.g.
		// /api/v3/requests/images/77 becomes /api/v3/requests/12/images/77, and linked without
		// copying.
		if (regex.get(UNASSOCIATED).matcher(url).matches() && isUnassociated(userId, mediaRow) ) {
			content = content.replaceAll(url, getUpdatedURL(url, reqPath));
			populateMappingTable(dobj, entity, entityId, mediaId, mediaField);
			associateIds.add(mediaId);
		} else if (mediaRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
			// Media already bound to this very entity and module keeps its URL as is.
			if(regex.get(ASSOCIATED).matcher(url).matches() && mediaRow.getString("MODULE").equals(entity.getName())) {
				return content;
			}
			boolean isValidURL = false;
			// Authorisation runs in the media's helpdesk when it differs from the current one, and
			// the original helpdesk is restored in finally.
			Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
			try {
				if(mediaHelpdeskId != null) {
					MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
				}
				NavigationInfo mediaNavigationInfo = APIFrameworkUtil.getNavigationInfo(url.replace(API_V3, ""));
				APIFrameworkUtil.validateURL(mediaNavigationInfo, Entity.getByName("media"), new Long[]{mediaId});
				// The cache key is the source parent entity name and id, e.g. request_12, so all
				// media under one parent share one decision in this call.
				String authorizationKey = mediaNavigationInfo.getParentEntity().getName() + "_" + mediaNavigationInfo.getParentId();
				if (!moduleAuthorizationMap.containsKey(authorizationKey)) {
					isValidURL = ((DefaultEntityHandler) entity.getHandlerInstance()).canCopyInlineMedia(url, reqPath, mediaRow.getLong("MEDIAID"), imgSrcVsToken, mediaNavigationInfo, userId);
					moduleAuthorizationMap.put(authorizationKey, isValidURL);
				} else {
					isValidURL = moduleAuthorizationMap.get(authorizationKey);
				}
			} catch (Exception exception) {
				logger.log(Level.SEVERE, exception, () -> String.format("Unexpected error occurred while authorizing for copying - %s so this url is skipped", url));
			} finally {
				if(mediaHelpdeskId != null) {
					MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
				}
			}
			if(isValidURL) {
				Long fileId = mediaRow.getLong("FILEID");
				String contentUrl;
				// Media from another helpdesk is copied physically by its stored path, while
				// same-helpdesk media gets a new MediaDetails row on the existing FILEID.
				if(mediaHelpdeskId != null) {
					contentUrl = InlineImageUtil.makeCopy(fileInfoRow.getString("PATH"), reqPath, userId, dobj, entity, entityId, mediaField, associateIds);
				} else {
					contentUrl = InlineImageUtil.makeCopy(fileId, reqPath, userId, dobj, entity, entityId, mediaField,  associateIds);
				}
				content = content.replaceAll(url, getUpdatedURL(contentUrl, reqPath));
			} else {
				// Media the user may not read is removed from the content.
				content = content.replaceAll(url, "");
			}
		} else {
			// Unassociated media that is not the caller's own upload, or that does not match the
			// unassociated pattern, is removed.
			content = content.replaceAll(url, "");
		}
		return content;
	}

	/**
	 * Loads a media row and its FileInfo row, skipping deleted media, and turns them into a media
	 * bean; the id must exist, since the first row is used directly.
	 */
	public EntityBeanObject getMediaBean(Long mediaId) throws Exception {
		DataObject obj = getImageDO(Collections.singletonList(mediaId));
		Row mediaRow = obj.getFirstRow("MediaDetails");
		Row fileRow = getFileRow(obj, mediaRow.getLong("FILEID"));
		return getMediaBean(mediaRow, fileRow);
	}

	/**
	 * Copies MediaDetails and FileInfo columns into the API field names of the media entity.
	 */
	public EntityBeanObject getMediaBean(Row mediaRow, Row fileRow) throws Exception {
		EntityBeanObject beanObject = EntityBeanObject.getNewBeanObject(Entity.getByName(MEDIA));
		beanObject.setId(mediaRow.getLong("MEDIAID"));
		beanObject.put("path", fileRow.get("PATH"));
		beanObject.put("name", fileRow.get("NAME"));
		beanObject.put("size", fileRow.get("SIZE"));
		beanObject.put("is_deleted", mediaRow.get("ISDELETED"));
		beanObject.put("type", fileRow.get("TYPE"));
		beanObject.put("added_by", mediaRow.get("ADDEDBY"));
		beanObject.put("added_on", mediaRow.get("ADDEDON"));
		beanObject.put("module", mediaRow.get("MODULE"));
		beanObject.put("is_entity_associated",mediaRow.get("IS_ENTITY_ASSOCIATED"));
		return beanObject;
	}

	/**
	 * Copies the file at filePath as new media under reqPath/fieldName, stages the mapping row and
	 * records the new id for association; returns the new content URL.
	 */
	private static String makeCopy(String filePath, String reqPath, Long userId, DataObject dobj, Entity entity, Long entityId, String fieldName,  ArrayList<Long> associateIds) throws Exception {
		JSONObject imgResult = copyMedia(filePath, reqPath+"/"+fieldName, userId);
		long newImageID = imgResult.getLong("id");
		String contentUrl = imgResult.getString(CONTENT_URL);
		getInstance().populateMappingTable(dobj, entity, entityId, newImageID, fieldName);
		associateIds.add(newImageID);
		return contentUrl;

	}

	/**
	 * Same as the path-based copy but reuses the existing FILEID, so no bytes are duplicated on
	 * disk.
	 */
	private static String makeCopy(Long fileId, String reqPath, Long userId, DataObject dobj, Entity entity, Long entityId, String fieldName,  ArrayList<Long> associateIds) throws Exception {
		JSONObject imgResult = copyMedia(fileId, reqPath+"/"+fieldName, userId);
		long newImageID = imgResult.getLong("id");
		String contentUrl = imgResult.getString(CONTENT_URL);
		getInstance().populateMappingTable(dobj, entity, entityId, newImageID, fieldName);
		associateIds.add(newImageID);
		return contentUrl;

	}

	/**
	 * Collects ids only from keys starting with /api/v3/, plus the linked video id when present;
	 * legacy /inlineimages/ keys are skipped, so /api/v3/requests/images/77 with video
	 * .../videos/78 gives [77, 78].
	 */
	private List<Long> getMediaIdFromMediaUrl(Map<String, String> urls) {
    	List<Long> mediaIds = new ArrayList<>();
		for(Map.Entry<String, String> url : urls.entrySet()) {
			if(url.getKey().startsWith("/api/v3/")) {
				mediaIds.add(Long.parseLong(url.getKey().substring(url.getKey().lastIndexOf("/")+1)));
				if(url.getValue() != null) {
					mediaIds.add(Long.parseLong(url.getValue().substring(url.getValue().lastIndexOf("/")+1)));
				}
			}
		}
		return mediaIds;
	}

	/**
	 * Keeps the last two segments and puts reqPath in front: /api/v3/requests/images/77 with
	 * /requests/12 gives /api/v3/requests/12/images/77.
	 */
	private String getUpdatedURL(String url, String reqPath) {
		int index = url.substring(0,url.lastIndexOf("/")).lastIndexOf("/");
		String mediaTokens = url.substring(index);
		return InlineImageUtil.API_V3+reqPath+mediaTokens;
	}

	/**
	 * Selects MediaDetails joined with FileInfo for the given ids, leaving out rows marked
	 * ISDELETED.
	 */
	public DataObject getImageDO(List<Long> imageIDs) throws DataAccessException
	{

		SelectQuery sq = new SelectQueryImpl( new Table("MediaDetails"));
		sq.addSelectColumn(Column.getColumn("MediaDetails", "*"));
		sq.addSelectColumn(Column.getColumn("FileInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), imageIDs.toArray(), 8);
		criteria = criteria.and(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, 0));
		sq.setCriteria(criteria);
		Join join = new Join("MediaDetails", "FileInfo", new String[] { "FILEID" }, new String[] { "FILEID" }, 1);
		sq.addJoin(join);
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Finds the MediaDetails row with the given id inside an already loaded DataObject, or null.
	 */
	private Row getImageRow(DataObject dobj, long id) throws Exception
	{

		Criteria c = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), id, 0);
		return dobj.getRow("MediaDetails", c);
	}

	/**
	 * Finds the FileInfo row with the given FILEID inside an already loaded DataObject, or null.
	 */
	public static Row getFileRow(DataObject dobj, long fileId) throws Exception
	{

		Criteria c = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, 0);
		return dobj.getRow("FileInfo", c);
	}

	/**
	 * True only when the media is not yet linked to any entity and was added by userId; both
	 * refusals are logged at INFO.
	 */
	private boolean isUnassociated(long userId, Row imageRow) throws Exception
	{
		boolean isValid;
		if (!imageRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
			if (imageRow.getLong("ADDEDBY").equals(userId)) {
				isValid = true;
			}
			else {
				isValid = false;
				logger.log(Level.INFO, "added_by column value ({0}) mismatch with the current user ({1})", new Object[]{imageRow.getLong("ADDEDBY"), userId});
			}
		}
		else {
			isValid = false;
			logger.log(Level.INFO, "{0} - This image is already associated with an entity", imageRow.getLong("MEDIAID"));
		}
		return isValid;
	}

	/**
	 * Sets IS_ENTITY_ASSOCIATED for every listed id in one update query; when no row changes, only
	 * a SEVERE log is written.
	 */
	public void markAsAssociated(List<Long> imageIds) throws DataAccessException, SDPAPIException
	{
		UpdateQuery s = new UpdateQueryImpl("MediaDetails");
		Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), imageIds.toArray(), 8);
		s.setCriteria(c);
		s.setUpdateColumn("IS_ENTITY_ASSOCIATED", true);
		int i = DataAccessUtil.getInstance().update(s);
		if (i == 0) {
			logger.log(Level.SEVERE, "is_entity_associated column value is not getting updated while associating the images");
		}
	}

	/**
	 * Adds a row that links the entity id to the media id in the table of the named media field;
	 * it only adds the row to dobj and runs no query itself.
	 */
	public DataObject populateMappingTable(DataObject dobj, Entity entity, long entityID, long imageID, String fieldName) throws Exception
	{
		Field imageField = EntityFields.getFieldByName(entity, fieldName);
		String imageTable = imageField.getTableName();
		String imageColumn = imageField.getColumnName();

		String referringColumn = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), imageTable, entity);

		Row r1 = new Row(imageTable);

		r1.set(referringColumn, entityID);
		r1.set(imageColumn, imageID);
		dobj.addRow(r1);

		return dobj;
	}

	/**
	 * Overload with no user, passing null on to getImageToken.
	 */
	public String appendImageToken(String htmlContent, String entity, Long entityId) throws Exception {
		return appendImageToken(htmlContent, entity, entityId, null);
	}

	public String appendImageToken(String htmlContent, String entity, Long entityId, Long userId) throws Exception {
		Document htmlDoc = Jsoup.parse(htmlContent);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		// One token is made for the entity and appended to every API media source, e.g.
		// /api/v3/requests/12/images/77 becomes /api/v3/requests/12/images/77?key=<token>.
		String imageToken = getImageToken(entity, entityId, userId);
		for(Element image : imageElements) {
			String imageSrc = image.attr("src").startsWith("/api/v3/") ? image.attr("src") : null;
			String videoSrc  = image.attr("data-video-id").startsWith("/api/v3/") ? image.attr("data-video-id") : null;
			if(imageSrc != null) {
				String imgURL = imageSrc + "?key=" + imageToken;
				// The replacement matches the source only inside double quotes, so the same URL
				// outside an attribute value is left unchanged.
				htmlContent = htmlContent.replaceAll("\""+imageSrc+"\"", "\"" + imgURL + "\"");
			}
			if (videoSrc != null) {
				String videoURL = videoSrc + "?key=" + imageToken;
				htmlContent = RegExUtils.replaceAll(htmlContent, "\""+videoSrc+"\"", "\"" + videoURL + "\"");
			}
		}
		return htmlContent;
	}

	/**
	 * Re-roots every /api/v3/ image source onto reqPath, keeping the part from /images/ onward;
	 * each such source is expected to contain /images/.
	 */
	public String convertTemplateToAllowedValuesUrl(String htmlContent, String reqPath) throws Exception {
		if( StringUtils.isNotEmpty(htmlContent)) {
			Document htmlDoc = Jsoup.parse(htmlContent);
			Elements imageElements = htmlDoc.getElementsByTag("img");
			for(Element image : imageElements) {
				String imageSrc = image.attr("src").startsWith("/api/v3/") ? image.attr("src") : null;
				if(StringUtils.isNotEmpty(imageSrc)) {
					htmlContent = htmlContent.replace(imageSrc , API_V3+reqPath+imageSrc.substring(imageSrc.indexOf("/"+ IMAGES +"/")));
				}
			}
		}
		return htmlContent;
	}

	/**
	 * Overload that uses the per-entity expiry from getExpiryTimeForImage.
	 */
	public String getImageToken(String entity, Long entityId, Long userId) {
		return getImageToken(entity, entityId, userId, null);
	}

	/**
	 * Soft-deletes the media and attachment records tied to one entity by setting ISDELETED; no
	 * files are removed from disk.
	 */
	public void markAssociatedFilesAsDeleted(Long id, Entity entity, boolean isPortalSpecific) throws Exception {
		ArrayList<Long> mediaIds = new ArrayList<>();
		ArrayList<Long> attachmentsIds = new ArrayList<>();
		// The inherited getFileIds fills both id lists for the entity.
		getFileIds(new ArrayList<>(Arrays.asList(id)), entity, mediaIds, attachmentsIds);
		if(!mediaIds.isEmpty()) {
			UpdateQuery s = new UpdateQueryImpl("MediaDetails");
			Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), mediaIds.toArray(), 8);
			// With isPortalSpecific set, an extra HELPDESKID condition is added to the update.
			if (isPortalSpecific) {
				c = c.and(new Criteria(new Column("MediaDetails", "HELPDESKID"), null, 1));
			}
			s.setCriteria(c);
			s.setUpdateColumn("ISDELETED", true);
			DataAccessUtil.getInstance().update(s);
		}
		if(!attachmentsIds.isEmpty()) {
			UpdateQuery s = new UpdateQueryImpl("SDeskAttachment");
			Criteria c = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), attachmentsIds.toArray(), 8);
			if (isPortalSpecific) {
				c = c.and(new Criteria(new Column("SDeskAttachment", "HELPDESKID"), null, 1));
			}
			s.setCriteria(c);
			s.setUpdateColumn("ISDELETED", true);
			DataAccessUtil.getInstance().update(s);
		}
	}

	/**
	 * Turns a stored relative path into an absolute one and runs the media-root check on it.
	 */
	public static String getAbsolutePath(String path) throws Exception {

		// Legacy /inlineimages/ paths are resolved under HOME_DIR.
		if (path.startsWith("/" + INLINE_IMAGES + "/")) {
			return validateFilePath(HOME_DIR + path);
		}
		String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
		String defaultPath = ServiceDeskUtil.getInstance().getServerHomeDir();
		defaultPath = defaultPath.replace("..\\", "\\..");
		String fullPath = "";
		// The pattern matches a dot and the next character, so the first such pair is replaced by
		// the attachment home; if no file exists there, the server home is tried instead.
		fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
		File checkIfPresent = new File(fullPath);
		if (!checkIfPresent.exists()) {
			fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(defaultPath));
		}
		return validateFilePath(fullPath);
	}

	/**
	 * Adds the media-root check to the inherited upload path resolution.
	 */
	@Override
	protected String getUploadPath(String path) throws Exception {
		String fullPath = super.getUploadPath(path);
		return validateFilePath(fullPath);
	}

	/**
	 * Returns the path unchanged when the file does not exist; an existing file must resolve,
	 * after canonicalisation, under one of the four media roots or an exception is thrown.
	 */
	public static String validateFilePath(String filePath) throws Exception {
		File file = new File(filePath);
		if (file.exists()) {
			File mediaFileStorage = new File(ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + INLINE_MEDIA);
			String defaultPath = new File(HOME_DIR + INLINE_MEDIA).getCanonicalPath();
			String oldInlineImagesPath = new File(HOME_DIR + INLINE_IMAGES).getCanonicalPath();
			String systemImagePath = new File(HOME_DIR + "custom").getCanonicalPath();
			String canonicalFilePath = file.getCanonicalPath();
			// Comparing canonical paths means .. segments and symbolic links are resolved before
			// the prefix check.
			if (!(canonicalFilePath.startsWith(defaultPath) || canonicalFilePath.startsWith(oldInlineImagesPath) || canonicalFilePath.startsWith(systemImagePath) || canonicalFilePath.startsWith(mediaFileStorage.getCanonicalPath()))) {
				logger.log(Level.SEVERE, "Media file path validation failed - {0}", canonicalFilePath);
				throw new Exception("Unsolicited media path detected");
			}
		}
		return filePath;
	}

	/**
	 * For each media collection field other than images, the entry flagged primary becomes the
	 * table row with PRIMARY set; a non-empty array with no primary entry raises error 4012.
	 */
	public void handlePrimaryImages(APIRequest request, DataObject dataObject) throws Exception {
		EntityBeanObject input = request.inputData.getCurrentBeanObject();
		List<Field> imageFields = getInstance().getImageFields(request.entity);
		String primaryImages = "";
		for (Field field : imageFields)
		{
			if (!field.getName().equals(IMAGES) && field.isCollection() && !input.isNull(field))
			{
				JSONArray obj = (JSONArray) input.get(field);
				if (obj != null && !obj.isEmpty())
				{
					Long primaryId = getInstance().getPrimaryImageId(obj);
					if (primaryId == null)
					{
						throw new SDPAPIException(4012, field.getName() + ".primary");
					}
					// Builds a field:id| list such as photos:77|, stored as the primaryImages
					// transient value for later steps.
					primaryImages += field.getName() + ":" + primaryId + "|";
					if (request.operation == EntityOperation.UPDATE)
					{
						// On update every existing row in the table is cleared first, so exactly
						// one row is left primary after the next step.
						dataObject.set(field.getTableName(), "PRIMARY", false);
					}
					Criteria c = new Criteria(Column.getColumn(field.getTableName(), "MEDIAID"), primaryId, 0);
					Row imageRow = dataObject.getRow(field.getTableName(), c);
					imageRow.set("PRIMARY", true);
					dataObject.updateRow(imageRow);
				}
			}
		}
		request.setTransientValue("primaryImages", primaryImages);
	}

	/**
	 * Finds which media field of the entity holds imageID for the given record, or null; entities
	 * with no cache config always return null.
	 */
	public Field getFieldFromImageId(Long imageID, Entity entity, Long entityId) throws Exception {
    	Map moduleVsConf = MediaCacheConfig.MODULE_VS_CONFIG.get(entity.getName());
    	if (moduleVsConf == null) {
    		return null;
		}
		List<Field> fields = getInstance().getImageTypeFields(entity);
		// With a single media field and no HTML fields there is nothing to tell apart, so that
		// field is returned without a query.
		if (fields.size() == 1 && EntityFields.getHtmlFields(entity).isEmpty()) {
			return fields.get(0);
		}
		String identifierTable = entity.getIdentifierField().getTableName();
		String identifierColumn = entity.getIdentifierField().getColumnName();

		SelectQuery sq = new SelectQueryImpl(new Table(identifierTable));
		sq.addSelectColumn(Column.getColumn(identifierTable, identifierColumn));

		ArrayList<String> tablenames = new ArrayList<String>();
		tablenames.add(identifierTable);

		for (Field field : fields)
		{
			String tableName = field.getTableName();
			String columnName = field.getColumnName();
			sq.addSelectColumn(Column.getColumn(tableName, columnName));

			// Each other table is joined once, restricted to this entity id through its referring
			// column; tablenames prevents a table from being joined twice.
			if (!identifierTable.equals(tableName) && !tablenames.contains(tableName))
			{
				tablenames.add(tableName);
				String referringColumnName = SDPMetaDataUtil.getReferringColumnName(identifierTable, tableName, entity);
				Join join = new Join(identifierTable, tableName, new String[] { identifierColumn }, new String[] { referringColumnName }, 1);
				Criteria entityIdCrit = new Criteria(Column.getColumn(tableName, referringColumnName), entityId, 0);
				join.setCriteria(entityIdCrit);
				sq.addJoin(join);
			}
			else
			{
				// Fields stored in the identifier table filter the base query by entity id;
				// repeating setCriteria sets the same condition each time.
				Criteria criteria = new Criteria(Column.getColumn(identifierTable, identifierColumn), entityId, 0);
				sq.setCriteria(criteria);
			}
		}
		DataObject dobj = DataAccessUtil.getInstance().get(sq);

		// The first field whose column equals imageID in the loaded rows wins.
		for (Field field : fields)
		{
			String tableName = field.getTableName();
			String columnName = field.getColumnName();
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), imageID, 0);
			Row row = dobj.getRow(tableName, criteria);
			if (row != null)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns a slash only when neither side supplies one at the join, e.g. ("/api/v3",
	 * "requests") gives "/".
	 */
	public String appendForwardSlash (String firstToken, String secondToken) {
		if(!firstToken.trim().endsWith("/") && !secondToken.trim().startsWith("/")) {
			return "/";
		}
		return "";
	}

	/**
	 * With "requests", null id and image 77 the result is /api/v3/requests/images/77; with id 12
	 * it is /api/v3/requests/12/images/77.
	 */
	public String getCacheContentURL(String parentEntityPath, Long parentEntityID, Long imageID) {
		if(parentEntityID == null) {
			return API_V3+ appendForwardSlash(API_V3, parentEntityPath) + parentEntityPath + appendForwardSlash(parentEntityPath, IMAGES) + IMAGES+"/"+imageID;
		} else {
			return API_V3+ appendForwardSlash(API_V3, parentEntityPath) + parentEntityPath + appendForwardSlash(parentEntityPath, "") + parentEntityID+"/"+IMAGES+"/"+imageID;
		}
	}

    /**
     * Compares the target entity with the media entity by reference.
     */
    public static boolean isApiMediaField(Field field) {
		return field != null && field.getRefEntity() != null && field.getRefEntity() == Entity.getByName(MEDIA);
    }

	public boolean hasApiImageField(Entity entity) {
		Field image = entity.getFieldByName(IMAGES);
		return image != null && image.getRefEntity() != null && image.getRefEntity() == Entity.getByName(MEDIA);
	}

	public boolean hasApiVideoField(Entity entity) {
    	Field video = entity.getFieldByName(VIDEOS);
		return video != null && video.getRefEntity() != null && video.getRefEntity() == Entity.getByName(MEDIA);
	}

	/**
	 * Like isApiMediaField, but also requires the field to be named images or videos.
	 */
	public static boolean isImageOrVideoField(Field field) {
		return field != null && field.getRefEntity() != null && field.getRefEntity() == Entity.getByName(MEDIA) && (field.getName().equals(IMAGES) || field.getName().equals(VIDEOS));
	}

    /**
     * A media row counts as system media when both ADDEDON and ADDEDBY are 1.
     */
    public static boolean isSystemImage(Row imageRow) {
		Long addedOn = imageRow.getLong("ADDEDON");
		Long addedBy = imageRow.getLong("ADDEDBY");
		return addedOn.equals(((Long) 1L)) && addedBy.equals(((Long) 1L));
	}

    /**
     * Returns every reference field whose target is the media entity, including standalone CRUD
     * fields.
     */
    public List<Field> getImageFields(Entity entity) {
		List<Field> fields = EntityFields.getRefEntityFields(entity);
		List<Field> imageFields = new ArrayList<>();
		for (Field field : fields) {
			if (isApiMediaField(field)) {
				imageFields.add(field);
			}
		}
		return imageFields;
	}

    /**
     * Returns the id of the first element whose primary flag is true, skipping absent or null
     * flags; null when none is primary. Elements must be JSON objects.
     */
    public Long getPrimaryImageId(JSONArray arr) {
		for (Object obj : arr) {
			JSONObject jsonObj = (JSONObject) obj;
			if(!jsonObj.isNull("primary")) {
				if (jsonObj.getBoolean("primary")) {
					return jsonObj.getLong("id");
				}
			}
		}
		return null;
	}

	/**
	 * Formats the current time with RFC_DATE_FORMAT.
	 */
	public static String getMStoRFC() {
		long date = System.currentTimeMillis();
    	return RFC_DATE_FORMAT.format(date);
	}

	/**
	 * Parses a date in RFC_DATE_FORMAT into epoch milliseconds; text in any other format throws
	 * ParseException.
	 */
	public static Long getRFCtoMS(String string) throws ParseException {
		return RFC_DATE_FORMAT.parse(string).getTime();
	}

	/**
	 * Builds a relative directory path by walking up the navigation chain and prefixing each
	 * level's name and id. For entity request with id 12 and no navigation it gives /request/12/
	 * followed by path.
	 */
	private String constructFilePath(NavigationInfo navInfo, Entity entity, Long id, String path) throws SDPAPIException {
		String filePath;
		String entityPath;
		if (navInfo == null) {
			entityPath = entity.getName();
			entityPath = File.separator + entityPath;
			if (entityPath.trim().isEmpty()) {
				entityPath = File.separator;
			}
			if (id != null) {
				filePath = entityPath + File.separator + id.toString() + File.separator + path;
			}
			else {
				filePath = entityPath + File.separator + path;
			}
			return filePath;
		}
		Entity parentEntity = navInfo.getParentEntity();
		Long parentEntityId = navInfo.getParentId();
		Field relField = navInfo.getRefField();
		// A level that has a reference field adds its own name and id before moving up; a level
		// without one passes the path upward as it is.
		if (relField != null) {
			entityPath = entity.getName();
			if (id != null) {
				filePath = entityPath + File.separator + id.toString() + File.separator + path;
			}
			else {
				filePath = entityPath + File.separator + path;
			}
		}
		else {
			filePath = path;
		}
		return constructFilePath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, filePath);
	}

	/**
	 * Deletes files depth first so that each subdirectory is empty before delete is called on it.
	 */
	private void deleteDirectoryContents(File directory) throws Exception {
		File[] files = directory.listFiles();
		for (File file : files) {
			if(file.isDirectory()) {
				deleteDirectoryContents(file);
			}
			file.delete();
		}
	}

	/**
	 * Removes the legacy inline image directory of one record, built from the same path scheme as
	 * getImageResponse; a missing directory is ignored.
	 */
	public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long id) throws Exception {
		String dirPath = constructFilePath(navigationInfo, entity, id, "");
		File directory = new File(HOME_DIR + INLINE_IMAGES + dirPath);
		if (directory.exists()) {
			if (directory.isDirectory()) {
				getInstance().deleteDirectoryContents(directory);
			}
			directory.delete();
		}
	}

    /**
     * Returns the result of delete, or false when nothing exists at path.
     */
    public boolean deleteFile(String path) {
    	File file = new File(path);
    	if (file.exists()) {
    		return file.delete();
		}
    	return false;
	}

	/**
	 * Serves a file from the legacy inline images tree for one record; error 4007 when the file is
	 * absent, otherwise the response carries its canonical path.
	 */
	public APIResult getImageResponse(String fileName, Entity entity, Long entityId, NavigationInfo navigationInfo) throws Exception {
		FileResponse fileResponse = new FileResponse(entity.getName());
		fileResponse.setFileName(fileName);

		//Path of the file in the inlineimages folder
		String filePath = HOME_DIR + INLINE_IMAGES + constructFilePath(navigationInfo, entity, entityId, "")+fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			throw new SDPAPIException(4007);
		}
		fileResponse.setFilePath(file.getCanonicalPath());
		return new APIResult(fileResponse);
	}

    /**
     * Sets a cookie named imageKey holding the encrypted module_id pair, sent only to
     * /inlineimages/ paths.
     */
    public static void setCookieForNonLoginImageAccess(HttpServletResponse response, String moduleName, Long moduleId) {
		String encryptedKey= SDPAPIUtil.encrypt(moduleName+"_"+moduleId);
		Cookie cookie = new Cookie("imageKey", encryptedKey);
		cookie.setPath("/"+INLINE_IMAGES+"/");
		// Servlet cookie max age is in seconds, so the key lasts 30 seconds.
		cookie.setMaxAge(30);
		response.addCookie(cookie);
	}

    /**
     * Copies the file behind an API media URL into HOME_DIR plus destinationDir and returns
     * destinationDir followed directly by the file name, so destinationDir is expected to end with
     * a slash. Returns an empty string on any refusal or failure.
     */
    public String convertAPIToStaticUrl(String apiUrl, String destinationDir) {
		try {
			NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(apiUrl.startsWith("/api/v3/") ? apiUrl.replace("/api/v3", "") : apiUrl);
			String mediaId = apiUrl.substring(apiUrl.lastIndexOf("/") + 1);
			DataObject obj = getInstance().getImageDO(Collections.singletonList(Long.parseLong(mediaId)));
			if(obj.isEmpty()) {
				logger.log(Level.SEVERE, "Media Files is not present for the given media id: {0}", mediaId);
				return "";
			}
			Row row = obj.getRow("MediaDetails");
			// The parent entity's handler decides whether this media may be exposed as a static
			// file.
			if(!((DefaultEntityHandler) navigationInfo.getParentEntity().getHandlerInstance()).isImageAPIToStaticUrlConversionAllowed(row, apiUrl, destinationDir)) {
				return "";
			}
			Row fileRow = getFileRow(obj, row.getLong("FILEID"));
			String mediaPath = fileRow.getString("PATH");

			File newFile = new File(HOME_DIR + destinationDir);
			newFile.mkdirs();
			String sourceFilePath = getAbsolutePath(mediaPath);
			File sourceFile = new File(sourceFilePath);
			if (!sourceFile.exists()) {
				logger.log(Level.SEVERE, "File to be copied not present in the specified directory: {0}", sourceFile.getName());
				return "";
			}
			FileUtils.copyFileToDirectory(sourceFile, newFile);
			return destinationDir + sourceFile.getName();

		}
		catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while converting API To StaticUrl : ", e);
			return "";
		}
	}

	/**
	 * The system user may copy any media; everyone else goes through the normal read check.
	 */
	public boolean canCopyInlineMediaForNotification(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
    	if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
    		return true;
		}
		return canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	/**
	 * Simulates a GET on the media entity as userId, passing the access token found for this
	 * source in imgSrcVsToken as the key parameter, and returns the handler's authorisation
	 * result.
	 */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception
	{
		InputData inputData = new InputData(Entity.getByName(MEDIA));
		inputData.setEntityId(mediaId);
		if (imgSrcVsToken.containsKey(imageUrl)) {
			Map params = new HashMap<>();
			params.put(KEY, new String[]{imgSrcVsToken.get(imageUrl)});
			inputData.setParams(params);
		}
		APIRequest apiRequest = APIRequest.getInstance(inputData, mediaNavigationInfo, false, EntityOperation.GET);
		if(userId != null)
		{
			apiRequest.userId = userId;
		}
		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName(MEDIA), EntityOperation.GET, mediaNavigationInfo, null, false);
		EntityBeanObject mediaBean = getMediaBean(mediaId);
		return ((DefaultEntityHandler)apiRequest.entity.getHandlerInstance()).isAuthorized(authInfo, null, mediaBean, apiRequest);
	}

	/**
	 * Reads only the image header to compute width times height and compares it with the
	 * Pixel_Size_Limit setting, so 4000 by 3000 gives 12000000. Formats with no reader pass, and
	 * any read error counts as invalid.
	 */
	public static  boolean isValidImage(File file)  throws Exception{
		boolean isValidImage = true;
		ImageInputStream imageStream = ImageIO.createImageInputStream(file);
		try {
			Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(imageStream);
			if (imageReaders.hasNext()) {
				ImageReader imageReader = imageReaders.next();
				imageReader.setInput(imageStream);
				int imageHeight = imageReader.getHeight(0);
				int imageWidth = imageReader.getWidth(0);
				int pixelSize = imageHeight * imageWidth;
				if (pixelSize > Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Pixel_Size_Limit", "ImageUpload"))) {
					isValidImage = false;
					imageReader.dispose();
					logger.log(Level.SEVERE, "Pixel size limit exceeded: {0}", pixelSize);
				}
				imageReader.dispose(); 
			}
		}
		catch (Exception exception) {
			logger.log(Level.SEVERE, "Unexpected error occurred while validating the pixel size", exception);
			isValidImage = false;
		}
		finally {
			if (imageStream != null) {
				imageStream.close(); 					
			}
		}
		return isValidImage;
	}

	/**
	 * Returns the cache-control entry for module and field, or null when either is not configured.
	 */
	public static MediaCacheConfig.CacheControl getCacheControlConfig(String module, String field)
	{
		Map<String, MediaCacheConfig.CacheControl> fieldVsCacheControl = MediaCacheConfig.MODULE_VS_CONFIG.get(module);
		if (fieldVsCacheControl != null)
		{
			MediaCacheConfig.CacheControl cc = fieldVsCacheControl.get(field);
			if (cc != null)
			{
				return cc;
			}
		}
		return null;
	}

	/**
	 * True for a non-empty path that does not end with a slash, e.g. /requests/12, which then
	 * needs one before images is appended.
	 */
	public boolean isSlashNeeded(String contentUrl) {
		return StringUtils.isNotEmpty(contentUrl) && ((contentUrl.lastIndexOf("/")+1) != contentUrl.length());
	}

	/**
	 * Runs only when the thread-local mailflow flag is true; it reassigns the listed media to the
	 * entity behind reqPath and uploadedUser, then rewrites matching image and video URLs.
	 * Otherwise content is returned untouched.
	 */
	public String updateInlineMediaModule(String content, String reqPath, Long uploadedUser) throws Exception{
		if(MDHThreadLocal.getAdditionalInfo("mailflow") != null  && (Boolean) MDHThreadLocal.getAdditionalInfo("mailflow")) {
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(reqPath+ (isSlashNeeded(reqPath) ?  "/" : "")+IMAGES);
			HashMap<String, String> inlineURLs = new HashMap<String,String>();
			HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs);
			List<Long> mediaIDs = inlineImageUtil.getMediaIdFromMediaUrl(inlineURLs);
			// Module and uploader are updated before the URLs are rewritten, using ids taken from
			// the original content.
			updateMediaModule(mediaIDs,navInfo.getParentEntity().getName(),uploadedUser);
			Iterator iterator = inlineURLs.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				String imageURL = entry.getKey();
				String videoURL = entry.getValue();
				if(INLINE_IMAGE_URL_PATTERN.matcher(imageURL).matches()) {
					// /api/v3/abc/images/77 with reqPath /requests/12 becomes
					// /api/v3/requests/12/images/77.
					String newImageURL = API_V3+reqPath+(isSlashNeeded(reqPath) ?  "/" : "")+IMAGES+imageURL.substring(imageURL.lastIndexOf("/"));
					content = content.replace(imageURL, newImageURL);
				}
				if(videoURL != null && INLINE_IMAGE_URL_PATTERN.matcher(videoURL).matches()) {
							String newvideoURL = API_V3+reqPath+(isSlashNeeded(reqPath) ?  "/" : "")+VIDEOS+videoURL.substring(videoURL.lastIndexOf("/"));
							content = content.replace(videoURL, newvideoURL);
				}
			}
			return content;
		}
		return  content;
	}

	/**
	 * Sets MODULE and ADDEDBY on the non-deleted media rows in one save; a null module or user
	 * leaves that column as it was, and an empty id list does nothing.
	 */
	private void updateMediaModule(List<Long> mediaIds,String module,Long uploadedUser) throws Exception
	{
		if(mediaIds.isEmpty())
		{
			return;
		}
		DataObject attachDo = getImageDO(mediaIds);
		Iterator i = attachDo.getRows("MediaDetails");
		while(i.hasNext())
		{
			Row r = (Row) i.next();
			if(module != null) {
				r.set("MODULE", module);
			}
			if(uploadedUser != null) {
				r.set("ADDEDBY",uploadedUser);
			}
			attachDo.updateRow(r);
		}
		DataAccessUtil.getInstance().update(attachDo);
	}

    /**
     * Public mutable map from entity name to token lifetime in nanoseconds, so one minute is
     * stored as 60000000000; it holds five entries and is not read in this class.
     */
    public static Map<String, Long> entityVsImgExpiryTimeMap;

    static {
        entityVsImgExpiryTimeMap = new HashMap<>();
        entityVsImgExpiryTimeMap.put("orguser", TimeUnit.NANOSECONDS.convert(1,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("user",TimeUnit.NANOSECONDS.convert(1,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("technician", TimeUnit.NANOSECONDS.convert(1,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("option",TimeUnit.NANOSECONDS.convert(5,TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("portal", TimeUnit.NANOSECONDS.convert(5,TimeUnit.MINUTES));
    }
}
