/*
 * Exports an entity's list query as a PDF, HTML, CSV or XLS file and returns it as a file
 * response. The caller's select query is rebuilt so that each column gets its field's translated
 * display name, reference fields show the referenced record's name instead of its id, and date
 * columns are recorded by their position. The rebuilt query is turned into SQL and passed with
 * report properties to the user's report designer, whose output stream is written to a report
 * file. That file's path goes into a response that is flagged for deletion.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class ExportUtil {
    private static final String EXPORT = "export";
    private static final String FORMAT = "format";
    private static final String TITLE = "title";
    private static final String SQL_QUERY = "SQL_QUERY";
    private static final String DATE_COLUMN_INDEXES = "date_column_indexes";
    private static final String IS_INTERNAL_QUERY = "is_internal_query";
    private static final String FROM_LISTVIEW_EXPORT = "from_listview_export";
    private static final String REPORT_FILE = "report_file";
    private static final String LOGO = "logo";
    private static final String REPORT_TYPE = "report_type";
    private static final String EXPORT_ALL_PAGES="EXPORT_ALL_PAGES";
    private static final String REPLACE_NULL_AS= "replace_null_as";
    /**
     * Accepted values for the format option, compared after the requested format is upper-cased.
     */
    private static final List<String> EXPORT_FORMATS = Arrays.asList("PDF", "HTML", "CSV", "XLS");

    /**
     * Defaults to PDF and a title of the capitalised entity name followed by "export", so
     * "request" gives "Requestexport". Either default is replaced when exportJson has the matching
     * key. A format outside the list, such as "docx", fails with SDPAPIException 4001 naming
     * "format".
     */
    public static FileResponse export(Entity entity,SelectQuery query,Long userId,JSONObject exportJson) throws Exception{
        String format = "PDF";
        String entityName=entity.getName();
        String title=entityName.substring(0,1).toUpperCase()+ entityName.substring(1) + EXPORT;
        if (exportJson!=null){
            if (exportJson.has(FORMAT)){
                format = exportJson.getString(FORMAT).toUpperCase();
            }
            if(exportJson.has(TITLE)){
                title=exportJson.getString(TITLE);
            }
        }
        if (!EXPORT_FORMATS.contains(format))   throw new SDPAPIException(4001,FORMAT);
        // The query must be rebuilt before it is turned into SQL, because the date indexes and
        // column aliases come from this step.
        Vector<Integer> dateColumnIndexes = parseExportSelectQuery(entity,query);
        String exportedFile = getResponseForExport(entityName,query,userId,format,dateColumnIndexes,title);
        // The download name is the entity name and the current time in milliseconds, with the
        // lower-cased format as extension, e.g. "request_1700000000000.csv".
        String fileName = entityName + "_" + System.currentTimeMillis();
        FileResponse fr = new FileResponse(EXPORT);
        fr.setFilePath(exportedFile);
        fr.setFileName(fileName + "." + format.toLowerCase());
        fr.setToDelete(true);
        return fr;
    }

    /**
     * Rebuilds the select columns of the given query in their original order, skipping columns it
     * cannot match to a field. Returns the 1-based positions of DATE and DATETIME columns within
     * the rebuilt column list.
     */
    private static Vector<Integer> parseExportSelectQuery(Entity entity, SelectQuery modifiedQuery) throws Exception {
        // The column list and its size are read before removeSelectColumns is called, because
        // every column is re-added from them.
        List<Column> selectColumns = modifiedQuery.getSelectColumns();
        int colSize = selectColumns.size();
        modifiedQuery = SDPMetaDataUtil.removeSelectColumns(modifiedQuery);
        modifiedQuery.getTableList();

        Field currentField;
        List<String> refEntList = new ArrayList<>();
        Vector<Integer> dateColumnIndexes = new Vector<>();
        int columnIndex = 1;
        // Dynamic fields of each UDF holder are looked up once, so "holder.field" aliases can be
        // resolved inside the loop.
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        Map<Field,Map<String,Field>> udfMap = new HashMap<>();
        if(udfHolders!=null && !udfHolders.isEmpty()){
            for (Field udfHolder : udfHolders) {
                udfMap.put(udfHolder, UDFValueHandler.getDynamicFields(udfHolder));
            }
        }
        for (int index = 0; index < colSize; index++) {
            Column selectCol = selectColumns.get(index);
            String oldColName = selectCol.getColumnAlias();
            String fieldName = oldColName;
            currentField= EntityFields.getFieldByName(entity,fieldName);
            Entity refEntity = currentField!=null ? currentField.getRefEntity() : null;
            String tableName = selectCol.getTableAlias();
            String colName = selectCol.getColumnName();
            // An alias "field#sub" is kept only for the first "field#name" of each field. For
            // "requester#name", "requester#email", "requester#name" only the first is exported.
            // Skipped columns do not advance columnIndex.
            if (oldColName.contains("#")) {
                int hashIndex = oldColName.indexOf('#');
                fieldName = oldColName.substring(0, hashIndex);
                String refEntityFieldName = oldColName.substring(hashIndex + 1);
                if (refEntList.contains(fieldName) || !refEntityFieldName.equals("name")) {
                    continue;
                }
                refEntList.add(fieldName);
                currentField = EntityFields.getFieldByName(entity,fieldName);
            }
            else if(oldColName.contains(".")){
                int hashIndex = oldColName.indexOf('.');
                String udfHolderName = oldColName.substring(0, hashIndex);
                fieldName = oldColName.substring(hashIndex+1);
                Field udfHolder = EntityFields.getFieldByName(entity,udfHolderName);
                currentField = udfMap.get(udfHolder).get(fieldName);
            }
            else if (refEntity!=null && APIFrameworkUtil.isEntityDataCached(refEntity)){
                // Export the referenced entity's name instead of its id when possible
                Field nameField = refEntity.getFieldByName("name");
                if(nameField!=null && !nameField.isDummyColumn()) {
                    tableName=nameField.getTableName();
                    colName = nameField.getColumnName();
                    Field idField=refEntity.getIdentifierField();
                    String idTable=idField.getTableName();
                    // Joins the field's table to the referenced entity's id table under the alias
                    // fieldName_idTable. The alias keeps joins from separate reference fields to
                    // the same table apart.
                    Join j=new Join(currentField.getTableName(),idTable,new String[]{currentField.getColumnName()},new String[]{idField.getColumnName()},currentField.getTableName(),currentField.getName()+"_"+idTable,1);
                    modifiedQuery.addJoin(j);
                    // When the name column is in another table than the id, that table is joined
                    // under the alias fieldName_nameTable. Its columns are taken from the first
                    // join QueryConstructor returns for the two tables. If it returns none, no
                    // second join is added, though the select still uses the alias.
                    if(!idTable.equals(tableName)){
                        List<Join> joins = QueryConstructor.getJoins(Arrays.asList(idTable,tableName));
                        if (joins!=null && !joins.isEmpty()){
                            Join newJoin = joins.get(0);
                            j=new Join(newJoin.getBaseTableName(),newJoin.getReferencedTableName(),newJoin.getBaseTableColumns(),newJoin.getReferencedTableColumns(),currentField.getName()+"_"+idTable,currentField.getName()+"_"+tableName,1);
                            modifiedQuery.addJoin(j);
                        }
                    }
                    // For field "site" with name table T, the name column is then read from the
                    // alias "site_T".
                    tableName=currentField.getName()+"_"+tableName;
                }
            }
            // Columns whose alias matches no field are dropped here without advancing columnIndex,
            // so recorded date positions always match the rebuilt list. For added columns subject,
            // created_time (DATETIME) and status, the result is [2].
            if(currentField!=null){
                String displayName = SDPAPIUtil.getI18NString(currentField.getDisplay_name());
                Column col= Column.getColumn(tableName,colName,displayName);
                modifiedQuery.addSelectColumn(col);
                if(currentField.getFieldType()==FieldType.DATE || currentField.getFieldType()==FieldType.DATETIME) dateColumnIndexes.add(columnIndex);
                columnIndex++;
            }
        }
        return dateColumnIndexes;
    }

    /**
     * Passes the report designer the SQL text and settings in a Properties object. These include
     * the date column positions, every page, and nulls printed as "-". Returns the path of the
     * written report file.
     */
    private static String getResponseForExport(String entityName, SelectQuery query, Long userId, String format, Vector<Integer> dateColumnIndexes, String exportTitle) throws Exception {
        // Falls back to the capitalised entity name when no title is given.
        if(exportTitle==null) exportTitle=entityName.substring(0,1).toUpperCase()+ entityName.substring(1);
        String queryStr= RelationalAPI.getInstance().getSelectSQL(query);
        Properties exportProp = new Properties();
        exportProp.setProperty(SQL_QUERY, queryStr);
        exportProp.put(DATE_COLUMN_INDEXES, dateColumnIndexes);
        exportProp.put(IS_INTERNAL_QUERY, Boolean.TRUE);
        exportProp.put(FROM_LISTVIEW_EXPORT, Boolean.TRUE);
        exportProp.setProperty(REPORT_FILE, ReportUtil.getInstance().getReportFileName(format));
        exportProp.setProperty(REPORT_TYPE, format);
        exportProp.setProperty(EXPORT_ALL_PAGES,"true");
        exportProp.setProperty(REPLACE_NULL_AS,"-");
        // The organisation logo is added only when enabled, as a fixed image path under the server
        // root directory.
        if (ReportUtil.getInstance().isOrgLogoEnabled()) {
            exportProp.setProperty(LOGO, SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + "CompanyLogo.gif");
        }
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        ByteArrayOutputStream reportStream = crd.generateSQLReport(null, exportTitle, true, exportProp, null, false);
        // The file name is requested from ReportUtil again for the file the stream is written to.
        // This path is what export puts in its response.
        String exportedFile = ReportUtil.getInstance().getReportFileName(format);
        ReportUtil.getInstance().writeStreamToFile(reportStream, exportedFile);
        return exportedFile;
    }
}
