package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The imports' settings (import-conf.json: for each module its agent, upload entity, display name, roles, licences
 * and importable entities; a custom module's settings are those of "custom_module") and the records an import has
 * matched or made (ImportIDMappings: the file's id of a row, the record's id, the import it came from); and the
 * import itself, the entities' convenience operation "import" ({@link #importFile}).
 */
public class ImportUtil {

    /** The kinds of file an import reads. */
    public enum FileType {
        CSV, XLS, XLSX
    }

    private static final ImportUtil INSTANCE = new ImportUtil();
    private static JSONObject conf;

    public static ImportUtil getInstance() {
        return INSTANCE;
    }

    private static synchronized JSONObject getConf() {
        if (conf == null) {
            try (InputStream in = ImportUtil.class.getResourceAsStream("/import-conf.json")) {
                conf = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("import-conf.json could not be read", e);
            }
        }
        return conf;
    }

    private static JSONObject getModuleConfig(String module) {
        JSONObject moduleConf = getConf().optJSONObject(module);
        if (moduleConf == null && isDynamicEntity(module)) {
            moduleConf = getConf().getJSONObject("custom_module");
        }
        if (moduleConf == null) {
            throw new IllegalArgumentException("No import for module " + module);
        }
        return moduleConf;
    }

    /** A setting of the module's import; fails when the module has none of that name. */
    public static Object getConfig(String module, String key) {
        return getModuleConfig(module).get(key);
    }

    /** Whether the module is one that the users made (a custom module or a module relationship). */
    public static boolean isDynamicEntity(String module) {
        SDModule moduleDetail = module == null ? null : SDModuleUtil.getModuleDetails(module);
        return moduleDetail != null && moduleDetail.isDynamicEntity();
    }

    /** Whether a referred record that the file names and no record holds may be added by the import. */
    public static boolean isReferEntityCreationEnabled(String module) {
        return getModuleConfig(module).optBoolean("refer_entity_creation");
    }

    /** The licensed modules that the import needs, all of them. */
    public static String[] getLicensesToCheck(String module) {
        JSONArray licenses = getModuleConfig(module).optJSONArray("licenses");
        String[] toCheck = new String[licenses == null ? 0 : licenses.length()];
        for (int i = 0; i < toCheck.length; i++) {
            toCheck[i] = licenses.getString(i);
        }
        return toCheck;
    }

    /** The module's agent: the one its settings name; a custom module's, or a module relationship's. */
    public static ImportAgent getModuleInstance(String module) throws Exception {
        JSONObject moduleConf = getConf().optJSONObject(module);
        if (moduleConf == null && isDynamicEntity(module)) {
            return SDModuleUtil.getModuleDetails(module).isCustomModule() ? new CustomModuleImportAgent(module) : new AssociationImportAgent(module);
        }
        String agent = getModuleConfig(module).optString("agent", DefaultImportAgent.class.getName());
        return (ImportAgent) Class.forName(agent).getConstructor(String.class).newInstance(module);
    }

    /** The settings of one entity of the module's import (its display name, sample file, mandatory and left out fields). */
    public JSONObject getEntityConfig(String module, String entityName) {
        JSONObject entities = getModuleConfig(module).optJSONObject("entities");
        JSONObject entityConf = entities == null ? null : entities.optJSONObject(entityName);
        if (entityConf == null) {
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
            entityConf = new JSONObject();
            if (moduleDetail != null) {
                entityConf.put("display_name", moduleDetail.getDisplayPluralName());
            }
        }
        return entityConf;
    }

    /** The entities that the user may import in the module, by name, with their display names. */
    public Map<String, String> userAllowedEntities(String module) throws Exception {
        JSONArray allowed = new JSONArray();
        JSONObject entities = getModuleConfig(module).optJSONObject("entities");
        if (entities != null) {
            for (String entityName : entities.keySet()) {
                allowed.put(new JSONObject().put("entity", entityName).put("display_name", entities.getJSONObject(entityName).optString("display_name")));
            }
        }
        JSONArray finalised = getModuleInstance(module).finaliseEntitiesListForUser(allowed);
        if (finalised != null) {
            allowed = finalised;
        }
        Map<String, String> allowedEntities = new LinkedHashMap<>();
        for (int i = 0; i < allowed.length(); i++) {
            allowedEntities.put(allowed.getJSONObject(i).getString("entity"), allowed.getJSONObject(i).optString("display_name"));
        }
        return allowedEntities;
    }

