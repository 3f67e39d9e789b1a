/*
 * Moves an uploaded file out of the temporary folder into storage for its entity and registers it
 * through the add API for the "file" entity. Failed registrations delete the moved file.
 * getAllExpiredMiscellaneousFiles reads expired records in capped batches, joined to their
 * FileInfo path. Expiry times come from the caller, then the static per-module fileExpiryTimeMap,
 * then a six-day default.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FileAPIUtil extends FileInfoUtil {

	private static FileAPIUtil fileAPIUtil = null;
	
	/**
	 * Builds the shared instance on the first call and hands back that same object on later calls.
	 */
	public static FileAPIUtil getInstance() {
		if(fileAPIUtil == null) {
			fileAPIUtil = new FileAPIUtil();
		}
		return fileAPIUtil;
	}
	
	private static final Logger LOGGER = Logger.getLogger(FileAPIUtil.class.getName());
	public static final Pattern MISCELLANEOUS_FILE_URL_PATTERN = Pattern.compile("/api/v3/files/(\\d+)/(_?)download");
	/**
	 * Holds a lifetime in milliseconds for each module name, which getExpiryTimeForFile adds to
	 * the current time; modules that are not listed get six days.
	 */
	public static Map<String, Long> fileExpiryTimeMap = new HashMap<String, Long>();
	public static final String APPEND_KEY = "appendKey";
	
	public APIResult uploadFile(File tmpFile, String entityName, Long userId, Long expiryTime, boolean appendKey) throws Exception {
		return uploadFile(tmpFile, entityName, userId, false, expiryTime, appendKey);
	}
	
	/**
	 * Always passes appendKey as true, so the transient map also carries NonLoginDownload set to
	 * true.
	 */
	public APIResult uploadFileAndGetNonLoginBasedToken(File tmpFile, String entityName, Long userId, Long expiryTime) throws Exception {
		return uploadFile(tmpFile, entityName, userId, true, expiryTime, true);
	}
	
	private APIResult uploadFile(File tmpFile, String entityName, Long userId, boolean isNonLogin, Long expiryTime, boolean appendKey) throws Exception {
		try {
			// Files outside the temporary folder are rejected with code 4004 before anything is
			// moved or recorded.
			if(!AttachmentAPIUtil.isFileInTmpFolder(tmpFile)) {
				throw new SDPAPIException(4004);
			}

			Entity entity = Entity.getByName(entityName);

			String targetPath = constructFilePathWithUniqueName(entity.getName(), tmpFile.getName(), true);
			JSONObject fileBean = constructFileBean(tmpFile, targetPath, entity.getName(), userId, expiryTime);
			
			// A non-null id means the file was stored under its password-protected name, so the
			// path used for deleting and logging must be built from that name.
			Long authId = AttachmentAPIUtil.getInstance().moveAttachments(tmpFile, targetPath);
			File movedFilePath;
			
			if(authId != null) {
				fileBean.put("authentication_id", authId);
				movedFilePath = new File(AttachmentAPIUtil.getInstance().getAbsolutePath(AttachmentAPIUtil.getPasswordProtectedFileName(targetPath)));
			}
			else {
				movedFilePath = new File(AttachmentAPIUtil.getInstance().getAbsolutePath(targetPath));
			}
			
			//transient properties
			HashMap<String, Boolean> transientMap = new HashMap<>();
			transientMap.put(APPEND_KEY, appendKey);
			// NonLoginDownload is only sent together with appendKey, so uploadFile(..., true)
			// sends it as false.
			if (appendKey)  {
				transientMap.put("NonLoginDownload", isNonLogin);
			}
			
			APIRequest req = SDPAPIUtil.invokeAddAPI("file", null, fileBean, userId, true, true, false, true, transientMap, false, false);
			
			// A failed add call only removes the moved file; the failed result is still logged and
			// returned rather than thrown.
			if(!SDPAPIUtil.isAPICallSuccessfull(req)){
				if(!movedFilePath.delete()) {
					LOGGER.log(Level.SEVERE,"Error while deleting the file :: " + movedFilePath.getName());
				}
			}
			
			SDPAPIUtil.logFileIO("/api/v3/files", tmpFile.getName(), movedFilePath.length(), movedFilePath.getParent(), userId, entityName, "internal file upload", true);
			return req.result;
			
		} catch (Exception e) {
			// Records the failure and rethrows, so callers see the original exception.
			SDPAPIUtil.logFileOperationError(tmpFile.getName(), e.getMessage());
			LOGGER.log(Level.SEVERE,"Error while uploading miscellaneous file :: ", e);
			throw e;
		}
		
	}
	
	private JSONObject constructFileBean(File file, String path, String module, Long userId, Long expiryTime) throws Exception {
		JSONObject fileBean = new JSONObject();
		fileBean.put("path", path);
		fileBean.put("name", file.getName());
		fileBean.put("size", file.length());
		fileBean.put("type", SecurityUtil.getMimeTypeUsingTika(file, file.getName()));
		fileBean.put("module", module);
		// With expiryTime 3600000 the stored value is now plus one hour; with -1 it stays -1.
		fileBean.put("expiry_time", getExpiryTimeForFile(module, expiryTime));
		
		if(userId != null) {
			fileBean.put("added_by", new JSONObject().put("id", userId));
		}
		return fileBean;
	}
	
	public DataObject getAllExpiredMiscellaneousFiles(int  batchCount) throws Exception
    {
		// Requests above 750 rows are reduced to 750 per batch.
		if(batchCount > 750)
		{
			batchCount = 750;
		}
		
        SelectQueryImpl MiscellaneousFile = new SelectQueryImpl(Table.getTable("MiscellaneousFiles"));
        MiscellaneousFile.addSelectColumn(Column.getColumn("MiscellaneousFiles", "ID"));
        MiscellaneousFile.addSelectColumn(Column.getColumn("MiscellaneousFiles", "FILEID"));
        MiscellaneousFile.addSelectColumn(Column.getColumn("FileInfo", "FILEID"));
        MiscellaneousFile.addSelectColumn(Column.getColumn("FileInfo", "PATH"));
        // expiry time before now, excluding files that never expire (-1)
        Criteria MiscellaneousFilecriteria = new Criteria(Column.getColumn("MiscellaneousFiles", "EXPIRYTIME"), System.currentTimeMillis(), 7);
        MiscellaneousFilecriteria = MiscellaneousFilecriteria.and(new Criteria(Column.getColumn("MiscellaneousFiles", "EXPIRYTIME"), -1l, 1));
        MiscellaneousFile.setCriteria(MiscellaneousFilecriteria);
        // Joins each record to the FileInfo row with the same FILEID, so PATH can be read from the
        // result.
        Join MiscellaneousFilejoin = new Join("MiscellaneousFiles", "FileInfo",new String[] {"FILEID"},  new String[] {"FILEID"},  1);
        MiscellaneousFile.addJoin(MiscellaneousFilejoin);
        // Limits the result to the first batchCount rows, ordered by the record ID.
        DataAccessUtil.setRangeWithSort(MiscellaneousFile, new Range(0, batchCount), new SortColumn(Column.getColumn("MiscellaneousFiles", "ID"), false));
        return DataAccessUtil.getInstance().get(MiscellaneousFile);
    }
	
	/**
	 * Example: null expiryTime with a module missing from the map gives now plus 6 × 86,400,000 =
	 * 518,400,000 ms.
	 */
	private Long getExpiryTimeForFile(String module, Long expiryTime) {
		if (expiryTime != null) {
			if (expiryTime == -1) {
				return -1L;
			}
			return System.currentTimeMillis() + expiryTime;
		} else if (fileExpiryTimeMap.containsKey(module)) {
			return System.currentTimeMillis() + fileExpiryTimeMap.get(module);
		}
		return System.currentTimeMillis()
				+ TimeUnit.MILLISECONDS.convert(6L, TimeUnit.DAYS);
	}
}
