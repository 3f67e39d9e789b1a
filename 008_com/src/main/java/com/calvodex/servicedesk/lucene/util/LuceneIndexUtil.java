/*
 * Keeps one Lucene full-text index per search module, in the folder LuceneIndex/<module
 * name>_index under the root directory, in step with database changes. Changes are not indexed at
 * once but queued: addToIndexRecord, deleteFromIndexRecord, handleIndexRecord and the other
 * queuing methods write a PendingIndexRecords row and put the operation into the static map
 * indexRecordDetails under the key "moduleId_pk", with the row's help desk in
 * indexHelpdeskDetails. indexDocuments later drains that map for one module: it deletes old
 * documents by id, reads the rows again through a query built from the IndexTable and IndexColumn
 * metadata, and writes documents with id, portalId and data fields. search parses user text with
 * the same analyzer and limits hits by portalId. getInstance must run first, because it picks the
 * analyzer, seeds empty index folders and fills the table and column filters that addToIndexRecord
 * reads.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndexUtil {

    private Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());

    /**
     * The single instance; getInstance creates it on the first call and every later call returns
     * the same object, so the instance fields below act as process-wide state.
     */
    private static LuceneIndexUtil luceneIndex = null;
    
    /**
     * Operation codes stored in PendingIndexRecords.OPERATIONID and as the values of
     * indexRecordDetails; indexDocuments handles an update as a delete followed by an add of the
     * same id.
     */
    private static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    
    /**
     * Stored field holding the record's primary key as text; search returns these values and skips
     * hits that lack it.
     */
    private static final String IDFIELD = "id";
    /**
     * Indexed but unstored field holding the help desk id, used by search to keep hits within the
     * allowed portals.
     */
    private static final String PORTALIDFIELD = "portalId";
    /**
     * Indexed, unstored field holding the flattened text of all index columns; it is the default
     * field of the query parser.
     */
    private static final String DATAFIELD = "data";
    /**
     * Joins module id and primary key into map keys such as "4_1001"; getAllPKColumnValues splits
     * on it and takes the second part, which works because a Long module id never contains an
     * underscore.
     */
    private static final String KEYSEPARATOR = "_";
    private static final String FIELDSEPARATOR = "_";
    private static final String EMPTYSPACE = " ";
    private static final String ORCRITERIA = " OR ";
    
    /**
     * Pending work in memory: key "moduleId_pk" maps to an operation code. createLuceneFile loads
     * it from PendingIndexRecords, the queuing methods add to it, and indexDocuments removes keys
     * once they are written; insertion order is kept, so pks come out of getAllPKColumnValues in
     * the order they were first queued.
     */
    private static HashMap indexRecordDetails = new LinkedHashMap();
    /**
     * Shared by every IndexWriter and QueryParser here; indexing and searching must tokenize text
     * the same way or query terms will not match indexed terms, so it is set once by
     * createLuceneFile before either runs.
     */
    private static Analyzer analyzer = null;
    
    /**
     * Data type name that, together with SCHAR, counts as text when an index column or a watched
     * column is given as "*".
     */
    private String textDataType = "CHAR";

    /**
     * True while a queuing method is writing pending records; indexDocuments returns at once while
     * it is set, so a run never reads the maps half way through a change.
     */
    private Boolean isAddingRecords = Boolean.FALSE;

    private static final String COLON = ":";
    /**
     * Table names whose presence anywhere in a changed DataObject makes addToIndexRecord ignore
     * the whole change; filled once by invalidTableMap.
     */
    private static ArrayList inValidTables = new ArrayList();
    private HttpServletResponse response;
    /**
     * Table name to the columns whose change matters for indexing, where "*" means every CHAR or
     * SCHAR column; addToIndexRecord and isValidColumn read it and isValidColumnMap fills it.
     */
    private static HashMap validColumnMap = new LinkedHashMap();

    private static final String HELPDESKID = "HELPDESKID";

    /**
     * Same keys as indexRecordDetails, mapped to the help desk id the record belongs to;
     * indexDocuments writes this value into the portalId field and calls toString on it, so every
     * key queued for an add needs an entry here.
     */
    private static HashMap indexHelpdeskDetails = new LinkedHashMap();
    
    /**
     * Class loaded by reflection in getPortalIdsForLuceneSearch to ask whether the user may view
     * projects.
     */
    private static final String AESDPBRIDGE = "com.adventnet.servicedesk.utils.AeSdpBridgeImpl";

    //Singleton object
    /**
     *
     * @return
     * @throws Exception
     */
    public static LuceneIndexUtil getInstance() throws Exception {
        // Setup runs only once, in this order: the analyzer and index folders first, then the
        // watched columns, then the excluded tables; the instance is stored before setup, so later
        // calls return it without repeating any step.
        if (luceneIndex == null) {
            luceneIndex = new LuceneIndexUtil();
            luceneIndex.createLuceneFile();
            luceneIndex.isValidColumnMap();
            luceneIndex.invalidTableMap();
        }
        return luceneIndex;
    }

    /**
     * Private so that getInstance is the only way to obtain the object and its setup always runs.
     */
    private LuceneIndexUtil() throws Exception {
    }

    /**
     * Picks the analyzer, rebuilds the in-memory queue from PendingIndexRecords and seeds every
     * empty module folder with a fresh index holding one placeholder document. reIndexData calls
     * it again after emptying a folder, which both recreates the index and reloads the rows it has
     * just inserted into the queue.
     */
    private void createLuceneFile() throws Exception {
        //Pick the analyzer based on the default time zone
        TimeZone defaultZone = TimeZone.getDefault();
        String zoneID = defaultZone.getID(); 
        logger.log(Level.FINE,"ZoneID is calling"+zoneID);
        // The zone decides the language handling: Asia/Tokyo or Japan gets the Japanese analyzer
        // in search mode with its default stop words and tags; the China and Korea zones get
        // CJKAnalyzer; every other zone, for example Europe/Paris, gets StandardAnalyzer. Zone ids
        // are compared ignoring case.
        if (zoneID.equalsIgnoreCase("Asia/Tokyo") || zoneID.equalsIgnoreCase("Japan")) {
            analyzer = new JapaneseAnalyzer(Version.LUCENE_CURRENT, null, JapaneseTokenizer.Mode.SEARCH, JapaneseAnalyzer.getDefaultStopSet(), JapaneseAnalyzer.getDefaultStopTags());
        } else if (zoneID.equalsIgnoreCase("Asia/Macao") || zoneID.equalsIgnoreCase("Asia/Macau") || zoneID.equalsIgnoreCase("Asia/Shanghai") || zoneID.equalsIgnoreCase("China")) {
            analyzer = new CJKAnalyzer(Version.LUCENE_CURRENT);
        } else if (zoneID.equalsIgnoreCase("Asia/Pyongyang") || zoneID.equalsIgnoreCase("Asia/Seoul") || zoneID.equalsIgnoreCase("Korea")) {
            analyzer = new CJKAnalyzer(Version.LUCENE_CURRENT);
        } else {
            analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT);
        }
        logger.log(Level.FINE,"analyzer is calling {0}",analyzer);
        // Reading all pending rows across portals restores work queued before a restart, so
        // indexDocuments still picks it up; when two rows share a module and pk, the later row
        // read wins in both maps.
        DataObject dObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PendingIndexRecords", (Criteria) null);
        if (dObj.containsTable("PendingIndexRecords")) {
            Row row = null;
            Iterator it = dObj.getRows("PendingIndexRecords");
            while (it.hasNext()) {
                row = (Row) it.next();
                indexRecordDetails.put(row.get("MODULEID")+KEYSEPARATOR+row.get("PKCOLUMNVALUE"), (Long) row.get("OPERATIONID"));
                indexHelpdeskDetails.put(row.get("MODULEID")+KEYSEPARATOR+row.get("PKCOLUMNVALUE"), (Long) row.get(HELPDESKID));
            }
        }
        DataObject searchModules = null;
        searchModules = getSearchModules();
        if (searchModules.containsTable("SearchModule")) {
            Row row = null;
            File indexDirectory = null;
            // The same root/LuceneIndex/<NAME>_index path is rebuilt by search and indexDocuments,
            // so the three must stay in step.
            String userDir = SDDataManager.getInstance().getRootDir();
            Iterator it = searchModules.getRows("SearchModule");
            while (it.hasNext()) {
                row = (Row) it.next();
                indexDirectory = new File(userDir + File.separator + "LuceneIndex" + File.separator + row.get("NAME") + KEYSEPARATOR + "index");
                if (!indexDirectory.exists()) {
                    indexDirectory.mkdirs();
                }
                // Only a folder with no files is seeded, with create set to true so a new index is
                // written; list() returns null for a path that is not a readable directory, and
                // such a folder is skipped.
                if (indexDirectory.list() != null && indexDirectory.list().length == 0) {
                    FSDirectory fsd = FSDirectory.open(indexDirectory);
                    IndexWriter writer = new IndexWriter(fsd, analyzer, true, IndexWriter.MaxFieldLength.LIMITED);
                    writer.setUseCompoundFile(false);
                    LogByteSizeMergePolicy logByteSizeMergePolicy = new LogByteSizeMergePolicy();
                    logByteSizeMergePolicy.setMaxMergeMB(2.0);
                    // Maximum segment size in MB for forced merges
                    logByteSizeMergePolicy.setMaxMergeMBForForcedMerge(4.0);
                    logByteSizeMergePolicy.setUseCompoundFile(false);
                    writer.setMergePolicy(logByteSizeMergePolicy);
                    LogDocMergePolicy policy = new LogDocMergePolicy();
                    policy.setMinMergeDocs(100);
                    writer.setMergePolicy(policy);
                    // The placeholder document has no id field, so search drops it from results;
                    // it only makes the new index hold at least one document and its field names.
                    Document document = new Document();
                    Field dataField = null;
                    // The Solution check needs a search module whose name or base table is
                    // Solution; otherwise getSearchModuleID returns null and unboxing it with
                    // longValue throws, ending the setup.
                    Long moduleid = new Long(row.get("MODULEID").toString());
                    Long solnmoduleid = new Long(getSearchModuleID("Solution").longValue());
                    if(moduleid.equals(solnmoduleid))
                    {
                        String solnmodulename = (String) row.get("NAME");
                        if(solnmodulename != null)
                        {
                            createLuceneFileForSolutions(solnmoduleid, solnmodulename, document);
                        }
                    }
                    else{
                    // Other modules get a single data field whose text is "SearchEngine_" followed
                    // by the module name.
                    dataField = new Field(DATAFIELD, "SearchEngine" + FIELDSEPARATOR + row.get("NAME"), Field.Store.NO, Field.Index.ANALYZED);
                    document.add(dataField);
                    }
                    // Optimize, commit and close in this order so the seeded index is complete on
                    // disk before any searcher or later writer opens the folder.
                    writer.addDocument(document);
                    writer.optimize();
                    writer.commit();
                    writer.close();
                    fsd.close();
                }
            }
        }
    }    
   /**
     * 
     * @param solnmoduleid
     * @param solnmodulename
     * @param document
     * @throws Exception 
     */
    private void createLuceneFileForSolutions(Long solnmoduleid, String solnmodulename, Document document) throws Exception
    {
        logger.log(Level.FINE,"Creating lucene file for module: {0} ,Module id:{1}",new Object[]{solnmodulename,solnmoduleid});
    DataObject dobj = null;
        try {
            dobj = getAllTables(solnmoduleid);
            if(dobj.containsTable("IndexTable"))
            {
                Iterator it1;
                it1 = dobj.getRows("IndexTable");
                while (it1.hasNext())
                {
                    Row r =(Row) it1.next();
                    ArrayList indexColList=null;
                    indexColList= getIndexColumnName(new Long(r.get("INDEXTABLEID").toString()));
                    logger.log(Level.FINE,"Index Column list for indextableid={0} is {1}",new Object[]{(Long)r.get("INDEXTABLEID"),indexColList.toString()});
                    for(int k=0;k< indexColList.size() ;k++)
                    {
                    Field newField = new Field((String)indexColList.get(k), "SearchEngine" + FIELDSEPARATOR + solnmodulename, Field.Store.NO, Field.Index.ANALYZED);
                    document.add(newField);
                    }
                }
            }     
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while creating Lucene file for Solutions module : {0} ", e);
            throw e;
        }
    }
    /**
     *
     * @return
     * @throws Exception
     */
    public DataObject getSearchModules() throws Exception {
        // Read-through cache under the key SEARCH_MODULES, registered against the SearchModule
        // table; when the cache call throws, the rows are read straight from the database and not
        // cached.
        List tableName = new ArrayList(1);
        tableName.add("SearchModule");
        DataObject searchModules = null;
        try {
            searchModules = (DataObject) CacheUtil.getFromCache("SEARCH_MODULES");
            if (searchModules == null) {
                searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
                CacheUtil.addToCache("SEARCH_MODULES", searchModules, tableName);
            }
        } catch (Exception ex) {
            searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
        }
        return searchModules;
    }

    /**
     * Filters a change before any work: false as soon as the DataObject holds an excluded table,
     * then true when some module's IndexTable rows name one of the changed tables. Example: a
     * change on WorkOrder passes when some module indexes WorkOrder, and a change also holding
     * PendingIndexRecords never passes.
     */
    private boolean isValidTableList(List tableList) throws Exception {
        for (Object invalidTable : inValidTables) {
            if (tableList.contains(invalidTable)) {
                return false;
            }
        }
        DataObject dObj = null;
        Criteria cri = null;
        Row row = null;
        Iterator it = getSearchModules().getRows("SearchModule");
        while (it.hasNext()) {
            row = (Row) it.next();
            dObj = getAllTables((Long) row.get("MODULEID"));
            cri = new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), 8);
            if (dObj.getRow("IndexTable", cri) != null) {
                return true;
            }
        }
        return false;
    }


    /**
     *
     * @param addedObj
     * @throws Exception
     */
    public void addToIndexRecord(DataObject addedObj) throws Exception {
        // Entry point for saved changes. After the table filter it chooses between two paths: the
        // add path queues the base-table rows of the first module whose base table is in the
        // change; otherwise each module indexing a changed table is checked, base rows are queued
        // when a watched column changed, and changed child rows are traced up to their base
        // records. Exceptions are printed and never reach the caller.
        try {
            List<String> tableList = addedObj.getTableNames();
            if (!isValidTableList(tableList)) {
                return;
            }
            List<ActionInfo> operations = (List) addedObj.getOperations();
            boolean isAddOperation = true;
            for (ActionInfo opObj : operations) {

                // Any operation with index 2 on a table listed in validColumnMap turns off the add
                // path, so such a change goes through the column checks of the second path
                // instead.
                if (opObj.getValue().getOperationIndex() == 2) {
                    if (validColumnMap.containsKey(opObj.getValue().getOriginalTableName())) {
                        isAddOperation = false;
                        break;
                    }
                }

            }
            Row row = null;
            boolean isParentTableMatched = false;
            if (isAddOperation) {
                Iterator it = getSearchModules().getRows("SearchModule");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    // Only the first module whose base table appears in the change is queued, and
                    // the second path is then skipped.
                    if (tableList.contains((String) row.get("BASETABLE"))) {
                        isParentTableMatched = true;
                        updatePendingIndexRecord((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, isAddOperation);
                        break;
                    }
                }
            }
            // Reached when the add path was off or no module had its base table in the change.
            if (!isParentTableMatched) {
                ArrayList matchedModules = new ArrayList();
                Iterator it = getSearchModules().getRows("SearchModule");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    DataObject allTables = getAllTables((Long) row.get("MODULEID"));
                    // Collects every module that indexes at least one of the changed tables, using
                    // the same name test as isValidTableList.
                    if (allTables.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), 8)) != null) {
                        matchedModules.add((Long) row.get("MODULEID"));
                    }
                }
                if (matchedModules.size() > 0) {
                    SelectQuery sql = null;
                    Iterator it1 = getSearchModules().getRows("SearchModule", new Criteria(Column.getColumn("SearchModule", "MODULEID"), getLongArray(matchedModules.toArray()), 8));
                    while (it1.hasNext()) {
                        row = (Row) it1.next();
                        DataObject joinedTables = getAllTables((Long) row.get("MODULEID"));
                        Criteria tmpCriteria = null;
                        // Reset per module: tmpCriteria below gathers the primary keys of this
                        // module's changed child tables only.
                        DataObject tmpDObj = DataAccessUtil.getInstance().constructDataObject();
                        for (String joinTable : tableList) {
                            if (joinedTables.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "NAME"), joinTable, 0)) != null && joinedTables.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), row.get("MODULEID"), 0)) != null) {
                                // Rows of a matched table are queued only when one of its watched
                                // columns differs between original and current value.
                                if (isValidColumn(joinTable, addedObj)) {
                                    if (joinTable.equalsIgnoreCase((String) row.get("BASETABLE"))) {
                                        updatePendingIndexRecord((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, false);
                                    } else {
                                        Row tmpRow = addedObj.getRow(joinTable);
                                        if (tmpRow != null) {
                                            String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
                                            // The criteria grows across tables of the same module:
                                            // after a second child table the query must match both
                                            // children's primary keys, since each table adds its
                                            // own key with and.
                                            if (tmpCriteria == null) {
                                                tmpCriteria = new Criteria(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), 0);
                                            } else {
                                                tmpCriteria = tmpCriteria.and(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), 0);
                                            }
                                            if (tmpCriteria != null) {
                                                // A table can sit under more than one parent in
                                                // IndexTable, so the base records are looked up once
                                                // per parent entry.
                                                ArrayList parantTableIDList = getParentTableIdList(joinTable, (Long) row.get("MODULEID"));
                                                Long parentTableID = null;
                                                // The help desk and skip-validation thread locals
                                                // are saved here and restored in finally, because
                                                // the loop below switches the help desk for each
                                                // portal.
                                                Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
                                                Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
                                                for (int i = 0; i < parantTableIDList.size(); i++) {
                
                                                    try {
                                                        MDHThreadLocal.setUserSkipValidation(true);
                                                        // The query runs once per help desk with skipped
                                                        // user validation, so base records of every portal
                                                        // that point to the changed child row are found.
                                                        Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
                                                        Iterator itr = helpdesks.keySet().iterator();
                                                        while (itr.hasNext()) {
                                                            parentTableID = (Long) parantTableIDList.get(i);
                                                            sql = getUpdateQuery((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), joinTable, parentTableID);
                                                            sql.setCriteria(tmpCriteria);
                
                                                            MDHThreadLocal.setHelpdeskId((Long) itr.next());
                                                            MDHThreadLocal.fetchOnlyCommonData(false);
                                                            tmpDObj = DataAccessUtil.getInstance().get(sql);
                                                            if (tmpDObj != null) {
                                                                // From here on addedObj is the fetched DataObject,
                                                                // so the base rows it holds are queued and later
                                                                // tables of tableList read their rows from it.
                                                                addedObj = tmpDObj;
                                                                updatePendingIndexRecord((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, false);
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        // A failure for one parent entry is logged and the
                                                        // next entry is tried; the thread locals are
                                                        // restored either way.
                                                        logger.log(Level.SEVERE, "Exception is getting while setting a thread local {0}", ex);
                                                    } finally {
                                                        MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
                                                        MDHThreadLocal.setUserSkipValidation(skipUserValidation);
                                                    }
                                                }
                
                                            }
                
                                        }
                
                                    }
                
                                }
                
                            }
                
                        }
                
                    }
                
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * To update the pending index records table
     *
     * @param moduleId
     * @param baseTable
     * @param addedObj
     * @param isAddOperation
     * @throws Exception
     */
    private void updatePendingIndexRecord(Long moduleId, String baseTable, DataObject addedObj, boolean isAddOperation) throws Exception {
        // For each base-table row: an unqueued key gets a new PendingIndexRecords row with ADD
        // when the row's operation index equals OPERATION_ADD and UPDATE otherwise; an already
        // queued key only changes in memory, to ADD when isAddOperation is set or the pending code
        // is ADD, else to UPDATE. Example: a record added and edited before the next run stays
        // "4_1001" to ADD, so no delete of an unwritten document is tried.
        try {
            isAddingRecords = Boolean.TRUE;
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            // Only the first primary key column is used, and its value is cast to Long, so base
            // tables must have a single Long key.
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
            Row row = null;
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Iterator it = addedObj.getRows(baseTable);
            while (it.hasNext()) {
                row = (Row) it.next();
                Long tempOperation = (Long) indexRecordDetails.get(moduleId+KEYSEPARATOR+(Long) row.get(pkColumnName));
                if (tempOperation == null) {
                    Row prow = new Row("PendingIndexRecords");
                    prow.set("MODULEID", moduleId);
                    prow.set("PKCOLUMNVALUE", (Long) row.get(pkColumnName));
                    if (OPERATION_ADD.longValue() == (long)row.getOperationIndex()) {
                        prow.set("OPERATIONID", OPERATION_ADD);
                        updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_ADD);
                    } else {
                        prow.set("OPERATIONID", OPERATION_UPDATE);
                        updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_UPDATE);
                    }
                    dObj.addRow(prow);
                } else if (isAddOperation || tempOperation == OPERATION_ADD) {
                    updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_ADD);
                } else {
                    updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_UPDATE);
                }
                // The thread's current help desk is recorded for every row, queued or not, so
                // indexDocuments can write the portalId field.
                indexHelpdeskDetails.put(moduleId+KEYSEPARATOR+(Long) row.get(pkColumnName), MDHThreadLocal.getHelpdesk());
            }
            // All new pending rows go in with one add; synchronizing on the instance keeps these
            // writes from overlapping with those of the other queuing methods.
            synchronized (this) {
                DataAccessUtil.getInstance().add(dObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     *
     * @param removedRow
     * @throws Exception
     */
    public void deleteFromIndexRecord(Row removedRow) throws Exception {
        // Maps the removed row to the module whose base table equals the row's original table
        // name, ignoring case; rows of any other table do nothing.
        String baseTable = removedRow.getOriginalTableName();
        Row row = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, 0, false));
        if (row != null) {
            Long moduleId = (Long) row.get("MODULEID");
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
            deleteFromIndexRecord(moduleId, (Long) removedRow.get(pkColumnName));
        }
    }

    /**
     *
     * @param moduleId
     * @param pkColumnValue
     * @throws Exception
     */
    public void deleteFromIndexRecord(Long moduleId, Long pkColumnValue) throws Exception {
        // Writes a DELETE row only when nothing is queued for the key; in both cases the map now
        // holds DELETE, so the next indexDocuments run only removes the document, even if an add
        // or update was pending.
        isAddingRecords = Boolean.TRUE;
        try {
            Long tempOperation = (Long) indexRecordDetails.get(moduleId+KEYSEPARATOR+pkColumnValue);
            if (tempOperation == null) {
                DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("PendingIndexRecords");
                row.set("MODULEID", moduleId);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", OPERATION_DELETE);
                dObj.addRow(row);
                synchronized (this) {
                    DataAccessUtil.getInstance().add(dObj);
                }
            }
            indexRecordDetails.put(moduleId+KEYSEPARATOR+pkColumnValue, OPERATION_DELETE);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * Marks every document of the help desk's rows of the base table (its HELPDESKID) for the operation:
     * taken out of the index on a delete, indexed again on an update.
     */
    public void updateDocuments(String baseTable, String pkColumnName, Long moduleId, Long helpdeskId, Long operation) throws Exception {
        // Walks every row of the base table whose HELPDESKID equals the given id; each delete goes
        // through deleteFromIndexRecord, while any other operation writes a new pending row
        // carrying the help desk id without checking the map first, and then updates the map.
        DataObject rows = DataAccessUtil.getInstance().get(baseTable, new Criteria(Column.getColumn(baseTable, HELPDESKID), helpdeskId, 0));
        Iterator<?> iterator = rows.getRows(baseTable);
        while (iterator.hasNext()) {
            Long pkColumnValue = (Long) ((Row) iterator.next()).get(pkColumnName);
            if (OPERATION_DELETE.equals(operation)) {
                deleteFromIndexRecord(moduleId, pkColumnValue);
            } else {
                DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("PendingIndexRecords");
                row.set("MODULEID", moduleId);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", operation);
                row.set(HELPDESKID, helpdeskId);
                dObj.addRow(row);
                synchronized (this) {
                    DataAccessUtil.getInstance().add(dObj);
                }
                updateIndexRecords(moduleId, pkColumnValue, operation);
            }
        }
    }

    /**
     * To update the search index records
     *
     * @param moduleId
     * @param pkColumnValue
     * @param operation
     * @throws Exception
     */
    private void updateIndexRecords(Long moduleId, Long pkColumnValue, Long operation) throws Exception {
        // Any non-null operation replaces the key's pending code; a null operation leaves the map
        // unchanged.
        if (operation != null) {
            indexRecordDetails.put(moduleId+KEYSEPARATOR+pkColumnValue, operation);
        } else if (operation == OPERATION_DELETE) {
            indexRecordDetails.remove(moduleId+KEYSEPARATOR+pkColumnValue);
        }
    }

    /**
     *
     * @param pkColumnValueList
     */
    public void updateTagIndexRecords(ArrayList<Long> pkColumnValueList) {
        // Queues an UPDATE in the Request module for each given record with nothing pending,
        // recording the thread's help desk; already queued ids are left as they are, a failure on
        // one id is printed and skipped, and all new rows are stored with one add.
        try {
            Long moduleId = getSearchModuleID("Request");
            Long tempOperation = null;
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            for (Long pkColumnValue : pkColumnValueList) {
                try {
                    tempOperation = (Long) indexRecordDetails.get(moduleId+KEYSEPARATOR+pkColumnValue);
                    if (tempOperation == null) {
                        indexRecordDetails.put(moduleId+KEYSEPARATOR+pkColumnValue, OPERATION_UPDATE);
                        indexHelpdeskDetails.put(moduleId+KEYSEPARATOR+pkColumnValue, MDHThreadLocal.getHelpdesk());
                        Row prow = new Row("PendingIndexRecords");
                        prow.set("MODULEID", moduleId);
                        prow.set("PKCOLUMNVALUE", pkColumnValue);
                        prow.set("OPERATIONID", OPERATION_UPDATE);
                        dObj.addRow(prow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DataAccessUtil.getInstance().add(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @throws Exception
     */
    public Long getSearchModuleID(String moduleName) throws Exception {

        // Matches the name or the base table, both ignoring case, so "Solution" finds a module
        // named Solution or one built on the Solution table; the first matching row wins, and null
        // means no module matches.
        Long moduleId = null;
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        Criteria cri1 = new Criteria(Column.getColumn("SearchModule", "BASETABLE"), moduleName, 0, false);
        cri = cri.or(cri1);
        Row row = null;
        row = getSearchModules().getRow("SearchModule", cri);
        if (row != null) {
            moduleId = (Long) row.get("MODULEID");
        }

        return moduleId;
    }

    /** Whether the entity holds the options of additional fields: the option entity (udf_config's "option_entity") of a category (EntityCategory). */
    public boolean isOption(com.calvodex.sdpod.v3api.entity.Entity entity) throws Exception {
        // Reads every EntityCategory row on each call and compares the entity's name with that
        // category's option_entity setting; rows without INTERNAL_NAME are skipped.
        Iterator categories = DataAccessUtil.getInstance().get("EntityCategory", (Criteria) null).getRows("EntityCategory");
        while (categories.hasNext()) {
            Object category = ((Row) categories.next()).get("INTERNAL_NAME");
            if (category != null && entity.getName().equals(com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil.getConfig((String) category, "option_entity"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a search module ("SearchModule": [{name, basetable}]) with its tables ("IndexTable": [{name, alias,
     * parenttablealias}]) and the columns of each ("IndexColumn": [{tablename, columnname: "A,B,"}]); the columns'
     * display names, types and referred modules given beside them are kept nowhere.
     */
    public void createSearchModule(org.json.JSONObject data) throws Exception {
        // Only the first entry of the SearchModule array is used. MODULEID is read from moduleRow
        // only after DataAccess.add has stored it, and the tables are then added under that id.
        org.json.JSONObject module = data.getJSONArray("SearchModule").getJSONObject(0);
        DataObject dataObject = new com.adventnet.persistence.WritableDataObject();
        Row moduleRow = new Row("SearchModule");
        moduleRow.set("NAME", module.getString("name"));
        moduleRow.set("BASETABLE", module.getString("basetable"));
        dataObject.addRow(moduleRow);
        com.adventnet.persistence.DataAccess.add(dataObject);
        addIndexTables((Long) moduleRow.get("MODULEID"), data);
    }

    /** Writes the tables and columns of the module of that name again from the data (as createSearchModule). */
    public void updateSearchModule(org.json.JSONObject data, String moduleName) throws Exception {
        // Removes the module's IndexTable rows by MODULEID and writes them again from the data; an
        // unknown name gives a null module id.
        Long moduleId = getSearchModuleID(moduleName);
        com.adventnet.persistence.DataAccess.delete(new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0));
        addIndexTables(moduleId, data);
    }

    private void addIndexTables(Long moduleId, org.json.JSONObject data) throws Exception {
        // Alias to the stored IndexTable row, so later tables and the column entries can find the
        // id of an earlier table.
        java.util.Map<String, Row> tables = new java.util.LinkedHashMap<>();
        org.json.JSONArray indexTables = data.getJSONArray("IndexTable");
        // Each table is stored on its own before the next is read, so its INDEXTABLEID exists when
        // a later child points to it; a parent must therefore come before its children. Example:
        // [{alias:"wo"}, {alias:"st", parenttablealias:"wo"}] gives "st" the id of "wo", while a
        // missing or unknown parent alias leaves PARENTTABLEID null.
        for (int i = 0; i < indexTables.length(); i++) {
            org.json.JSONObject table = indexTables.getJSONObject(i);
            DataObject dataObject = new com.adventnet.persistence.WritableDataObject();
            Row row = new Row("IndexTable");
            row.set("MODULEID", moduleId);
            row.set("NAME", table.getString("name"));
            row.set("ALIAS", table.getString("alias"));
            Row parent = tables.get(table.optString("parenttablealias"));
            row.set("PARENTTABLEID", parent == null ? null : parent.get("INDEXTABLEID"));
            dataObject.addRow(row);
            com.adventnet.persistence.DataAccess.add(dataObject);
            tables.put(table.getString("alias"), row);
        }
        org.json.JSONArray indexColumns = data.getJSONArray("IndexColumn");
        DataObject columns = new com.adventnet.persistence.WritableDataObject();
        for (int i = 0; i < indexColumns.length(); i++) {
            org.json.JSONObject table = indexColumns.getJSONObject(i);
            // tablename is matched against table aliases; "A,B," splits into A and B, empty names
            // are skipped, and entries naming an unknown alias add nothing. All column rows are
            // stored with one add at the end.
            for (String name : table.getString("columnname").split(",")) {
                if (!name.isEmpty() && tables.containsKey(table.getString("tablename"))) {
                    Row column = new Row("IndexColumn");
                    column.set("INDEXTABLEID", tables.get(table.getString("tablename")).get("INDEXTABLEID"));
                    column.set("NAME", name);
                    columns.addRow(column);
                }
            }
        }
        com.adventnet.persistence.DataAccess.add(columns);
    }

    /**
     * Returns base table name for the specified module name
     *
     * @param moduleName
     * @return String baseTableName
     * @throws Exception
     */
    public String getBaseTableName(String moduleName) throws Exception {
        // Matches the module name only, ignoring case, and returns null when no module has that
        // name.
        String baseTableName = null;
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        Row row = null;
        row = getSearchModules().getRow("SearchModule", criteria);
        if (row != null) {
            baseTableName = (String) row.get("BASETABLE");
        }
        logger.log(Level.INFO, "baseTableName is {0}", baseTableName);
        return baseTableName;
    }

    /**
     * To search the given data in desired
     *
     * @param moduleId
     * @param searchData
     * @return ArrayList
     * @throws Exception
     */
    public ArrayList<Long> search(Long moduleId, String searchData) throws Exception {
        // Search without excluding any solution ids.
        ArrayList result = search(moduleId, searchData, null);
        return result;
    }
    /**
     * Builds one boolean query: the parsed user text as a required clause, a portalId restriction,
     * and optional exclusions of solution ids; returns the stored ids of the top hits. Null search
     * data returns null, and so does a parse error (logged at INFO) or any other failure, because
     * result is only set after the search ran.
     */
    public ArrayList<Long> search(Long moduleId, String searchData, ArrayList<String> assoc_solutionIDs) throws Exception {
       
        IndexSearcher is = null;
        FSDirectory fsd = null;
        ArrayList result = null;
        try {
            if (searchData != null) {
                Row searchModuleObj = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0));
                // Same folder path as createLuceneFile and indexDocuments build for the module's
                // name.
                File indexDirectory = new File(SDDataManager.getInstance().getRootDir(), "LuceneIndex"+File.separator+searchModuleObj.get("NAME") + KEYSEPARATOR + "index");
                fsd = FSDirectory.open(indexDirectory);

                is = new IndexSearcher(fsd);
                QueryParser parser = new QueryParser(Version.LUCENE_CURRENT, DATAFIELD,analyzer);
                parser.setAllowLeadingWildcard(true);
                int idflag=0;
                // Solution documents keep each column in its own field, so the fields are chosen
                // from "field:" prefixes in the text and only the text after the last colon is
                // searched. Example: "title: printer" searches TITLE for " printer"; a colon at
                // position 0 leaves the text unchanged.
                if (moduleId.equals(getSearchModuleID("Solution"))) {
                    ArrayList searchIn = findFieldsForSolutionSearch(searchData);
                    if(searchIn.contains("SOLUTIONID") && searchIn.size() ==1)
                    {
                        idflag=1;
                    }
                    String[] searchFields = new String[searchIn.size()];
                    searchFields = (String[]) (String[]) searchIn.toArray(searchFields);
                    parser = new MultiFieldQueryParser(Version.LUCENE_CURRENT, searchFields, analyzer);
                    parser.setAllowLeadingWildcard(true);
                    if(searchData.indexOf(':') !=-1 && searchData.indexOf(':')!=0)
                     searchData=searchData.substring(searchData.lastIndexOf(':')+1, searchData.length());
                }
                boolean isExactSearch = Boolean.parseBoolean(getLuceneSettingValue("IsExactSearch"));
                // Unquoted text is escaped and wrapped in wildcards, and its terms are ORed:
                // "printer jam" becomes the clauses *printer and jam*. Quoted text, an id-only
                // Solution search, or IsExactSearch set to true instead drop the quotes, escape
                // the rest and join the terms with AND, so every word must match.
                if ((!(searchData.startsWith("\"")) && !(searchData.endsWith("\"")) && idflag != 1) && !isExactSearch) {
                    searchData = QueryParser.escape(searchData);
                    searchData = "*" + searchData + "*";
                } else {
                    parser.setDefaultOperator(QueryParser.Operator.AND);
                    searchData = searchData.replaceAll("\"", "");
                    searchData = QueryParser.escape(searchData);
                }
                logger.log(Level.INFO, "Search data is calling {0}", searchData);
                // Resultrowsize caps the hits; a non-admin with the value 500 gets 2500 instead,
                // for example, while any other value stays as set.
                int resultRowSize = Integer.parseInt(getLuceneSettingValue("Resultrowsize"));
                Boolean isAdminRole = Boolean.FALSE;
                if (ServiceDeskUtil.getInstance().getLoggedInUserCredentials() != null) {
                    isAdminRole = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                }
                if (!isAdminRole && resultRowSize == 500) {
                    resultRowSize = resultRowSize * 5;
                }
                Query query = parser.parse(searchData);
                
                    BooleanQuery booleanQuery = new BooleanQuery();
                    booleanQuery.add(query, BooleanClause.Occur.MUST);
                    String acrossPortalSearchEnabled = (String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal");
                    // Across-portal search applies only when the thread holds
                    // luceneSearchInAllPortal and the module is neither Request nor Solution;
                    // otherwise the query keeps to the current help desk.
                    if(acrossPortalSearchEnabled != null && !moduleId.equals(getSearchModuleID("Request")) && !moduleId.equals(getSearchModuleID("Solution")))
                    {
                        ArrayList<Long> portalIds = this.getPortalIdsForLuceneSearch(moduleId);
                        // With one allowed portal the query requires that portalId; with several
                        // it instead excludes every help desk not allowed. Example: help desks 1,
                        // 2 and 3 with 1 and 3 allowed adds a MUST_NOT clause on portalId 2.
                        if(portalIds.size()==1)
                        {
                            booleanQuery.add(parser.parse(PORTALIDFIELD + COLON + portalIds.get(0)),BooleanClause.Occur.MUST);
                        }
                        else
                        {
                            Map<Long, String> helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();

                            for(Object portalId : helpdesks.keySet())
                            {
                                if(!portalIds.contains((Long)portalId))
                                {
                                    booleanQuery.add(new TermQuery(new Term(PORTALIDFIELD,String.valueOf(portalId))), BooleanClause.Occur.MUST_NOT);
                                }
                            }
                        }
                    }
                    else
                    {
                        booleanQuery.add(parser.parse(PORTALIDFIELD + COLON + MDHThreadLocal.getHelpdesk()),BooleanClause.Occur.MUST);
                    }                
                
                
               //Exclude the solutions that are already associated
                if (assoc_solutionIDs != null && !assoc_solutionIDs.isEmpty()) {
                    for (String solutionID : assoc_solutionIDs) {
                        booleanQuery.add(new TermQuery(new Term("SOLUTIONID", solutionID)), BooleanClause.Occur.MUST_NOT);
                    }
                }
                // The first search ranks by score; when IsDescendingOrder is true the search runs
                // again sorted by the id field as a long, highest first, and replaces the first
                // result.
                TopDocs o = is.search(booleanQuery, resultRowSize);
                String isDescendingOrder = getLuceneSettingValue("IsDescendingOrder");
                if ("true".equalsIgnoreCase(isDescendingOrder)) {
                    Sort sort = new Sort(new SortField(IDFIELD, SortField.LONG, true));
                    o = is.search(booleanQuery, resultRowSize, sort);
                }
                // noOfRows only sizes the list: the smaller of the cap and the total hits.
                int noOfRows = resultRowSize;
                if ((o).totalHits < resultRowSize) {
                    noOfRows = (o).totalHits;
                }
                result = new ArrayList(noOfRows);
                for (ScoreDoc scoreDoc : (o).scoreDocs) {
                    // Hits without a stored id, such as the placeholder document of a seeded
                    // index, are skipped.
                    if (is.doc(scoreDoc.doc).get(IDFIELD) != null) {
                        result.add(Long.valueOf(is.doc(scoreDoc.doc).get(IDFIELD)));
                    }
                }
            }
        } catch (ParseException exp) {
            logger.log(Level.INFO, "ParseException occured for string: " + searchData + " - ParseException message: " + exp.getMessage());
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            // The searcher and the directory are closed in separate try blocks so a failure
            // closing one still lets the other close.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (fsd != null) {
                    fsd.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logger.log(Level.INFO, "search resultset is {0}", result);
        return result;
    }

    /**
     * Reads each text before a colon, counted from the previous colon, as a field name:
     * "keyword:vpn" gives KEYWORD, and "id:42" gives SOLUTIONID alone. Any name that is not
     * recognised, or no colon, or a colon at position 0, selects all six fields; "keyword:vpn
     * topic:network" falls back to all fields because its second name reads "VPN TOPIC".
     */
    private ArrayList findFieldsForSolutionSearch(String searchData) throws Exception {
        try {
            ArrayList<String> searchIn = new ArrayList<String>();
            ArrayList<String> allFields = new ArrayList<String>();
            allFields.add("SOLUTIONID");
            allFields.add("TOPICNAME");
            allFields.add("TITLE");
            allFields.add("DESCRIPTION");
            allFields.add("KEYWORD");
            allFields.add("STATUSNAME");
            if (searchData.indexOf(':') != -1 && searchData.indexOf(':') != 0) {
                int endIndex, fromIndex;
                endIndex = 0;
                fromIndex = 0;
                for (endIndex = searchData.indexOf(':'); endIndex != -1; endIndex = searchData.indexOf(':', fromIndex)) {
                    String fieldname = (searchData.substring(fromIndex, endIndex)).trim().toUpperCase();
                    if (fieldname.startsWith("KEYWORD")) {
                        searchIn.add("KEYWORD");
                    } else if (fieldname.startsWith("TOPIC")) {
                        searchIn.add("TOPICNAME");
                    } else if (fieldname.startsWith("STATUS")) {
                        searchIn.add("STATUSNAME");
                    } else if (fieldname.equals("SUBJECT") || fieldname.equals("TITLE")) {
                        searchIn.add("TITLE");
                    } else if (fieldname.equals("DESCRIPTION")) {
                        searchIn.add("DESCRIPTION");
                    } else if (fieldname.equals("ID") || fieldname.equals("SOLUTIONID")) {
                        searchIn.add("SOLUTIONID");
                    } else {
                        searchIn = new ArrayList(allFields);
                        break;
                    }
                    fromIndex = endIndex + 1;
                }
            } else {
                searchIn = new ArrayList(allFields);
            }
            logger.log(Level.FINE, "Parsing : {0}", searchIn);
            return searchIn;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while finding the search fields for solutions : {0}", e);
            throw e;
        }
    }

    /**
     *
     * @param moduleId
     * @param baseTable
     * @throws Exception
     */
    public void indexDocuments(Long moduleId, String baseTable) throws Exception {
        // Regular run, so the migration flag may be set when nothing is left to add.
        indexDocuments(moduleId, baseTable, false);
    }

    /**
     *
     * @param moduleId
     * @param baseTable
     * @param reIndex
     * @throws Exception
     */
    public void indexDocuments(Long moduleId, String baseTable, boolean reIndex) throws Exception {
        // Drains this module's pending work in two writer sessions: first deletes the documents of
        // deleted and updated ids, then reads added and updated rows in batches and writes new
        // documents. Each phase removes the pending rows it finished from PendingIndexRecords;
        // exceptions inside a phase are printed and the writer and directory are still closed.
        String idValue = null;
        String dataValue = null;
        String portalIdValue = null;
        Field idField = null;
        Field dataField = null;
        Field newField = null;
        Field portalIdField = null;

        ArrayList pkValuesForAdd = null;
        ArrayList pkValuesAddSubList = null;
        ArrayList<String> pkValuesForUpdate = null;
        ArrayList<String> pkValuesForDelete = null;

        Date date = new Date();
        logger.log(Level.FINE, "START time is :::::::::{0}", date.toString());

        // Returns before reading the maps while a queuing method is in progress; the work stays
        // queued for the next run.
        if (isAddingRecords) {
            logger.log(Level.INFO, "INDEXING DOCUMENTS IS DELAYED.");
            return;
        }

        // Get the pending pk values for each operation
        pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD);
        pkValuesForUpdate = getAllPKColumnValues(moduleId, OPERATION_UPDATE);
        pkValuesForDelete = getAllPKColumnValues(moduleId, OPERATION_DELETE);

        logger.log(Level.FINE, "pkValuesForAdd is calling ::::::::::" + pkValuesForAdd.size());
        logger.log(Level.FINE, "pkValuesForUpdate is calling ::::::::::" + pkValuesForUpdate.size());
        logger.log(Level.FINE, "pkValuesForDelete is calling ::::::::::" + pkValuesForDelete.size());

        //Logic for the update migration info
        if (pkValuesForAdd.size() == 0 && !isLuceneSearchEnabled() && !reIndex) {
            logger.log(Level.INFO, "updateMigrationCompletedInfo is calling ::::::::::");
            updateMigrationCompletedInfo("true");
        }
        if (pkValuesForAdd.size() == 0 && pkValuesForUpdate.size() == 0 && pkValuesForDelete.size() == 0) {
            logger.log(Level.INFO, "No Data Available");
            return;
        }
        // An update is a delete of the old document followed by an add of a new one, so id "1001"
        // queued as UPDATE ends up in both lists.
        if (pkValuesForUpdate.size() > 0) {
            for (String id : pkValuesForUpdate) {
                pkValuesForDelete.add(id);
                pkValuesForAdd.add(id);
            }
        }

        FSDirectory fsd = null;
        IndexWriter writer = null;
        Row searchModuleObj = null;
        File indexDirectory = null;
        searchModuleObj = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0));
        // The index lies where createLuceneFile seeds it, under the root folder, for reindexing and
        // regular runs alike.
        indexDirectory = new File(SDDataManager.getInstance().getRootDir(), "LuceneIndex"+File.separator + searchModuleObj.get("NAME") + KEYSEPARATOR + "index");
            // Delete the all pk values of updated, deleted records from index lucene file.
            if (pkValuesForDelete.size() > 0) {
                try {
                    fsd = FSDirectory.open(indexDirectory);
                    writer = new IndexWriter(fsd, analyzer, false, IndexWriter.MaxFieldLength.LIMITED);
                    writer.setRAMBufferSizeMB(32);
                    // Static setting: every writer opened after this waits up to 240000
                    // milliseconds for the index write lock.
                    IndexWriter.setDefaultWriteLockTimeout(240000L);
                    writer.setMaxFieldLength(IndexWriter.DEFAULT_MAX_FIELD_LENGTH);
                    writer.setMergeFactor(1000);
                    writer.setUseCompoundFile(false);
                    LogDocMergePolicy policy = new LogDocMergePolicy();
                    policy.setMinMergeDocs(100);
                    writer.setMergePolicy(policy);
                    // Documents are deleted by exact terms on the id field, holding the primary
                    // key as text.
                    Term[] terms = new Term[pkValuesForDelete.size()];
                    int i = 0;
                    for (String id : pkValuesForDelete) {
                        terms[i++] = new Term(IDFIELD, id);
                        logger.log(Level.FINE, "Deleted pkValuesForDelete {0}", id);
                        indexRecordDetails.remove(moduleId+KEYSEPARATOR+id);
                        // Help desk entries of updated ids are kept, because the add phase still
                        // needs them for the portalId field.
                        if(!pkValuesForAdd.contains(id)){
                        indexHelpdeskDetails.remove(moduleId+KEYSEPARATOR+id);
                        }
                    }
                    writer.deleteDocuments(terms);
                    if (writer != null) {
                        writer.optimize();
                        writer.commit();
                        logger.log(Level.INFO, "Delete records  is commited");
                    }
                    // Pending rows of all deleted and updated ids are removed only after the
                    // commit; an exception before this line leaves them in the table.
                    Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
                    cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesForDelete.toArray(), 8);
                    SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                } catch (Exception exp) {
                    exp.printStackTrace();
                } finally {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (fsd != null) {
                            fsd.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Write the all pk values of added, updated records from pending index table to lucene index file
            Connection con = null;
            DataSet ds = null;
            if (pkValuesForAdd.size() > 0) {
                try {
                    pkValuesAddSubList = new ArrayList();
                    fsd = FSDirectory.open(indexDirectory);
                    SelectQuery sql = null;
                    // RambufferSize is parsed as a double and sets the writer's memory buffer in
                    // megabytes.
                    double ramSize = new Double(getLuceneSettingValue("RambufferSize")).doubleValue();
                    writer = new IndexWriter(fsd, analyzer, false, IndexWriter.MaxFieldLength.LIMITED);
                    writer.setRAMBufferSizeMB(ramSize);
                    IndexWriter.setDefaultWriteLockTimeout(240000L);
                    writer.setMaxFieldLength(IndexWriter.DEFAULT_MAX_FIELD_LENGTH);
                    writer.setMergeFactor(1000);
                    writer.setUseCompoundFile(false);
                    LogByteSizeMergePolicy logByteSizeMergePolicy = new LogByteSizeMergePolicy();
                    logByteSizeMergePolicy.setMaxMergeMB(10);
                    logByteSizeMergePolicy.setMaxMergeMBForForcedMerge(4.0);
                    logByteSizeMergePolicy.setUseCompoundFile(false);
                    writer.setMergePolicy(logByteSizeMergePolicy);
                    LogDocMergePolicy policy = new LogDocMergePolicy();
                    policy.setMinMergeDocs(100);
                    writer.setMergePolicy(policy);
                    // IndexquerySize sets how many primary keys go into one select; the Projects
                    // module uses one record per query and no row range.
                    int indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));
                    Long projectId = getSearchModuleID("Projects");
                    if (moduleId.equals(projectId)) {
                        indexQuerySize = 1;
                    }
                    for (int i = 0; i < pkValuesForAdd.size(); i++) {
                        pkValuesAddSubList.add(pkValuesForAdd.get(i));
                        // A batch is flushed when it is full or at the last pk. Example: five pks
                        // with a size of 2 give the batches [a,b], [c,d] and [e].
                        if (pkValuesAddSubList.size() == indexQuerySize || i == pkValuesForAdd.size() - 1) {
                            sql = getSelectQuery(moduleId, baseTable, pkValuesAddSubList);
                            if (!moduleId.equals(projectId)) {
                                sql.setRange(new Range(1, indexQuerySize));
                            }
                            try {
                                con = RelationalAPI.getInstance().getConnection();
                                ds = RelationalAPI.getInstance().executeQuery(sql, con);
                                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                                while (ds.next()) {
                                    Document document = new Document();

                                    // The primary key's text is both the id field and the key into
                                    // indexHelpdeskDetails for the portalId value.
                                    Object obj = ds.getValue(pkColumnName);
                                    idValue = obj.toString();

                                    // getData lowercases the columns and replaces query syntax
                                    // characters, then markup is stripped; an empty result becomes
                                    // the placeholder word emptystring.
                                    dataValue = getData(ds);
                                    dataValue = getHTMLStrippedValue(dataValue);
                                    portalIdValue = indexHelpdeskDetails.get(moduleId + KEYSEPARATOR + idValue).toString();
                                    if (moduleId.equals(getSearchModuleID("Solution"))) {
                                        indexDocumentsForSolutions(idField, idValue, newField, ds, document,portalIdField,portalIdValue);
                                    } else {
                                        // The three Field objects are made for the first row and
                                        // only given new values afterwards; each document is added
                                        // to the writer before the next row changes those values.
                                        if (idField != null) {
                                            idField.setValue(idValue);
                                            dataField.setValue(dataValue);
                                            portalIdField.setValue(portalIdValue);
                                        } else {
                                             idField = new Field(IDFIELD, idValue, Field.Store.YES, Field.Index.ANALYZED);
                                             dataField = new Field(DATAFIELD, dataValue, Field.Store.NO, Field.Index.ANALYZED); 
                                             portalIdField = new Field(PORTALIDFIELD,portalIdValue,Field.Store.NO,Field.Index.ANALYZED);
                                        }
                                        idField.setOmitTermFreqAndPositions(true);
                                        dataField.setOmitTermFreqAndPositions(true);
                                        document.add(idField);
                                        document.add(portalIdField);
                                        document.add(dataField);
                                    }                                  
                                    logger.log(Level.FINE, "idField is {0}", idValue);
                                    writer.addDocument(document);
                                    // Removing the key marks this record as written in memory.
                                    indexRecordDetails.remove(moduleId + KEYSEPARATOR + idValue);
                                }
                            } finally {
                                DBUtilities.closeQuietly(ds);
                                DBUtilities.closeQuietly(con);
                            }
                            // Help desk entries of the whole batch are dropped once its rows are
                            // written.
                            for (Object primaryKey : pkValuesAddSubList) {
                                indexHelpdeskDetails.remove(moduleId + KEYSEPARATOR + primaryKey);
                            }
                            //Delete the indexed batch from the pending index records
                            Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
                            cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesAddSubList.toArray(), 8);
                            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                            pkValuesAddSubList.clear();
                        } //End of indexQuerySize
                    }
                    // One optimize and commit after all batches makes the new documents visible to
                    // searchers.
                    if (writer != null) {
                        writer.optimize();
                        writer.commit();
                        logger.log(Level.INFO, "data is commited in lucene folder");
                    }

                } catch (Exception exp) {
                    exp.printStackTrace();
                } finally {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (fsd != null) {
                            fsd.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        logger.log(Level.INFO, "END time is :::::::::{0}", new Date().toString());
    }

    /**
     * Builds a Solution document with the id and portalId fields and then one field per result
     * column, named after the column, so the multi-field parser in search can target single
     * columns; each value passes through getHTMLStrippedValue, so a null column is indexed as
     * emptystring. Any failure is logged and rethrown to the indexing batch.
     */
    private void indexDocumentsForSolutions(Field idField, String idValue, Field newField, DataSet ds, Document document, Field portalIdField, String portalIdValue) throws Exception {
        logger.log(Level.FINE, "Indexing solutions...");      
        try {
            if (idField != null) {
                idField.setValue(idValue);
                portalIdField.setValue(portalIdValue);
            } else {
            idField = new Field(IDFIELD, idValue, Field.Store.YES, Field.Index.ANALYZED);
            portalIdField = new Field(PORTALIDFIELD,portalIdValue,Field.Store.NO,Field.Index.ANALYZED);
            }
            int colCnt = ds.getColumnCount();
            int j = 1;
            document.add(idField);
            document.add(portalIdField);
            idField.setOmitTermFreqAndPositions(true);
            while (j <= colCnt) {
                String colName = ds.getColumnName(j);
                String colVal = ds.getString(j++);
                colVal = getHTMLStrippedValue(colVal);
                newField = new Field(colName, colVal, Field.Store.NO, Field.Index.ANALYZED);
                document.add(newField);
                newField.setOmitTermFreqAndPositions(true);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while indexing Solutions..{0}",e);
            throw e;
        }
    }

    /**
     *
     * @param ds
     * @throws Exception
     */
    private String getData(DataSet ds) throws Exception {
        // Joins the non-null columns of the current row, each lowercased, trimmed and followed by
        // a space, then replaces query syntax characters with "-". Example: "Printer" and "Jam
        // (Urgent)" give "printer jam -urgent- ".
        StringBuffer buffer = new StringBuffer();
        String dataValue = null;
        int columnCount = ds.getColumnCount();
        if (columnCount > 0) {
            for (int i = 1; i <= columnCount; i++) {
                dataValue = ds.getString(i);
                if (dataValue != null) {
                    buffer.append(dataValue.toLowerCase().trim() + EMPTYSPACE);
                }
            }
        }
        String textValue = getHTMLStrippedValue(buffer.toString());
        textValue = getSpcialCharactersValue(buffer.toString());
        return textValue;
    }

    /**
     *
     * @param moduleId
     * @param baseTable
     * @return
     */
    private SelectQuery getSelectQuery(Long moduleId, String baseTable, ArrayList pkColumnValues) throws Exception {
        // Selects the base table's index columns, except "*", sorted by primary key ascending,
        // adds the joined child tables through addJoins and, when pks are given, limits the rows
        // to those keys; getModuleData builds the same query, so both read the same text.
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        basetTableObj.getColumnList();
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        Column col = Column.getColumn(baseTable, pkColumnName);
        SortColumn sc = new SortColumn(col, true);
        sql.addSortColumn(sc);
        DataObject dObj = getAllTables(moduleId);
        ArrayList selectColumnList = null;
        // The two-argument getIndexTableID takes the first IndexTable row named after the base
        // table.
        selectColumnList = getIndexColumnName(getIndexTableID(dObj, baseTable));
        String selectColumn = null;
        for (int i = 0; i < selectColumnList.size(); i++) {
            selectColumn = (String) selectColumnList.get(i);
            if (selectColumn != null && !selectColumn.equalsIgnoreCase("*")) {
                sql.addSelectColumn(Column.getColumn(baseTable, selectColumn));
            }
        }
        addJoins(sql, baseTable, moduleId);
        if (pkColumnValues != null) {
            Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValues.toArray(), 8);
            sql.setCriteria(cri);
        }
        return sql;
    }

    /**
     *
     * @param sql
     * @param baseTable
     * @param moduleId
     * @throws Exception
     */
    private void addJoins(SelectQuery sql, String baseTable, Long moduleId) throws Exception {
        // Joins each IndexTable row that has a parent to that parent, using the foreign keys
        // between the two tables, and adds the child's index columns to the select. Rows without
        // JOINWITH join through every foreign key found; rows with JOINWITH join only through the
        // key containing that column, using table aliases. A join that throws is logged at FINE
        // and skipped.
        DataObject dObj = null;
        dObj = getAllTables(moduleId);
        Row row = null;
        Join join = null;
        String childTable = null;
        String parentTable = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        Long parentTableId = null;
        Iterator it = dObj.getRows("IndexTable");
        while (it.hasNext()) {
            row = (Row) it.next();
            parentTableId = (Long) row.get("PARENTTABLEID");
            if (parentTableId == null) {
                continue;
            }
            childTable = (String) row.get("NAME");
            parentTable = getParentTable(dObj, parentTableId);
            String joinWith = (String) row.get("JOINWITH");
            String childTableAlias = (String) row.get("ALIAS");
            Long indexTableID = (Long) row.get("INDEXTABLEID");
            String parentTableAlias = getParentTableAlias(dObj, (Long) row.get("PARENTTABLEID"));

            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
            List<ColumnDefinition> columnList = null;
            String masterTableName = null;

            if (fkdList != null) {
                for (ForeignKeyDefinition fkd : fkdList) {
                    String definedColumn = null;
                    try {
                        // If the first foreign key column is not defined on the parent table, the
                        // call may throw; the error is ignored and the columns are read as held by
                        // the child instead.
                        definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                    } catch (Exception e) {
                    }
                    if (definedColumn != null) {
                        parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                        childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    } else {
                        childColumnId = getStringArray(fkd.getFkColumns().toArray());
                        parentColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    }

                    try {
                        ArrayList selectColumn = null;
                        selectColumn = getIndexColumnName(indexTableID);
                        if (joinWith == null) {
                            join = new Join(parentTable, childTable, parentColumnId, childColumnId, 1);
                            sql.addJoin(join);
                            String column = null;
                            if (!selectColumn.isEmpty()) {
                                int size = selectColumn.size();
                                for (int i = 0; i < size; i++) {
                                    column = (String) selectColumn.get(i);
                                    // The literal column name "null" is skipped as well as "*",
                                    // which stands for every CHAR or SCHAR column of the child
                                    // table.
                                    if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                        sql.addSelectColumn(Column.getColumn(childTable, column));
                                    }
                                    else if (column.equalsIgnoreCase("*")) {
                                        columnList = MetaDataUtil.getTableDefinitionByName(childTable).getColumnList();
                                        if (columnList != null) {
                                            for (ColumnDefinition cd : columnList) {
                                                if (cd.getDataType().equals(textDataType) || cd.getDataType().equals("SCHAR")) {
                                                    sql.addSelectColumn(Column.getColumn(childTable, cd.getColumnName()));
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        } else {
                            if (joinWith != null) {
                                if (fkd.getFkColumns().contains(joinWith)) {
                                    if (parentTableAlias == null) {
                                        // Without its own alias the parent is referred to by its
                                        // table name.
                                        parentTableAlias = parentTable;
                                    }
                                    // An aliased join needs the child's alias, so a JOINWITH row
                                    // without ALIAS adds no join.
                                    if (childTableAlias != null) {
                                        String column = null;
                                        join = new Join(parentTable, childTable, parentColumnId, childColumnId, parentTableAlias, childTableAlias, 1);
                                        sql.addJoin(join);
                                        int size = selectColumn.size();
                                        for (int i = 0; i < size; i++) {
                                            column = (String) selectColumn.get(i);
                                            if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                                sql.addSelectColumn(Column.getColumn(childTableAlias, column));
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.FINE, "Exception is getting while trying to join " + ex);
                    }
                }
            }
        }
    }

    /**
     * Name of the IndexTable row with that id; an id with no row makes get throw a
     * NullPointerException.
     */
    private String getParentTable(DataObject dObj, Long parentTableId) throws Exception {
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("NAME");
    }

    private String getParentTableAlias(DataObject dObj, Long parentTableId) throws Exception {
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("ALIAS");
    }

    /**
     * With a parent the criteria reads (NAME = table and PARENTTABLEID = parent) or INDEXTABLEID =
     * parent, and the first matching row's id is returned, which may be the parent's own row.
     */
    private Long getIndexTableID(DataObject dObj, String tableName, Long parentTableID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, 0);
        if (parentTableID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("IndexTable", "PARENTTABLEID"), parentTableID, 0));
            criteria = criteria.or(new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableID, 0));
        }
        logger.log(Level.FINE, "criteria is calling {0}", criteria);
        return (Long) dObj.getRow("IndexTable", criteria).get("INDEXTABLEID");
    }

    private Long getIndexTableID(DataObject dObj, String tableName) throws Exception {
        return getIndexTableID(dObj, tableName, null);
    }

    /**
     *
     * @param moduleId
     * @return
     * @throws Exception
     */
    private DataObject getAllTables(Long moduleId) throws Exception {
        // Cached per module under "SEARCH_INDEX" plus the id, for example SEARCH_INDEX4; when the
        // cache throws, the rows are read directly.
        List tableName = new ArrayList(1);
        tableName.add("IndexTable");
        DataObject searchIndexTables = null;

        try {
            searchIndexTables = (DataObject) CacheUtil.getFromCache("SEARCH_INDEX" + moduleId);
            if (searchIndexTables == null) {
                searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0));
                CacheUtil.addToCache("SEARCH_INDEX" + moduleId, searchIndexTables, tableName);
            }
        } catch (Exception ex) {
            searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0));
        }
        return searchIndexTables;
    }

    /**
     * To get the Array object
     *
     * @param Object[] columnNames
     * @return String[] tmp
     */
    private String[] getStringArray(Object[] columnNames) {
        // Converts each element with toString; a null element throws.
        String tmp[] = new String[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = tmpColumnName.toString();
        }
        return tmp;
    }

    /**
     * To get the Array object
     *
     * @param Object[] columnNames
     * @return Long[] tmp
     */
    private Long[] getLongArray(Object[] columnNames) {
        // Parses each element's text as a Long; text that is not a number throws.
        Long tmp[] = new Long[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = new Long(tmpColumnName.toString());
        }
        return tmp;
    }

    /**
     * Get the list of specified operation(1-Adds,2-Updates,3-Deletes) pk column
     * value from the table.
     *
     * @param moduleId
     * @param operation
     * @return
     * @throws Exception
     */
    private ArrayList getAllPKColumnValues(Long moduleId, Long operation) throws Exception {
        // Scans every key; the prefix includes the separator so module 1 does not pick up
        // "12_500". The pks come back as strings, in the map's insertion order.
        String keyValue = null;
        Long tmpOperation = null;
        ArrayList list = new ArrayList();
        Iterator it = indexRecordDetails.keySet().iterator();
        while (it.hasNext()) {
            keyValue = (String) it.next();
            tmpOperation = (Long) indexRecordDetails.get(keyValue);
            if (tmpOperation.longValue() == operation.longValue() && keyValue.startsWith(moduleId + KEYSEPARATOR)) {
                list.add(keyValue.split(KEYSEPARATOR)[1]);
            }
        }
        return list;
    }

    /**
     * To re index the lucene file for the specified module
     *
     * @param moduleName
     * @return "success" once the module is reindexed; null for a module that no search module names, or a failure
     * @throws Exception
     */
    public String reIndexData(String moduleName) throws Exception {
        // Rebuilds a module's index: deletes its pending rows, queues every base record as an ADD
        // with its own HELPDESKID, empties the folder, seeds it again and indexes.
        // createLuceneFile reloads PendingIndexRecords into the maps, which is how the inserted
        // rows reach indexDocuments. Returns "success" when no exception escaped, and null for an
        // unknown module or a failure.
        try {
            String baseTable = getBaseTableName(moduleName);
            Long moduleID = getSearchModuleID(moduleName);
            if (baseTable != null && moduleID != null) {
                String filePath = SDDataManager.getInstance().getRootDir();

                File indexDirectory = new File(filePath + File.separator + "LuceneIndex" + File.separator + moduleName + KEYSEPARATOR + "index");
                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleID, 0);
                SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                Connection con = null;
                Statement stmt = null;
                try {
                    con = RelationalAPI.getInstance().getConnection();
                    stmt = con.createStatement();
                    // The primary key serves as both RECORDID and PKCOLUMNVALUE and the operation
                    // is ADD, so the base table must have a HELPDESKID column. Example: module 4
                    // over WorkOrder selects WORKORDERID,4,WORKORDERID,1,HELPDESKID FROM
                    // WorkOrder.
                    String query = "insert into PENDINGINDEXRECORDS(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID,HELPDESKID) SELECT " + pkColumnName + "," +moduleID+ "," + pkColumnName + ",1,HELPDESKID FROM " + baseTable;
                    logger.log(Level.INFO, "insert query = " + query);
                    stmt.executeUpdate(query);
                } finally {
                    DBUtilities.closeQuietly(stmt);
                    DBUtilities.closeQuietly(con);
                }

                // Both branches seed and index; only an existing folder is emptied first.
                if (indexDirectory.exists()) {
                    deleteDir(indexDirectory);
                    indexDirectory.delete();
                    createLuceneFile();
                    indexDocuments(moduleID, baseTable, true);
                } else {
                    createLuceneFile();
                    indexDocuments(moduleID, baseTable, true);
                }
                return "success";
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reindexing the data {0}", ex);
        }
        return null;
    }

    /**
     *
     * @param pkColumnValue
     */
    public void deleteIndexRow(Long[] pkColumnValue, String tableName, String columnName) throws Exception {
        // Finds the module by tableName as name or base table and queues a DELETE for every id,
        // with no check on pending work, setting each key to DELETE in the map; nothing is queued
        // when no module matches, and any error is logged.
        try {
            Row indexRow = null;
            Long moduleID = getSearchModuleID(tableName);
            DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
            Criteria criteria = null;
            criteria = new Criteria(Column.getColumn(tableName, columnName), pkColumnValue, 8);
            if (moduleID != null && criteria != null) {
                for (int i = 0; i < pkColumnValue.length; i++) {
                    Long woID = pkColumnValue[i];

                    indexRow = new Row("PendingIndexRecords");
                    indexRow.set("MODULEID", moduleID);
                    indexRow.set("PKCOLUMNVALUE", woID);
                    indexRow.set("OPERATIONID", OPERATION_DELETE);
                    deleteIndexDO.addRow(indexRow);
                    indexRecordDetails.put(moduleID+KEYSEPARATOR+woID, OPERATION_DELETE);
                }
                DataAccessUtil.getInstance().add(deleteIndexDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add delete operation id {0}", ex);
        }
    }

    private void deleteDir(File file) throws Exception {
        // Deletes the files directly inside the folder; listFiles returns null when the path is
        // not a directory.
        File[] files = file.listFiles();
        for (int i = 0; i <
                files.length; i++) {
            files[i].getName();
            files[i].delete();
        }
    }

    private String getHTMLStrippedValue(String content) {
        // Null or empty content becomes the word emptystring, so no indexed field is ever empty.
        if ((content == null) || (content.length() == 0)) {
            return "emptystring";
        }
        // Double quotes become single quotes before any tag handling.
        content = content.replaceAll("\"", "'");
        content = content.replaceAll("[-+.^:,]\"", "");
        content = content.replaceAll("<br>", "\n");
        content = content.replaceAll("<br />", "\n");
        // The lazy .*? patterns do not span line breaks, so a comment or head section written over
        // several lines stays in place.
        content = content.replaceAll("<!--.*?-->", ""); //HTML comments
        content = content.replaceAll("<head>.*?</head>", "");
        content = content.replaceAll("<p>", "\n");
        content = content.replaceAll("</p>", "\n");
        content = content.replaceAll("</h[1-6]>", "\n");
        content = content.replaceAll("</tr>", "\n");
        content = content.replaceAll("</td>", " ");
        content = content.replaceAll("</th>", " ");
        content = content.replaceAll("</li>", "\n");
        // Block tags are turned into newlines or spaces first, so text from adjacent cells and
        // paragraphs stays apart once this line removes all remaining tags. &lt; and &gt; are
        // decoded only after this step, so escaped brackets survive as < and >. Example:
        // "<p>Hi&nbsp;there</p>" ends as "Hi there\n".
        content = content.replaceAll("<.*?>", "");
        // &nbsp; is turned into spaces before trimming, so leading non-breaking spaces are trimmed
        // too.
        content = content.replaceAll("&nbsp;", " ");
        content = content.replaceFirst("^\\s+", ""); // trim the left end.
        // Trailing whitespace is replaced by a single newline rather than removed.
        content = content.replaceFirst("\\s+$", "\n"); // trim the right end.
        // Decode the angle bracket entities
        content = content.replaceAll("&lt;", "<");
        content = content.replaceAll("&gt;", ">");
        return content;
    }

    /**
     * Search counts as enabled only when EnableSearch and IsmigrationCompleted are both true.
     */
    public boolean isLuceneSearchEnabled() throws Exception {
        return isLuceneSearchEnabled(false);
    }

    public boolean isLuceneSearchEnabled(boolean isSchedule) throws Exception {
        // With isSchedule only EnableSearch decides. Empty settings give false, and both setting
        // rows must exist because their values are compared without a null check.
        boolean isEnabled = false;
        List tableNames = new ArrayList(1);
        tableNames.add("LuceneSettings");
        DataObject dObj = getLuceneSettings();
        if (!dObj.isEmpty()) {
            if (dObj.containsTable("LuceneSettings")) {
                dObj.getRow("LuceneSettings");
                String enableSearch = getLuceneSettingValue("EnableSearch");
                String isMigrationCompleted = getLuceneSettingValue("IsmigrationCompleted");
                if (isSchedule) {
                    if (enableSearch.equalsIgnoreCase("true")) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }
                } else {
                    if (enableSearch.equalsIgnoreCase("true") && isMigrationCompleted.equalsIgnoreCase("true")) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }
                }

            }

        }
        return isEnabled;
    }

    private void updateMigrationCompletedInfo(String paramValue) throws Exception {
        // Sets IsmigrationCompleted only while its current value reads false, ignoring case, so
        // the update happens at most once per transition.
        UpdateQueryImpl updateLuceneSetting = new UpdateQueryImpl("LuceneSettings");
        Criteria criteria = new Criteria(Column.getColumn("LuceneSettings", "CATEGORY"), "Ismigrationcompleted", 0, false);
        if (getLuceneSettingValue("Ismigrationcompleted").equalsIgnoreCase("false")) {
            updateLuceneSetting.setCriteria(criteria);
            updateLuceneSetting.setUpdateColumn("VALUE", paramValue);
            ResourcesUtil.getInstance().update(updateLuceneSetting);
        }
    }

    /**
     *
     * @param categoryName
     * @return
     * @throws Exception
     */
    public String getLuceneSettingValue(String categoryName) throws Exception {
        // Looks the category up ignoring case in the cached settings and returns null when no row
        // has it.
        String columnValue = null;
        DataObject luceneDO = getLuceneSettings();
        Criteria criteria = new Criteria(new Column("LuceneSettings", "CATEGORY"), categoryName, 0, false);
        Row luceneSettingRow = luceneDO.getRow("LuceneSettings", criteria);
        if (luceneSettingRow != null) {
            columnValue = (String) luceneSettingRow.get("VALUE");
        }
        logger.log(Level.INFO, "luceneSettingRow {0}", columnValue);
        return columnValue;
    }

    private DataObject getLuceneSettings() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("LuceneSettings");
        DataObject luceneSettings = null;

        try {
            // Cached under LUCENE_SETTINGS and registered against the LuceneSettings table; when
            // the cache throws, the settings are read directly and not cached.
            luceneSettings = (DataObject) CacheUtil.getFromCache("LUCENE_SETTINGS", tableName, false);
            if (luceneSettings == null) {
                luceneSettings = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("LuceneSettings", (Criteria) null);
                CacheUtil.addToCache("LUCENE_SETTINGS", luceneSettings, tableName);
            }
        } catch (Exception ex) {
            luceneSettings = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("LuceneSettings", (Criteria) null);
        }
        return luceneSettings;
    }

    private ArrayList getParentTableIdList(String tableName, Long moduleId) throws Exception {
        // Returns the PARENTTABLEID of every IndexTable row of the module named tableName,
        // ignoring case; a table that appears under two parents yields two ids, and a top-level
        // row adds null.
        Long parentTableID = null;
        ArrayList aList = new ArrayList();
        DataObject baseTableDO = getAllTables(moduleId);
        Criteria criteria = new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, 0, false);
        if (criteria != null) {
            Row row = null;
            Iterator it = baseTableDO.getRows("IndexTable", criteria);
            while (it.hasNext()) {
                row = (Row) it.next();
                aList.add(row.get("PARENTTABLEID"));
            }

        }
        logger.log(Level.INFO, "parentTableID is calling {0}", aList);

        return aList;
    }

    private String getSpcialCharactersValue(String content) throws Exception {
        // Replaces the characters ^ ( ) { } [ ] " ; and : with "-". Example: "a(b):c" becomes
        // "a-b--c".
        content = content.replaceAll("\\^", "-");
        content = content.replaceAll("\\(", "-");
        content = content.replaceAll("\\)", "-");
        content = content.replaceAll("\\}", "-");
        content = content.replaceAll("\\{", "-");
        content = content.replaceAll("\\[", "-");
        content = content.replaceAll("\\]", "-");
        content = content.replaceAll("\"", "-");
        content = content.replaceAll(";", "-");
        content = content.replaceAll(":", "-");
        return content;
    }

    /**
     *
     * @param indexTableID
     * @return ArrayList
     */
    private ArrayList getIndexColumnName(Long indexTableID) {
        // Returns the NAME of each IndexColumn row of that index table from the cached full table;
        // an error is printed and an empty list comes back.
        ArrayList selectColumnList = new ArrayList();
        try {
            Criteria criteria = new Criteria(new Column("IndexColumn", "INDEXTABLEID"), indexTableID, 0);
            DataObject indexColumnDO = getIndexColumn();
            Row row = null;
            Iterator it = indexColumnDO.getRows("IndexColumn", criteria);
            while (it.hasNext()) {
                row = (Row) it.next();
                selectColumnList.add(row.get("NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return selectColumnList;
    }

    /**
     *
     * @return DataObject
     * @throws Exception
     */
    private DataObject getIndexColumn() throws Exception {
        // The whole IndexColumn table is cached under INDEX_COLUMN; when the cache throws, it is
        // read directly.
        List tableNames = new ArrayList(1);
        tableNames.add("IndexColumn");
        DataObject indexColumn = null;
        try {
            indexColumn = (DataObject) CacheUtil.getFromCache("INDEX_COLUMN");
            if (indexColumn == null) {
                indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
                CacheUtil.addToCache("INDEX_COLUMN", indexColumn, tableNames);
            }
        } catch (Exception ex) {
            indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
        }
        return indexColumn;
    }

    /**
     *
     * @param baseTable
     * @param refrenceTable
     * @param indexTableID
     * @return
     * @throws Exception
     */
    private SelectQuery getUpdateQuery(Long moduleId, String baseTable, String refrenceTable, Long indexTableID) throws Exception {
        // Builds a query from a changed child table up to the base table: it selects the child's
        // primary key, joins each table to its parent through the first foreign key found, and
        // climbs the IndexTable parent chain until the parent is the base table, whose primary key
        // is then selected too. Example: Solution_Keywords under Solution needs one join. The loop
        // stops early when no foreign key list is found.
        SelectQuery sql = new SelectQueryImpl(Table.getTable(refrenceTable));
        DataObject dObj = getAllTables(moduleId);
        String parentTable = getParentTable(dObj, indexTableID);
        List<ForeignKeyDefinition> fkdList = null;
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(refrenceTable);
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        sql.addSelectColumn(Column.getColumn(refrenceTable, pkColumnName));
        Join join = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        ForeignKeyDefinition fkd = null;
        boolean isBaseTable = false;
        Long parentTableID = null;

        while (true) {
            fkdList = MetaDataUtil.getForeignKeys(refrenceTable, parentTable);
            if (fkdList != null) {
                fkd = fkdList.get(0);
                if (fkd != null) {
                    String columnAilas = null;
                    parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                    childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    join = new Join(refrenceTable, parentTable, childColumnId, parentColumnId, 1);
                    sql.addJoin(join);
                    if (parentTable.equalsIgnoreCase(baseTable)) {
                        TableDefinition bTableObj = MetaDataUtil.getTableDefinitionByName(parentTable);
                        String pkName = (String) bTableObj.getPrimaryKey().getColumnList().get(0);
                        sql.addSelectColumn(Column.getColumn(parentTable, pkName));
                        break;
                    } else {
                        refrenceTable = parentTable;
                        parentTableID = getParentTableID(moduleId, indexTableID);
                        indexTableID = getIndexTableID(dObj, refrenceTable, parentTableID);
                        // A parent entry without its own parent is taken to be the base table for
                        // the next step.
                        if (parentTableID == null) {
                            parentTable = baseTable;
                        } else {
                            parentTable = getParentTable(dObj, parentTableID);
                        }
                    }
                } else {
                    break;
                }
            } else {
                break;
            }

        }
        logger.log(Level.FINE, "select query is calling {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     *
     * @param moduleId
     * @param indexTableId
     * @return
     * @throws Exception
     */
    private Long getParentTableID(Long moduleId, Long indexTableId) throws Exception {
        // PARENTTABLEID of the IndexTable row with that id; an id with no row makes get throw.
        DataObject dObj = getAllTables(moduleId);
        return (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), indexTableId, 0)).get("PARENTTABLEID");
    }

    private boolean isValidColumn(String tableName, DataObject addedObj) throws Exception {
        boolean isValidColumn = false;
        // The current help desk suffix is removed before the lookup, so with help desk 2 the table
        // WorkOrder_Fields_2 uses the WorkOrder_Fields list; unlisted tables return false.
        ArrayList<String> validcolumnList = (ArrayList) validColumnMap.get(tableName.replace("_" + MDHThreadLocal.getHelpdesk(), ""));
        if (validcolumnList != null) {
            Iterator rowItr = null;
            List<ColumnDefinition> columnList = null;
            Row daobRow = null;
            for (String columnName : validcolumnList) {
                rowItr = addedObj.getRows(tableName);
                while (rowItr.hasNext()) {
                    daobRow = (Row) rowItr.next();
                    if (columnName.equalsIgnoreCase("*")) {
                        columnList = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList();
                        if (columnList != null) {
                            for (ColumnDefinition cd : columnList) {
                                if (cd.getDataType().equals(textDataType) || cd.getDataType().equals("SCHAR")) {
                                    // A column counts as changed when getOriginalValue and get
                                    // return different objects, compared with !=; the break leaves
                                    // only the column scan of the current row.
                                    if (daobRow.getOriginalValue(cd.getColumnName()) != daobRow.get(cd.getColumnName())) {
                                        isValidColumn = true;
                                        break;
                                    }

                                }
                            }
                        }

                    } else if (daobRow.getOriginalValue(columnName) != daobRow.get(columnName)) {
                        isValidColumn = true;
                        break;
                    }
                }
            }
        }
        return isValidColumn;
    }

    /**
     * Fills the watched columns per table for the request, solution, announcement and project
     * tables; a change on these columns makes addToIndexRecord queue the records that show them.
     * PriorityDefinition and DepartmentDefinition are put twice, and the later list, with the same
     * column, replaces the earlier one.
     */
    private void isValidColumnMap() throws Exception {
        List workorderStatesList = new ArrayList();
        workorderStatesList.add("CATEGORYID");
        workorderStatesList.add("SUBCATEGORYID");
        workorderStatesList.add("ITEMID");
        workorderStatesList.add("OWNERID");
        workorderStatesList.add("STATUSID");
        workorderStatesList.add("LEVELID");
        workorderStatesList.add("PRIORITYID");
        workorderStatesList.add("IMPACTID");
        workorderStatesList.add("IMPACTDETAILS");
        workorderStatesList.add("URGENCYID");
        workorderStatesList.add("REQUESTTYPEID");
        // For request states only changes to these reference ids and IMPACTDETAILS cause a
        // reindex.
        validColumnMap.put("WorkOrderStates", workorderStatesList);

        List workorderList = new ArrayList();
        workorderList.add("REQUESTERID");
        workorderList.add("MODEID");
        workorderList.add("TITLE");
        workorderList.add("SITEID");
        validColumnMap.put("WorkOrder", workorderList);

        List workorderDescList = new ArrayList();
        workorderDescList.add("FULLDESCRIPTION");
        validColumnMap.put("WorkOrderToDescription", workorderDescList);

        List wQueList = new ArrayList();
        wQueList.add("QUEUEID");
        validColumnMap.put("WorkOrder_Queue", wQueList);

        List wQfieldList = new ArrayList();
        // "*" makes any CHAR or SCHAR column of WorkOrder_Fields count.
        wQfieldList.add("*");
        validColumnMap.put("WorkOrder_Fields", wQfieldList);

        //StatusDefinition start
        List statusList = new ArrayList();
        statusList.add("STATUSNAME");
        validColumnMap.put("StatusDefinition", statusList);
        //StatusDefinition end        
        //PriorityDefinition start    
        List priorityList = new ArrayList();
        priorityList.add("PRIORITYNAME");
        validColumnMap.put("PriorityDefinition", priorityList);
        //PriorityDefinition end   
        //CategoryDefinition start
        List categoryList = new ArrayList();
        categoryList.add("CATEGORYNAME");
        validColumnMap.put("CategoryDefinition", categoryList);
        //CategoryDefinition end 
        //SubCategoryDefinition start
        List subCategList = new ArrayList();
        subCategList.add("NAME");
        validColumnMap.put("SubCategoryDefinition", subCategList);

        //SubCategoryDefinition end 
        //ItemDefinition Start
        List itemList = new ArrayList();
        itemList.add("NAME");
        validColumnMap.put("ItemDefinition", itemList);
        //ItemDefinition End
        //LevelDefinition Start
        List levelList = new ArrayList();
        levelList.add("LEVELNAME");
        validColumnMap.put("LevelDefinition", levelList);

        //LevelDefinition End

        //ImpactDefinition Start
        List impactList = new ArrayList();
        impactList.add("NAME");
        validColumnMap.put("ImpactDefinition", impactList);
        //ImpactDefinition End
        //UrgencyDefinition Start
        List urgencyList = new ArrayList();
        urgencyList.add("NAME");
        validColumnMap.put("UrgencyDefinition", urgencyList);
        //UrgencyDefinition End

        //QueueDefinition Start
        List queueList = new ArrayList();
        queueList.add("QUEUENAME");
        validColumnMap.put("QueueDefinition", queueList);
        //QueueDefinition End
        //AaaUser Start
        List aaaUserList = new ArrayList();
        aaaUserList.add("FIRST_NAME");
        validColumnMap.put("AaaUser", aaaUserList);
        //AaaUser End
        //SDOrganization Start
        List sdOrgList = new ArrayList();
        sdOrgList.add("NAME");
        validColumnMap.put("SDOrganization", sdOrgList);
        //SDOrganization End
        //ModeDefinition Start
        List modeList = new ArrayList();
        modeList.add("MODENAME");
        validColumnMap.put("ModeDefinition", modeList);
        //ModeDefinition End
        //DepartmentDefinition Start
        List depatList = new ArrayList();
        depatList.add("DEPTNAME");
        validColumnMap.put("DepartmentDefinition", depatList);
        //DepartmentDefinition End
        //RequestTypeDefinition Start
        List requestTypeList = new ArrayList();
        requestTypeList.add("NAME");
        validColumnMap.put("RequestTypeDefinition", requestTypeList);
        //RequestTypeDefinition End

        // Solution
        //Solution Start
        List solutionList = new ArrayList();
        solutionList.add("TITLE");
        solutionList.add("DESCRIPTION");
        solutionList.add("TOPICID");
        solutionList.add("SOLUTIONTYPE");
        solutionList.add("STATUSID");
        validColumnMap.put("Solution", solutionList);
        //Solution End
        //KB_Topics Start
        List topicList = new ArrayList();
        topicList.add("TOPICNAME");
        validColumnMap.put("KB_Topics", topicList);
        //KB_Topics End
        //Sol_StatusDefinition Start
        List solStatusList = new ArrayList();
        solStatusList.add("STATUSNAME");
        validColumnMap.put("Sol_StatusDefinition", solStatusList);
        //Sol_StatusDefinition End
        //Solution_Keywords
        List keywordList = new ArrayList();
        keywordList.add("KEYWORD");
        validColumnMap.put("Solution_Keywords", keywordList);

        // Announcement module columns
        //Announcement
        List announcementList = new ArrayList();
        announcementList.add("ANNOUNCEID");
        announcementList.add("TITLE");
        announcementList.add("MESSAGE");
        validColumnMap.put("Announcement", announcementList);

        // Projects module columns
        //ProjectDetails start
        List projectDetailsList = new ArrayList();
        projectDetailsList.add("PROJECTID");
        projectDetailsList.add("TITLE");
        projectDetailsList.add("PROJECTCODE");
        projectDetailsList.add("PROJECTTYPEID");
        projectDetailsList.add("PRIORITYID");
        projectDetailsList.add("STATUSID");
        projectDetailsList.add("CREATEDBY");
        projectDetailsList.add("REQUESTEDBY");
        projectDetailsList.add("DEPARTMENTID");
        projectDetailsList.add("OWNERID");

        validColumnMap.put("ProjectDetails", projectDetailsList);
        //ProjectDetails End
        //ProjectDescription start
        List projectDescriptionList = new ArrayList();
        projectDescriptionList.add("DESCRIPTION");
        validColumnMap.put("ProjectDescription", projectDescriptionList);
        //ProjectDescription end
        //Project_Fields start
        List projectUdfList = new ArrayList();
        // Any text column of the project additional fields counts as a watched change.
        projectUdfList.add("*");
        validColumnMap.put("Project_Fields", projectUdfList);
        //Project_Fields end
        //Comments start
        List commentsList = new ArrayList();
        commentsList.add("COMMENT");
        validColumnMap.put("Comments", commentsList);
        //Comments end
        //MileStoneDetails start
        List mileStoneDetailsList = new ArrayList();
        mileStoneDetailsList.add("TITLE");
        validColumnMap.put("MileStoneDetails", mileStoneDetailsList);
        //MileStoneDetails end
        //ProjectStatus start
        List projectStatusList = new ArrayList();
        projectStatusList.add("STATUSNAME");
        validColumnMap.put("ProjectStatus", projectStatusList);
        //ProjectStatus end
        //TaskDetails start
        List taskDetailsList = new ArrayList();
        taskDetailsList.add("TITLE");
        validColumnMap.put("TaskDetails", taskDetailsList);
        //TaskDetails end
        //TaskDescription start
        List taskDescriptionList = new ArrayList();
        taskDescriptionList.add("DESCRIPTION");
        validColumnMap.put("TaskDescription", taskDescriptionList);
        //TaskDescription end
        //MileStoneDescription start
        List mileStoneDescriptionList = new ArrayList();
        mileStoneDescriptionList.add("DESCRIPTION");
        validColumnMap.put("MileStoneDescription", mileStoneDescriptionList);
        //MileStoneDescription end
        //ProjectTypeDefinitionStart
        List projectTypeDefinitionList = new ArrayList();
        projectTypeDefinitionList.add("PROJECTTYPENAME");
        validColumnMap.put("ProjectTypeDefinition", projectTypeDefinitionList);
        //ProjectTypeDefinition End

        //PriorityDefinition Start
        List priorityDefinitionList = new ArrayList();
        priorityDefinitionList.add("PRIORITYNAME");
        validColumnMap.put("PriorityDefinition", priorityDefinitionList);
        //PriorityDefinition End
        //DepartmentDefinition Start
        List departmentDefinitionList = new ArrayList();
        departmentDefinitionList.add("DEPTNAME");
        validColumnMap.put("DepartmentDefinition", departmentDefinitionList);
        //DepartmentDefinition End

        //Multi line UDF start
        List wMSUDFList = new ArrayList();
        wMSUDFList.add("*");
        validColumnMap.put("WorkOrder_Multi_Fields", wMSUDFList);
        //Multi line UDF End

        //AaaContactInfo Start
        List aaaContactList = new ArrayList();
        aaaContactList.add("EMAILID");
        validColumnMap.put("AaaContactInfo", aaaContactList);
        //AaaContactInfo End

        //WorkOrder_Tags start
        List tagMapping = new ArrayList();
        tagMapping.add("TAGID");
        validColumnMap.put("WorkOrder_Tags", tagMapping);
        //WorkOrder_Tags end

        //Tags start
        List tagList = new ArrayList();
        tagList.add("TAGNAME");
        validColumnMap.put("Tags", tagList);
        //Tags end

    }

    /**
     *
     * @throws Exception
     */
    private void invalidTableMap() throws Exception {
        // Appended on each call; getInstance calls it only once.
        inValidTables.add("Task_Input");
        inValidTables.add("PendingIndexRecords");
        inValidTables.add("ACTableColumns");
        inValidTables.add("DynamicTables");
        inValidTables.add("ServiceMetaTable");
        inValidTables.add("ITService");
        inValidTables.add("BaseElement");
    }
    /**
     * This method is used to fetch the portalIds which are present in all
     * portals but allowed to view in the current portal based on user
     * permissions
     *
     * @param moduleId
     * @return
     * @throws Exception
     */
    private ArrayList getPortalIdsForLuceneSearch(Long moduleId) throws Exception {
        ArrayList<Long> searchEnabledPortalIds = new ArrayList<Long>();
        List<Long> accessiblePortalIds = new ArrayList<Long>();
        // A value of "false" limits the check to the current help desk; any other value takes
        // every accessible portal.
        if("false".equalsIgnoreCase((String)MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal")))
        {
            accessiblePortalIds.add(0,(Long)MDHThreadLocal.getHelpdesk());
        }
        else
        {
            Map<Long,String> helpdesks = MDHSettings.getInstance().getAccessiblePortals();
            accessiblePortalIds.addAll(helpdesks.keySet());
        }
        // A new bridge object is created by reflection on each call.
        AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
        for(Long portalId : accessiblePortalIds)
        {
            // The thread's help desk is switched to each portal before its permission check, and
            // after the loop it stays on the last portal checked, except where the Announcement
            // branch below sets it to null.
            MDHThreadLocal.loadHelpdeskDetails(portalId);
            // Project needs the bridge's project tab permission and Announcement the
            // ViewAnnouncements role; any other module adds no portal.
            if(moduleId.equals(getSearchModuleID("Project"))){
                if(sdpBridge.isUserAllowedToViewProjectsTab())
                {
                    searchEnabledPortalIds.add(portalId);
                }
            }
            else if(moduleId.equals(getSearchModuleID("Announcement"))){
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements"))    
                {
                    searchEnabledPortalIds.add(portalId);
                }
            }
           
        }
        if(moduleId.equals(getSearchModuleID("Announcement")) && !"false".equalsIgnoreCase((String)MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))){
        MDHThreadLocal.setHelpdeskId(null);
        }
        // With no allowed portal the list holds 0, so search requires portalId 0 and returns
        // nothing for these modules.
        if(searchEnabledPortalIds.size() == 0)
        {
            searchEnabledPortalIds.add(0,0L);
        }
        return searchEnabledPortalIds;
    }


    /** The search module named moduleName, or else the one over baseTable (either match ignores case); null when none is. */
    public Long getModuleId(String moduleName, String baseTable) throws Exception {
        // The name and the base table are each matched ignoring case; the first row matching
        // either is used.
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false)
                .or(new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, 0, false));
        Row row = getSearchModules().getRow("SearchModule", cri);
        return row == null ? null : (Long) row.get("MODULEID");
    }

    /**
     * Queues one record of the search module for indexing with the operation (1 add, 2 update, 3 delete),
     * as deleteFromIndexRecord does for a delete: a PendingIndexRecords row when nothing is pending for it.
     */
    public void handleIndexRecord(Long moduleId, Long pkColumnValue, long operation) throws Exception {
        // Deletes are handed over before the null module check, so a delete with a null module
        // still goes to deleteFromIndexRecord; other operations need a module id.
        if (operation == OPERATION_DELETE.longValue()) {
            deleteFromIndexRecord(moduleId, pkColumnValue);
            return;
        }
        if (moduleId == null) {
            return;
        }
        isAddingRecords = Boolean.TRUE;
        try {
            // A pending row is written only for a key with nothing queued, but the map always
            // takes the new operation, replacing any pending code, and the thread's help desk is
            // recorded.
            if (indexRecordDetails.get(moduleId + KEYSEPARATOR + pkColumnValue) == null) {
                DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("PendingIndexRecords");
                row.set("MODULEID", moduleId);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", operation);
                dObj.addRow(row);
                synchronized (this) {
                    DataAccessUtil.getInstance().add(dObj);
                }
            }
            updateIndexRecords(moduleId, pkColumnValue, operation);
            indexHelpdeskDetails.put(moduleId + KEYSEPARATOR + pkColumnValue, MDHThreadLocal.getHelpdesk());
        } finally {
            // Cleared in finally so a failed insert cannot leave indexDocuments blocked.
            isAddingRecords = Boolean.FALSE;
        }
    }

    /** Deletes the module's search module (named, as SDGlobalSearchUtil names it, by the module's table in lower case), with its tables and columns. */
    public void deleteSearchModule(com.calvodex.sdpod.v3api.entity.Entity entity) throws Exception {
        // The lower-cased table name must equal the stored module name exactly, as the criteria
        // does not ignore case.
        String name = entity.getIdentifierField().getTableName().toLowerCase();
        com.adventnet.persistence.DataAccess.delete(new Criteria(Column.getColumn("SearchModule", "NAME"), name, 0));
    }

    /** Applies the pending operations of every search module to its index now, while search is enabled (LuceneIndexerTask's run). */
    public void updateIndexDocuments() throws Exception {
        // Nothing runs unless both EnableSearch and IsmigrationCompleted are true; modules are
        // then indexed one after another.
        DataObject modules = isLuceneSearchEnabled() ? getSearchModules() : null;
        if (modules != null && modules.containsTable("SearchModule")) {
            for (Iterator<?> it = modules.getRows("SearchModule"); it.hasNext(); ) {
                Row module = (Row) it.next();
                indexDocuments((Long) module.get("MODULEID"), (String) module.get("BASETABLE"));
            }
        }
    }

    /** The name of the search module; null when none has the id. */
    public String getModuleName(Long moduleId) throws Exception {
        // Looks the module up by id in the cached rows.
        Row row = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0));
        return row == null ? null : (String) row.get("NAME");
    }

    /** The search module of that name or base table (getSearchModuleID). */
    public Long getModuleId(String moduleName) throws Exception {
        return getSearchModuleID(moduleName);
    }

    /** Whether the search module is that of assets or CIs (its base table Resources or CI), whose records AssetDataIndexUtil makes. */
    public boolean isAssetCMDB(Long moduleId) throws Exception {
        // Compares the base table with Resources and CI, ignoring case.
        Row row = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0));
        return row != null && ("Resources".equalsIgnoreCase((String) row.get("BASETABLE")) || "CI".equalsIgnoreCase((String) row.get("BASETABLE")));
    }

    /**
     * The search module's records of those ids as the search service's agent indexes them: an asset's or CI's as
     * AssetDataIndexUtil makes it, another module's as {id, module, data}, data the text of its index columns as this
     * index reads it.
     */
    public org.json.JSONArray getModuleData(Long moduleId, java.util.Set<Long> pkIds) throws Exception {
        // Asset and CI records come from AssetDataIndexUtil, and a null answer becomes an empty
        // array. Other modules run the same select as indexing and return each row as id, module
        // name and data text, the data built by getData and then stripped as in indexDocuments.
        org.json.JSONArray records = new org.json.JSONArray();
        if (isAssetCMDB(moduleId)) {
            ArrayList<String> ids = new ArrayList<>();
            pkIds.forEach(id -> ids.add(String.valueOf(id)));
            org.json.JSONArray assets = AssetDataIndexUtil.getInstance().getAssetCIDataToIndex(ids, moduleId);
            return assets == null ? records : assets;
        }
        String moduleName = getModuleName(moduleId);
        String baseTable = getBaseTableName(moduleName);
        String pkColumnName = (String) MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0);
        Connection con = null;
        DataSet ds = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(getSelectQuery(moduleId, baseTable, new ArrayList(pkIds)), con);
            while (ds.next()) {
                records.put(new org.json.JSONObject().put("id", ds.getValue(pkColumnName)).put("module", moduleName).put(DATAFIELD, getHTMLStrippedValue(getData(ds))));
            }
        } finally {
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(con);
        }
        return records;
    }

    /**
     * The search service's field names of the module's additional fields, by "<api name>$<help desk>": an asset's or
     * CI's text fields (as AssetDataIndexUtil asks for them) of the thread's help desk, each under its own API name.
     */
    public HashMap<String, String> getZSearchFields(Long moduleId) throws Exception {
        // Only asset and CI modules have fields; the category is asset for the Resources base
        // table and cmdb otherwise, and each additional-field API name is keyed as "<api
        // name>$<help desk>", for example "serial$2" for help desk 2.
        HashMap<String, String> fields = new HashMap<>();
        if (!isAssetCMDB(moduleId)) {
            return fields;
        }
        String category = "Resources".equalsIgnoreCase(getBaseTableName(getModuleName(moduleId))) ? "asset" : "cmdb";
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), com.calvodex.servicedesk.utils.CustomModuleUtil.getCategoryId(category), 0)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0)));
        Iterator rows = DataAccessUtil.getInstance().get(sql).getRows("ColumnAliases");
        while (rows.hasNext()) {
            String apiName = (String) ((Row) rows.next()).get("API_NAME");
            fields.put(apiName + "$" + MDHThreadLocal.getHelpdesk(), apiName);
        }
        return fields;
    }

    /** Puts the search service's index back as the backup in the folder (BackupUtil.backupLuceneIndex's) holds it. */
    public void restoreIndexFromBackup(String backupFilePath, String password) throws Exception {
        // Hands the path and password to the backup agent API's restore.
        com.adventnet.zoho.agent.MEOPBackUpAndRestoreAgentAPI.restore("1", backupFilePath, password);
    }

    /** Indexes every search module's records again (reIndexData of each). */
    public void triggerFullReindex() throws Exception {
        // Reindexes the modules one after another; reIndexData logs its own failures and returns
        // null, so one failing module does not stop the others.
        for (Iterator<?> it = getSearchModules().getRows("SearchModule"); it.hasNext(); ) {
            reIndexData((String) ((Row) it.next()).get("NAME"));
        }
    }
}