    /** The list, with the entities that the entity's settings import along with it ("import_with"). */
    public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception {
        JSONArray with = getEntityConfig(module, entityName).optJSONArray("import_with");
        for (int i = 0; with != null && i < with.length(); i++) {
            if (!entityList.contains(with.getString(i))) {
                entityList.add(with.getString(i));
            }
        }
        return entityList;
    }

    /** Whether each attachment is the signed-in user's own upload, still waiting to be taken. */
    public boolean hasAccessToAttachment(String[] attachmentIds, String module) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        for (String id : attachmentIds) {
            ids.add(Long.valueOf(id));
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return userId != null && AttachmentAPIUtil.getInstance().checkAttachmentCriteria(ids, userId, module, false).size() == ids.size();
    }

    /** A file given as CSV must be text: a spreadsheet's or other binary file's content fails as UNMATCHED_FILE_CONTENT_TYPE. */
    public void validateCSVFile(File file) throws Exception {
        byte[] head = new byte[4096];
        int read;
        try (InputStream in = new FileInputStream(file)) {
            read = Math.max(in.read(head), 0);
        }
        boolean zip = read >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        boolean ole2 = read >= 4 && (head[0] & 0xff) == 0xD0 && (head[1] & 0xff) == 0xCF && (head[2] & 0xff) == 0x11 && (head[3] & 0xff) == 0xE0;
        boolean nul = false;
        for (int i = 0; i < read && !nul; i++) {
            nul = head[i] == 0;
        }
        if (zip || ole2 || nul) {
            throw new Exception("UNMATCHED_FILE_CONTENT_TYPE");
        }
    }

    /** A project plan's import belongs to the projects module, which this build does not hold: refused. */
    public JSONObject handleMppImport(JSONObject inputData) throws Exception {
        throw new SDPAPIException(4002);
    }

    /** The value of the row under the named column of the file; null when the file has no such column. */
    public String getCellValueFromRow(Vector headers, String columnName, Vector rowData) {
        int index = headers.indexOf(columnName);
        if (index < 0 || index >= rowData.size() || rowData.get(index) == null) {
            return null;
        }
        return rowData.get(index).toString();
    }

    /** Whether the import has itself made the record of that id (so a file's id that equals it names another record). */
    public boolean isEntityCreatedByCurrentImport(Long id, String entityName, Long importHistoryId) {
        Criteria criteria = new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"), id, 0)
                .and(new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, 0))
                .and(new Criteria(Column.getColumn("ImportIDMappings", "IMPORTHISTORYID"), importHistoryId, 0));
        try {
            return DataAccessUtil.getInstance().get("ImportIDMappings", criteria).containsTable("ImportIDMappings");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps that the file's id of a row stands for the record. */
    public void addReferenceToDB(Long createdId, Long inputId, String entityName, Long importHistoryId) {
        Row row = new Row("ImportIDMappings");
        row.set("INPUTID", inputId);
        row.set("CREATEDID", createdId);
        row.set("MODULE", entityName);
        row.set("IMPORTHISTORYID", importHistoryId);
        try {
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the file ids that stood for the record. */
    public void deleteReferenceFromDB(Long createdId, String entityName) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"), createdId, 0)
                .and(new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, 0)));
    }

    /**
     * The "import" operation of an entity (ImportServlet's submitaction=import): each row of the uploaded file
     * (attachment_id, file_format, sheet_no), with its columns mapped to the entity's fields (mappings: the
     * entity's name to {field: column}, with date_format and time_format), goes through the module's agent
     * (import_module): its input, the record it stands for (then updated, else added), the agent's check of the
     * operation and its last changes; the outcome of each row is written to the results file
     * (ImportResults/<helpdesk>/<module>/<import id>/Results.xls), the counts to the import's ImportHistory row.
     */
    public APIResult importFile(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        String module = input.getString("import_module");
        Entity entity = Entity.getByName(input.getString("import_entity"));
        String parentEntity = input.optString("parentEntity", null);
        Long parentEntityId = input.has("parentEntityId") ? input.getLong("parentEntityId") : null;
        Long userId = apiRequest.userId;
        DefaultImportAgent agent = (DefaultImportAgent) getModuleInstance(module);
        agent.initialise(input, userId);
        agent.setEntity(entity);
        File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(input.getLong("attachment_id"), userId);
        if (file == null) {
            throw new SDPAPIException(4007);
        }
        Properties mappings = new Properties();
        JSONObject entityMappings = input.optJSONObject("mappings") == null ? null : input.getJSONObject("mappings").optJSONObject(entity.getName());
        for (String field : entityMappings == null ? new java.util.HashSet<String>() : entityMappings.keySet()) {
            mappings.setProperty(field, entityMappings.get(field).toString());
        }
        Row history = new Row("ImportHistory");
        history.set("ENTITY", entity.getName());
        history.set("FILENAME", file.getName());
        history.set("IMPORTEDBY", userId);
        history.set("IMPORTEDTIME", System.currentTimeMillis());
        history.set("IMPORTSTATUS", new JSONObject().toString());
        history.set("PARENTENTITY", parentEntity);
        history.set("PARENTENTITYID", parentEntityId);
        DataObject historyDO = new WritableDataObject();
        historyDO.addRow(history);
        historyDO = DataAccessUtil.getInstance().add(historyDO);
        Long historyId = (Long) historyDO.getFirstValue("ImportHistory", "IMPORTHISTORYID");

        Long helpdesk = MDHThreadLocal.getHelpdesk();
        String instance = helpdesk != null && helpdesk != -1 ? helpdesk.toString() : "esm_dir";
        File resultsDir = new File(System.getProperty("server.dir") + File.separator + "ImportResults" + File.separator + instance + File.separator + module + File.separator + historyId);
        resultsDir.mkdirs();
        int success = 0;
        int failed = 0;
        ImportFileReader reader = null;
        WritableWorkbook workbook = null;
        try {
            if (FileType.valueOf(input.optString("file_format", "CSV")) == FileType.CSV) {
                validateCSVFile(file);
                reader = new ImportCSVReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), ',', '"', true, true);
            } else {
                reader = new ExcelReader(new FileInputStream(file), Math.max(Integer.parseInt(input.optString("sheet_no", "0")), 0));
            }
            Vector headers = reader.getAllFieldsInLine();
            ArrayList<String> entityList = new ArrayList<>();
            entityList.add(entity.getName());
            workbook = agent.createResultsFile(headers, resultsDir, entityList, "Imported", "Failed");
            for (Vector rowData = reader.getAllFieldsInLine(); rowData != null; rowData = reader.getAllFieldsInLine()) {
                String error = null;
                boolean imported = false;
                try {
                    String reqPath = agent.getReqPathForImport(entity, parentEntity, parentEntityId, mappings, headers, rowData);
                    JSONObject rowJSON = agent.getInputData(parentEntity, parentEntityId, entity, mappings, headers, rowData, reqPath);
                    Long entityId = agent.getEntityId(entity, rowJSON, historyId);
                    EntityOperation operation = entityId == null ? EntityOperation.ADD : EntityOperation.UPDATE;
                    if (!agent.isAuthorizedForEntityOperation(operation, parentEntityId, entityId, rowJSON)) {
                        throw new SDPAPIException(4002);
                    }
                    JSONObject data = agent.preProcessDataBeforeImport(entity.getName(), rowJSON, operation, entityId, new Properties());
                    APIRequest rowRequest = operation == EntityOperation.ADD
                            ? SDPAPIUtil.invokeAddAPI(entity.getName(), reqPath, data, userId, false, false, true, false, null, true, true, agent.isRetrospectiveImport())
                            : SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityId, reqPath, data, userId, false, false, true, false, null, true);
                    JSONObject response = rowRequest.er.getResultJSON(operation);
                    if (!SDPAPIUtil.isAPICallSuccessfull(rowRequest)) {
                        error = response.optJSONObject("response_status") == null ? null : response.getJSONObject("response_status").toString();
                    } else {
                        if (entityId == null) {
                            entityId = Long.valueOf(response.getJSONObject(entity.getName()).get("id").toString());
                            addReferenceToDB(entityId, rowJSON.optLong("id"), entity.getName(), historyId);
                        }
                        JSONObject result = new JSONObject().put("referenceID", rowJSON.optLong("id")).put("entityID", entityId)
                                .put("entity", entity.getName()).put("operation", operation.name());
                        agent.insertResults(headers, rowData, result, workbook.getSheet(0));
                        imported = true;
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }
                if (imported) {
                    success++;
                } else {
                    agent.insertFailedData(headers, rowData, error, workbook.getSheet(1));
                    failed++;
                }
            }
        } finally {
            if (workbook != null) {
                workbook.write();
                workbook.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        JSONObject status = new JSONObject().put("success", success).put("failed", failed).put("results_path", historyId.toString());
        history = historyDO.getFirstRow("ImportHistory");
        history.set("IMPORTSTATUS", status.toString());
        historyDO.updateRow(history);
        DataAccessUtil.getInstance().update(historyDO);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("import");
        er.setData(status);
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }
}
