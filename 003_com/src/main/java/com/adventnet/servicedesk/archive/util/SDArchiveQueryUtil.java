/*
 * Builds the SelectQuery and Criteria objects used for archived requests: picking live or archived
 * work orders to archive or delete, applying the configured archive exceptions, and the list,
 * detail, task and attachment views of archived requests. Most methods start a SelectQueryImpl on
 * Arc_WorkOrder or WorkOrder, then add columns, joins, a default range and a sort, and attach
 * Criteria made by the private helpers lower in the class. The list and detail paths combine a
 * view or search filter with a per-user scope. That scope comes from getTechnicianScopeCriteria or
 * getRequsterScopeCriteria, which in turn use the site, department, status and manager-role
 * helpers. Callers reach the class through getInstance, which keeps one shared object, and the
 * list-view UDF layout is cached so it is built once while the cache entry lives.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds no per-request state apart from the logger, so the single object returned by getInstance
 * is reused across calls. Protected members such as getListViewQuery(boolean),
 * getRequsterScopeCriteria, getFilterViewRequesterCriteria and modifyScopeCriteriaForManagerRole
 * are the points a subclass returned by the configured lookup can override.
 */
public class SDArchiveQueryUtil {

    /**
     * Cached instance handed out by getInstance; it is null until the first call, and nothing in
     * this class resets it afterwards.
     */
    public static SDArchiveQueryUtil sdArchiveQueryUtilObj = null;

    /**
     * Instance logger for the FINE and INFO traces of built queries; several methods instead fetch
     * a logger with the same name through a static Logger.getLogger call.
     */
    public final Logger logger = Logger.getLogger(SDArchiveQueryUtil.class.getName());                  // No I18N

    /**
     * Arc_WorkOrder.WORKORDERID under the alias WOID. getListViewQuery(boolean) selects this same
     * Column object and sorts on it, so renaming the alias changes the key under which list rows
     * carry the request id.
     */
    public static final Column ARC_WORKORDER_PK_COL = Column.getColumn("Arc_WorkOrder", "WORKORDERID", "WOID");     // No I18N

    /**
     * Protected so that the object registered for the lookup in getInstance can be a subclass;
     * within this class the constructor is used only as the fallback there.
     */
    protected SDArchiveQueryUtil() throws Exception {

    }

    public static SDArchiveQueryUtil getInstance() throws Exception {
        // The lookup runs only while the static field is still null; once it is set, every later
        // call returns the stored object without consulting ServiceDeskUtil again.
        if (sdArchiveQueryUtilObj == null) {
            ServiceDeskUtil.getInstance();
            // Asks ServiceDeskUtil for the implementation registered under SDARCHIVEQUERY_UTIL. A
            // non-null result must be assignable to this class, or the cast throws
            // ClassCastException.
            sdArchiveQueryUtilObj = (SDArchiveQueryUtil)ServiceDeskUtil.getUtilClassInstance("SDARCHIVEQUERY_UTIL", null);        //NO I18N
            // With nothing registered, the base class itself becomes the shared instance.
            if(sdArchiveQueryUtilObj == null) {
                sdArchiveQueryUtilObj = new SDArchiveQueryUtil();
            }
        }
        return sdArchiveQueryUtilObj;
    }


     /**
      * Mutates and returns the caller's doNotArchiveQuery. The archive-rule criteria are built
      * first and then ANDed with whatever criteria that query already held. isArchiveDelete is
      * unboxed at the first test, so it must not be null. In archive mode the rule starts from
      * WorkOrder.ISPARENT with TRUE; in delete mode it starts with no base condition.
      */
     public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery, String type,Boolean isArchiveDelete) throws Exception {
        Criteria archiveCriteria = null;
        if(!isArchiveDelete){
            archiveCriteria=new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE, 0);
        }

        boolean joinWorkOrderStatesTable = false;
        SDArchiveConfigUtil acUtil = SDArchiveConfigUtil.getInstance();
        // SDArchiveConfigUtil supplies a table for this type and mode holding optional Criteria
        // under STATUS_CRITERIA and DURATION_CRITERIA; a null table sends the method to the
        // fallback branch below instead.
        Hashtable ruleTable = acUtil.getArchiveRuleCriteriaTable(type,isArchiveDelete);
        if (ruleTable != null) {
            String key = "STATUS_CRITERIA";
            Criteria statusCriteria = (Criteria) ruleTable.get(key);
            key = "DURATION_CRITERIA";
            Criteria dateAndDurationCriteria = (Criteria) ruleTable.get(key);
            if (statusCriteria != null) {
                // In archive mode the status rule is ANDed onto the ISPARENT condition and raises
                // the flag that adds the WorkOrderStates join below. In delete mode the status
                // rule becomes the whole criteria and no join is added.
                if(!isArchiveDelete){
                archiveCriteria = archiveCriteria.and(statusCriteria);
                joinWorkOrderStatesTable = true;
                }else{
                 archiveCriteria = statusCriteria;
                }

            }
            if (dateAndDurationCriteria != null) {
                // The duration rule is ANDed onto what exists. When nothing exists yet, it becomes
                // the criteria on its own, which happens in delete mode when there is no status
                // rule.
                if ( archiveCriteria != null ) {
                    archiveCriteria = archiveCriteria.and(dateAndDurationCriteria);
                } else {
                    archiveCriteria = dateAndDurationCriteria;
                }
            }
        }
        else{
            // Without a rule table, a comparator-0 criteria on WORKORDERID against -1 is used. It
            // sits on Arc_WorkOrder in delete mode and on WorkOrder otherwise, so in archive mode
            // the query never carries only the ISPARENT condition.
            Criteria emptyCriteria = null;
                    if(isArchiveDelete){
                      emptyCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"),new Long("-1"), 0);
                    }
                    else{
                     emptyCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),new Long("-1"), 0);
                    }
                            if (archiveCriteria != null) {
                                archiveCriteria = archiveCriteria.and(emptyCriteria);
                            } else {
                                archiveCriteria = emptyCriteria;
                            }
        }
        // The Join is built with the same tables and columns as any existing one, so
        // List.contains, which compares with equals, can find it. This keeps the method from
        // adding a second WorkOrderStates join to a query that already has one.
        if (joinWorkOrderStatesTable) {
            String[] baseColumns = new String[1];
            baseColumns[0] = "WORKORDERID";                 // No I18N

            String[] referencedColumns = new String[1];
            referencedColumns[0] = "WORKORDERID";                   // No I18N

            Join join = new Join("WorkOrder", "WorkOrderStates", baseColumns, referencedColumns, 1);     // No I18N
            List joinsList = doNotArchiveQuery.getJoins();
            if (!joinsList.contains(join)) {
                // The WorkOrderStates id and STATUSID columns are added only together with a newly
                // added join, so the columns never refer to a table missing from the query.
                doNotArchiveQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                doNotArchiveQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                doNotArchiveQuery.addJoin(join);
            }
        }

        logger.log(Level.FINE," archiveCriteria @ getArchiveRuleSelectQuery : {0}",archiveCriteria);
        // The caller's existing criteria is read before setCriteria replaces it, then ANDed last.
        // The final filter is therefore rule AND original filter, and the original condition is
        // not lost.
        Criteria doNotArchiveCriteria = doNotArchiveQuery.getCriteria();
        if (doNotArchiveCriteria != null) {
            archiveCriteria = archiveCriteria.and(doNotArchiveCriteria);
        }
        doNotArchiveQuery.setCriteria(archiveCriteria);
        return doNotArchiveQuery;

    }
     /**
      * Builds a query that selects only work order ids from WorkOrder, or from Arc_WorkOrder when
      * isArchiveDelete is true, and restricts it by the configured archive exceptions. If
      * exceptions are switched off for this type, or no exception rows match, the query comes back
      * with no criteria at all.
      */
     public SelectQuery getExceptionRuleSelectQuery(String exType,Boolean isArchiveDelete) throws Exception {
        SelectQueryImpl sq =null;

         if(isArchiveDelete){
            sq= new SelectQueryImpl(new Table("Arc_WorkOrder"));
           sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));

         }else{
            sq= new SelectQueryImpl(new Table("WorkOrder"));
           sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
         }
        // A fresh config form is filled by SDArchiveConfigUtil only so the allow-exception flags
        // can be read. exType REQUESTS_ARCHIVE reads the archive flag and any other value reads
        // the deletion flag. exType must not be null, since equals is called on it.
        SDArchiveConfigForm configForm= new SDArchiveConfigForm();
        SDArchiveConfigUtil.getInstance().setArchiveRuleAndSettings(configForm);

        String isExceptionAllowed="false";
        if(exType.equals("REQUESTS_ARCHIVE")){
            isExceptionAllowed=configForm.getAllowExceptionForArchive();
        }
        else{
            isExceptionAllowed=configForm.getAllowExceptionForDeletion();
        }
        Criteria typeCrit= new Criteria(Column.getColumn("Archive_Exceptions","EXCEPTION_TYPE"),exType,0);
        // The flag is held as a String, so only the exact text true turns the exceptions on; any
        // other value skips straight to the log and return.
        if(isExceptionAllowed.equals("true")){
             // Two comparator-1 criteria on RULE_STRING, against TO_EMAIL and CC_EMAIL, are ANDed
             // with each other and with the exception type. The Archive_Exceptions rows matching
             // that combination are then loaded.
             Criteria c1= new Criteria(Column.getColumn("Archive_Exceptions","RULE_STRING"),"TO_EMAIL",1);
             Criteria c2= new Criteria(Column.getColumn("Archive_Exceptions","RULE_STRING"),"CC_EMAIL",1);
             Criteria c= c1.and(c2);
            DataObject dObj= DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));
            if(!dObj.isEmpty()){
                // SDArchiveRuleUtil.getCriteria fills tablesToJoin with the tables each rule
                // needs, and the table is shared across all rows. tablesAlreadyJoined records what
                // joinTableToSelectQuery has already added, so a table needed by several rules is
                // joined only once.
                Hashtable tablesToJoin = new Hashtable();
                Hashtable tablesAlreadyJoined = new Hashtable();
                Criteria mainCriteria=null,criteria=null;
                Iterator itr = dObj.getRows("Archive_Exceptions");
                while(itr.hasNext()){
                    Row row= (Row)itr.next();
                    String ruleCriteria = (String) row.get("RULE_STRING");
                    String matchCriteria = (String) row.get("CONDITION_STRING");
                    String selectData = (String) row.get("VALUE");
                    logger.log(Level.FINE,"ruleCriteria Length @ getExceptionRuleSelectQuery : {0}",ruleCriteria);
                    logger.log(Level.FINE,"matchCriteria Length @ getExceptionRuleSelectQuery : {0}",matchCriteria);
                    logger.log(Level.FINE,"selectData Length @ getExceptionRuleSelectQuery : {0}",selectData);
                    // Each row's rule, condition and value strings become one Criteria, and the
                    // rows are ANDed in the order the iterator returns them. For two rows,
                    // mainCriteria is first c1 and then c1 AND c2, so a work order has to satisfy
                    // every exception rule.
                    criteria = SDArchiveRuleUtil.getInstance().getCriteria(ruleCriteria, matchCriteria, selectData, tablesToJoin,isArchiveDelete);
                    logger.log(Level.INFO,"criteria  @ getExceptionRuleSelectQuery : {0}",criteria);
                    if (mainCriteria == null) {
                        mainCriteria=criteria;
                    }
                    else{
                        mainCriteria= mainCriteria.and(criteria);
                    }
                    //to verify that mainCriteria built in above if condition is correct or not
                      logger.log(Level.FINE,"mainCriteria  @ getExceptionRuleSelectQuery : {0}",mainCriteria);
                    logger.log(Level.FINE,"tablesToJoin.size()  @ getExceptionRuleSelectQuery : {0}",tablesToJoin.size());
                    // All keys are walked again after each row, including tables joined for
                    // earlier rows; the tablesAlreadyJoined check in joinTableToSelectQuery turns
                    // those repeats into no-ops.
                    Enumeration keys = tablesToJoin.keys();
                    while (keys.hasMoreElements()) {
                       String tableName = (String) keys.nextElement();
                          logger.log(Level.FINE,"tableName in tablesToJoin  @ getExceptionQuery : {0}",tableName);
                       joinTableToSelectQuery(tableName,tablesAlreadyJoined, sq,isArchiveDelete);
                   }
                }
                // When no row produced a criteria, mainCriteria is still null, and the query keeps
                // no filter instead of receiving a null criteria.
                if(mainCriteria!=null){
                    sq.setCriteria(mainCriteria);
                }
            }else{
                logger.log(Level.INFO,"dObj is EMPTY @ getExceptionRuleSelectQuery(...) ");
            }
        }
        // getSelectSQL renders the SQL only for this INFO line; the method returns the query
        // object itself.
        logger.log(Level.INFO,"sq  @ getExceptionRuleSelectQuery : {0}",RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

   /**
    * Builds, with no criteria, a WorkOrder query joined through Notify_WorkOrder to
    * RequestNotificationToDesc for all its columns and to RequestNotification for id, type and
    * OLD_CONV_ID, sorted on the notification id. Any restriction to particular work orders has to
    * be added by the caller.
    */
   public SelectQuery getSelectQueryForNotificationArchive() throws Exception{
         SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder"));
           sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
           String[] baseColumns0= {"WORKORDERID"};
           String[] referencedColumns0={"WORKORDERID"};
           Join j0= new Join("WorkOrder","Notify_WorkOrder",baseColumns0, referencedColumns0,1 );
           sq.addJoin(j0);
           sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
           sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
           String[] baseColumns1= {"NOTIFICATIONID"};
           String[] referencedColumns1={"NOTIFICATIONID"};
           Join j1= new Join("Notify_WorkOrder","RequestNotificationToDesc",baseColumns1, referencedColumns1,1 );
           sq.addJoin(j1);
           sq.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
           String[] baseColumns2= {"NOTIFICATIONID"};
           String[] referencedColumns2={"NOTIFICATIONID"};
           Join j2= new Join("Notify_WorkOrder","RequestNotification",baseColumns2, referencedColumns2,1 );
           sq.addJoin(j2);
           sq.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
           sq.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"));
           sq.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID"));
           sq.addSortColumn(new SortColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID" ),true));
           logger.log(Level.FINE," getSelectQueryForNotificationArchive QUERY : {0}",sq);
          return sq;

   }


   /**
    * Adds the join that reaches tableName from the work order base of sq and records tableName in
    * tablesAlreadyJoined, so later calls for the same name only log. WorkOrder and Arc_WorkOrder
    * are the bases themselves; they need no join and are skipped without being recorded. Any other
    * name not listed here logs SEVERE and throws.
    */
   private void joinTableToSelectQuery(String tableName, Hashtable tablesAlreadyJoined, SelectQuery sq,Boolean isArchiveDelete) throws Exception{
         Join join=null;
         Join join1=null;
         Join join2=null;
        logger.log(Level.FINE,"tableName  @ joinTableToSelectQuery : {0}",tableName);
        if(tablesAlreadyJoined.get(tableName)==null){
            if(!"WorkOrder".equals(tableName) && !"Arc_WorkOrder".equals(tableName)){
                // AaaContactInfo is two hops away. REQUESTERID on the base table joins
                // AaaUserContactInfo on USER_ID, which then joins AaaContactInfo on
                // CONTACTINFO_ID. The base is Arc_WorkOrder in delete mode and WorkOrder
                // otherwise, and only AaaContactInfo is recorded as joined.
                if("AaaContactInfo".equals(tableName)){
                    String baseTableName="WorkOrder";
                    String baseColumnName="REQUESTERID";
                    if(isArchiveDelete){
                        baseTableName="Arc_WorkOrder";
                        baseColumnName="REQUESTERID";
                    }
                    String[] baseColumns= {baseColumnName};
                    String[] refColumns={"USER_ID"};
                    join1 = new Join(baseTableName,"AaaUserContactInfo",baseColumns,refColumns,1);
                          logger.log(Level.FINE,"join1  @ joinTableToSelectQuery(...) for AAACONTACTINFO.TABLE : {0}",join1);
                      sq.addJoin(join1);
                      baseColumns = new String[]{"CONTACTINFO_ID"};
                      refColumns = new String[]{"CONTACTINFO_ID"};
                      join2 = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns, refColumns, 1);
                          logger.log(Level.FINE,"join2  @ joinTableToSelectQuery(...) for AAACONTACTINFO.TABLE : {0}",join2);
                      sq.addJoin(join2);
                      tablesAlreadyJoined.put(tableName, tableName);
                }
                else if("WorkOrder_Recipients".equals(tableName)){
                    String[] baseColumns= {"WORKORDERID"};
                    String[] refColumns={"WORKORDERID"};
                    join = new Join("WorkOrder","WorkOrder_Recipients",baseColumns,refColumns,1);
                    logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for WORKORDER_RECIPIENTS.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }else if("WorkOrderToDescription".equals(tableName)){
                       String[] baseColumns= {"WORKORDERID"};
                       String[] refColumns={"WORKORDERID"};
                        join = new Join("WorkOrder","WorkOrderToDescription",baseColumns,refColumns,1);
                    logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for WORKORDERTODESCRIPTION.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }else if("WorkOrderStates".equals(tableName)){
                         String[] baseColumns= {"WORKORDERID"};
                       String[] refColumns={"WORKORDERID"};
                        join = new Join("WorkOrder","WorkOrderStates",baseColumns,refColumns,1);
                    logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for WORKORDERSTATES.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }else if("WorkOrder_Queue".equals(tableName)){
                         String[] baseColumns= {"WORKORDERID"};
                       String[] refColumns={"WORKORDERID"};
                        join = new Join("WorkOrder","WorkOrder_Queue",baseColumns,refColumns,1);
                    logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for WORKORDER_QUEUE.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }else if("Arc_WorkOrder_Recipients".equals(tableName)){
                          String[] baseColumns= {"WORKORDERID"};
                             String[] refColumns={"WORKORDERID"};
                              join = new Join("Arc_WorkOrder","Arc_WorkOrder_Recipients",baseColumns,refColumns,1);
                          logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for ARC_WORKORDER_RECIPIENTS.TABLE : {0}",join);
                          sq.addJoin(join);
                          tablesAlreadyJoined.put(tableName, tableName);
                }else if("Arc_WorkOrderToAsset".equals(tableName)){
                         String[] baseColumns= {"WORKORDERID"};
                       String[] refColumns={"WORKORDERID"};
                        join = new Join("Arc_WorkOrder","Arc_WorkOrderToAsset",baseColumns,refColumns,1);
                    logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for ARC_WORKORDERTOASSET.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }
                else if("WorkOrderToAsset".equals(tableName)){
                        String[] baseColumns= {"WORKORDERID"};
                       String[] refColumns={"WORKORDERID"};
                        join = new Join("WorkOrder","WorkOrderToAsset",baseColumns,refColumns,1);
                    logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for WORKORDERTOASSET.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }

                 else if("Arc_WorkOrderToCI".equals(tableName)){
                         String[] baseColumns= {"WORKORDERID"};
                       String[] refColumns={"WORKORDERID"};
                        join = new Join("Arc_WorkOrder","Arc_WorkOrderToCI",baseColumns,refColumns,1);
                    logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for ARC_WORKORDERTOCI.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);
                }else if("WorkOrderToCI".equals(tableName)){
                        String[] baseColumns= {"WORKORDERID"};
                       String[] refColumns={"WORKORDERID"};
                        join = new Join("WorkOrder","WorkOrderToCI",baseColumns,refColumns,1);
                  logger.log(Level.FINE,"join  @ joinTableToSelectQuery(...) for WORKORDERTOCI.TABLE : {0}",join);
                    sq.addJoin(join);
                    tablesAlreadyJoined.put(tableName, tableName);

                }else{
                    // Unknown names are rejected with an exception instead of being skipped. A
                    // rule that depends on a new table therefore needs a new branch here before
                    // the exception query can be built.
                    logger.log(Level.SEVERE,"No Tables Match  @ joinTableToSelectQuery(...) : {0}", tableName);
                    Exception e = new Exception("No Tables Match  @ joinTableToSelectQuery(...)");
                    throw e;
                }
            }
        }else{
            logger.log(Level.FINE,"{0} is already available in tablesAlreadyJoined @ joinTableToSelectQuery(...) ", tableName);
        }
         logger.log(Level.FINE,"sq  @ joinTableToSelectQuery(...) : {0}",sq);
    }

    /**
     *
     * @param isExportOperation
     *          used to identify whether the data to be pulled for export
     */
	protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
        // Starts the archived-request list query on Arc_WorkOrder with the descriptive columns
        // stored on the archived row. The method then adds UDF, project, user, template, priority
        // and VIP joins, a Range(1, 25) and a sort on WOID. The user-aware getListViewQuery
        // overload adds the criteria afterwards.
        String tableName = "Arc_WorkOrder";
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        Column woIdColumn = ARC_WORKORDER_PK_COL;
        sq.addSelectColumn(woIdColumn);
        sq.addSelectColumn(Column.getColumn(tableName, "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "RESOLVEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "COMPLETEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TIMESPENTONREQ"));
        sq.addSelectColumn(Column.getColumn(tableName, "MODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CINAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SITENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SUBCATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ITEMNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "LEVELNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTDETAILS"));
        sq.addSelectColumn(Column.getColumn(tableName, "URGENCYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "REQUESTTYPE"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSEACCEPTED"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSE_COMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASATTACHMENT"));
        sq.addSelectColumn(Column.getColumn(tableName, "SHOWNOTESTOTECH"));
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TITLE"));
        sq.addSelectColumn(Column.getColumn(tableName, "NOTIFICATIONSTATUS"));
        sq.addSelectColumn(Column.getColumn(tableName, "SERVICENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_CATALOG_TEMPLATE"));
        sq.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_FR_OVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "LAST_TECH_UPDATE"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISFCR"));

        // UDF fields shown in the list view
        HashMap<String, ArrayList<String>> udfTableColumnMap = getArcListViewUDFTablesAndColumns();

        if(!udfTableColumnMap.isEmpty()) {
        	Set<String> listViewUDFTables = udfTableColumnMap.keySet();

        	for(String udfTable : listViewUDFTables) {
        		sq.addJoin(new Join(tableName, udfTable, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        		sq.addSelectColumn(Column.getColumn(udfTable, "WORKORDERID"));

        		ArrayList<String> listViewUDFColumns = udfTableColumnMap.get(udfTable);

        		for(String udfColumn : listViewUDFColumns) {
        			sq.addSelectColumn(Column.getColumn(udfTable, udfColumn));
        		}
        	}

        }
		
        String[] baseTableColumns1 = {"WORKORDERID"};
        String[] wotoproj = {"WORKORDERID"};

        // Arc_WOToProjects is joined on WORKORDERID to expose the linked PROJECTID.
        Join projJoin = new Join("Arc_WorkOrder", "Arc_WOToProjects", baseTableColumns1, wotoproj , 1);
        sq.addJoin(projJoin);
        sq.addSelectColumn(Column.getColumn("Arc_WOToProjects", "PROJECTID"));

        String[] baseTableColumns = {"OWNERID"};
        String[] referencedTableColumns = {"USER_ID"};
        // AaaUser is joined four times, for owner, requester, creator and on-behalf-of user. Each
        // join therefore has its own alias (OwnerTable, RequesterTable, CreatorTable,
        // OBOUserTable), and FIRST_NAME is renamed per role so the four names stay apart in each
        // row.
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns, referencedTableColumns, tableName, "OwnerTable", 1);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNER_NAME"));
        
        String[] baseTableColumns3 = {"REQUESTERID"};
        String[] referencedTableColumns3 = {"USER_ID"};
        Join join3 = new Join(tableName, "AaaUser", baseTableColumns3, referencedTableColumns3, tableName, "RequesterTable", 1);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "REQUESTER_NAME"));

        
        String[] baseTableColumns4 = {"CREATEDBYID"};
        String[] referencedTableColumns4 = {"USER_ID"};
        Join join4 = new Join(tableName, "AaaUser", baseTableColumns4, referencedTableColumns4, tableName, "CreatorTable", 1);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("CreatorTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("CreatorTable", "FIRST_NAME", "CREATOR_NAME"));
        
        String[] baseTableColumns5 = {"TEMPLATEID"};
        String[] referencedTableColumns5 = {"TEMPLATEID"};
        // The template name is fetched through the TEMPLATEID stored on the archived row.
        Join join5 = new Join(tableName, "RequestTemplate_List", baseTableColumns5, referencedTableColumns5, 1);
        sq.addJoin(join5);
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
        
        // Priority id and colour are skipped for export, so export rows lack the
        // PriorityDefinition columns. The join matches on PRIORITYNAME, the priority column kept
        // on Arc_WorkOrder.
        if(!isExportOperation) {
	        String[] baseTableColumns6 = {"PRIORITYNAME"};
	        String[] referencedTableColumns6 = {"PRIORITYNAME"};
	        Join join6 = new Join(tableName, "PriorityDefinition", baseTableColumns6, referencedTableColumns6, 1);
	        sq.addJoin(join6);
	        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
	        sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR", "PriorityColor"));
        }
        
        String[] baseTableColumns7 = {"OBOID"};
        String[] referencedTableColumns7 = {"USER_ID"};
        Join join7 = new Join(tableName, "AaaUser", baseTableColumns7, referencedTableColumns7, tableName, "OBOUserTable", 1);
        sq.addJoin(join7);
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "FIRST_NAME", "OBOUSER_NAME"));
        
        
         //ONBEHALFOFVIP
        sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
        // SDUser is joined twice. The unaliased join on REQUESTERID gives the requester's
        // ISVIPUSER. The join aliased SDUSER_ONBEHALFOF on OBOID gives the on-behalf-of user's
        // flag and id, exposed as ONBEHALFOFVIP and OBUSERID.
        sq.addSelectColumn(Column.getColumn("SDUser","USERID", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER", "ISVIPUSER"));
        
        sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"OBOID"}, new String[]{"USERID"}, "Arc_WorkOrder", "SDUSER_ONBEHALFOF", 1));
        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "ISVIPUSER", "ONBEHALFOFVIP"));
        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "USERID",  "OBUSERID"));
         
        // A default Range(1, 25) and a sort on the WOID column with flag false are set here;
        // callers that page or order differently must replace them.
        Range range = new Range(1, 25);
        sq.setRange(range);

        SortColumn sc = new SortColumn(woIdColumn, false);
        sq.addSortColumn(sc);

        logger.log(Level.FINE, " getArchiveRequestsViewQuery() QUERY : {0}", sq);
        return sq;
    }
    
   /**
    * Builds a compact archived-request query whose columns carry display aliases such as
    * Requester, Owner, Group, DueBy and Status, with the request id selected twice, as WOID and
    * WORKORDERID. It sets no criteria. getWsArcRequestSQ, getServiceArcRequestSQ and
    * getWsCIArcRequestSQ start from it and add their own filter.
    */
   public SelectQuery getAssociatedIndicentsSQ() throws Exception {
        String tableName = "Arc_WorkOrder";
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        Column woIdColumn = Column.getColumn(tableName,"WORKORDERID", "WOID");
        sq.addSelectColumn(woIdColumn);
        sq.addSelectColumn(Column.getColumn(tableName,"WORKORDERID","WORKORDERID"));
        sq.addSelectColumn(Column.getColumn(tableName,"TITLE","Title"));
        
        String[] baseTableColumns3 = {"REQUESTERID"};
        String[] referencedTableColumns3 = {"USER_ID"};
        Join join3 = new Join(tableName, "AaaUser", baseTableColumns3, referencedTableColumns3, tableName, "RequesterTable", 1);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "Requester"));

        String[] baseTableColumns2 = {"OWNERID"};
        String[] referencedTableColumns2 = {"USER_ID"};
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", 1);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "Owner"));
        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME","Group"));
        sq.addSelectColumn(Column.getColumn(tableName,"DUEBYTIME", "DueBy"));
        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME", "Status"));
        sq.addSelectColumn(Column.getColumn(tableName,"CREATEDTIME", "CreatedDate"));
        sq.addSelectColumn(Column.getColumn(tableName,"CATEGORYNAME","Category"));
        sq.addSelectColumn(Column.getColumn(tableName,"PRIORITYNAME","Priority"));
        sq.addSelectColumn(Column.getColumn(tableName,"LEVELNAME","Level"));
        sq.addSelectColumn(Column.getColumn(tableName,"MODENAME","Mode"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISFCR", "ISFCR"));
        // IS_CATALOG_TEMPLATE is selected only when ServiceDeskUtil.isMSPOrSCP returns true, so
        // other callers must not expect that column.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            sq.addSelectColumn(Column.getColumn(tableName, "IS_CATALOG_TEMPLATE", "IS_CATALOG_TEMPLATE"));
        }
        // Unlike the list view, every table in the archive UDF list from RequestUDFUtil is joined
        // on WORKORDERID with all of its columns. The four boolean arguments decide which list
        // getUDFTableList returns.
        ArrayList<String> arcUDFTableList = RequestUDFUtil.getInstance().getUDFTableList(false, true, true, false);
        String[] commonColumnName = {"WORKORDERID"};
        Join udfJoin = null;
        for(String udfTableName : arcUDFTableList) {
            udfJoin = new Join(tableName, udfTableName, commonColumnName, commonColumnName, 1);
            sq.addJoin(udfJoin);
            sq.addSelectColumn(Column.getColumn(udfTableName, "*"));
        }

        // Same default Range(1, 25) and WOID sort with flag false as the list view.
        Range range = new Range(1, 25);
        sq.setRange(range);

        SortColumn sc = new SortColumn(woIdColumn, false);
        sq.addSortColumn(sc);

        logger.log(Level.FINE, " getArchiveRequestsViewQuery() QUERY : {0}", sq);
        return sq;
    }


    /**
     * Builds the query for one archived request by id. It adds the Arc_WorkOrder columns, the
     * template's UDF columns when includeUDF is true, and user, description, VIP, CI, asset,
     * deleted-asset and space joins. It then sets a criteria on WORKORDERID for id and ANDs it
     * with the current user's scope, so an empty result can mean either no such id or a request
     * outside that scope.
     */
    public SelectQuery getDetailViewQuery(Long id, boolean includeUDF) throws Exception {
        String tableName = "Arc_WorkOrder";
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(Column.getColumn(tableName,"WORKORDERID"));
        sq.addSelectColumn(Column.getColumn(tableName,"RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName,"DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn(tableName,"RESOLVEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName,"COMPLETEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName,"TIMESPENTONREQ"));
        sq.addSelectColumn(Column.getColumn(tableName,"MODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"CINAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"DEPTNAME"));
		sq.addSelectColumn(Column.getColumn(tableName,"SITENAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"CATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"SUBCATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"ITEMNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"OWNERID"));
        sq.addSelectColumn(Column.getColumn(tableName,"QUEUENAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"LEVELNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"IMPACTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"IMPACTDETAILS"));
        sq.addSelectColumn(Column.getColumn(tableName,"URGENCYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"REQUESTTYPE"));
        sq.addSelectColumn(Column.getColumn(tableName,"CLOSEACCEPTED"));
        sq.addSelectColumn(Column.getColumn(tableName,"CLOSE_COMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName,"HASATTACHMENT"));
        sq.addSelectColumn(Column.getColumn(tableName,"TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn(tableName,"FR_DUETIME"));
        sq.addSelectColumn(Column.getColumn(tableName,"SLANAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_FR_OVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName,"APPR_STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"REQUESTERID"));
        sq.addSelectColumn(Column.getColumn(tableName,"OBOID"));
        sq.addSelectColumn(Column.getColumn(tableName,"CREATEDBYID"));
        sq.addSelectColumn(Column.getColumn(tableName,"CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName,"TITLE"));
        sq.addSelectColumn(Column.getColumn(tableName,"DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn(tableName,"CLOSURECODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"CLOSURECOMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName,"SERVICENAME"));
        sq.addSelectColumn(Column.getColumn(tableName,"HASCHANGE"));
        sq.addSelectColumn(Column.getColumn(tableName,"HASPROBLEM"));
        sq.addSelectColumn(Column.getColumn(tableName,"HASCAUSEDBYCHANGE"));
        sq.addSelectColumn(Column.getColumn(tableName,"HASDEPENDENCY"));
        sq.addSelectColumn(new Column(tableName, "EMAIL_CC"));
        sq.addSelectColumn(new Column(tableName, "EDITORID"));
        sq.addSelectColumn(new Column(tableName, "LAST_TECH_UPDATE"));
        sq.addSelectColumn(Column.getColumn(tableName,"HASPROJECT"));
        sq.addSelectColumn(new Column(tableName, "ISFCR"));
        if(includeUDF) {
            // The template id is read from the archived row before the query is built, which costs
            // one extra lookup. A null template id adds no UDF columns.
            Long templateId = (Long) WorkOrderUtil.getInstance().getRequestValue(tableName, "TEMPLATEID", id, "WORKORDERID");

            if(templateId != null) {
                List<String> joinedTableList = new ArrayList<>();
                // allDynamicFields maps the udf field names of the archive_request entity to their
                // definitions, and the template's view layout for a Technician decides which
                // appear. Only keys that start with udf_ and are known dynamic fields are used, so
                // all other template fields are ignored.
                Map<String, Field> allDynamicFields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("archive_request"), "udf_fields"));
                JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
                Set<String> templateFieldsSet = templateFields.keySet();

                for(String templateFieldName : templateFieldsSet) {
                    if(templateFieldName.startsWith("udf_") && allDynamicFields.containsKey(templateFieldName)) {
                        DynamicField dynamicField = (DynamicField) allDynamicFields.get(templateFieldName);

                        // joinedTableList keeps one join per UDF table even when several fields
                        // live in it; two fields in the same table give one join, one WORKORDERID
                        // column and two field columns.
                        if(!joinedTableList.contains(dynamicField.getTableName())) {
                            joinedTableList.add(dynamicField.getTableName());
                            sq.addJoin(new Join(tableName, dynamicField.getTableName(), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                            sq.addSelectColumn(Column.getColumn(dynamicField.getTableName(), "WORKORDERID"));
                        }

                        sq.addSelectColumn(Column.getColumn(dynamicField.getTableName(), dynamicField.getColumnName()));
                    }
                }

            }
        }

        String[] baseTableColumns2 = {"OWNERID"};
        String[] referencedTableColumns2 = {"USER_ID"};
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", 1);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNER_NAME"));

        String[] baseTableColumns3 = {"REQUESTERID"};
        String[] referencedTableColumns3 = {"USER_ID"};
        Join join3 = new Join(tableName, "AaaUser", baseTableColumns3, referencedTableColumns3, tableName, "RequesterTable", 1);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "REQUESTER_NAME"));

        String[] baseTableColumns4 = {"OBOID"};
        String[] referencedTableColumns4 = {"USER_ID"};
        Join join4 = new Join(tableName, "AaaUser", baseTableColumns4, referencedTableColumns4, tableName, "OBOUserTable", 1);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "FIRST_NAME", "OBOUSER_NAME"));


        String[] baseTableColumnName = {"WORKORDERID"};
        String[] referencedTableColumnName = {"WORKORDERID"};

        // Arc_WorkOrderToDescription is joined on WORKORDERID with all of its columns.
        Join joinDescriptionTable = new Join("Arc_WorkOrder", "Arc_WorkOrderToDescription", baseTableColumnName, referencedTableColumnName, 1);
        sq.addJoin(joinDescriptionTable);
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToDescription", "*"));

           String[] baseTableColumns5 = {"REQUESTERID"};
           String[] referencedTableColumns5 = {"USERID"};
           // The requester's SDUser join is given the alias SDUser explicitly, and its USERID and
           // ISVIPUSER keep their own names in the result.
           Join join5 = new Join(tableName, "SDUser", baseTableColumns5, referencedTableColumns5, tableName, "SDUser", 1);
           sq.addJoin(join5);
           sq.addSelectColumn(Column.getColumn("SDUser", "USERID", "USERID"));
           sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));

           String[] baseTableColumns6 = {"OBOID"};
           String[] referencedTableColumns6 = {"USERID"};
           // The SDUSER_ONBEHALFOF join is added here, but its OBUSERID and ONBEHALFOFVIP columns
           // are selected further down, after the CI, asset and space joins.
           Join join6 = new Join(tableName, "SDUser", baseTableColumns6, referencedTableColumns6, tableName, "SDUSER_ONBEHALFOF", 1);
           sq.addJoin(join6);


           String[] baseTableColumns7 = {"WORKORDERID"};
           String[] referencedTableColumns7 = {"WORKORDERID"};
           // The CI mapping rows supply WOTOCIID, CIID and CINAME for the request.
           Join join7 = new Join("Arc_WorkOrder", "Arc_WorkOrderToCI", baseTableColumns7, referencedTableColumns7, 1);
           sq.addJoin(join7);
           sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WOTOCIID"));
           sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"));
           sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CIID"));
           sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CINAME"));
           String[] assetJoinBaseTable = {"WORKORDERID"};
           String[] assetTable = {"WORKORDERID"};
           Join assetIdJoin = new Join("Arc_WorkOrder", "Arc_WorkOrderToAsset", assetJoinBaseTable, assetTable, 1);
           sq.addJoin(assetIdJoin);
           sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToAsset","*"));
           
           // Arc_WOToDeletedAsset reuses the same WORKORDERID column arrays as the asset join and
           // selects all of its columns.
           Join deletedAssetJoin = new Join("Arc_WorkOrder", "Arc_WOToDeletedAsset", assetJoinBaseTable, assetTable, 1);
           sq.addJoin(deletedAssetJoin);
           sq.addSelectColumn(Column.getColumn("Arc_WOToDeletedAsset", "*"));


           Join spaceWOJoin = new Join("Arc_WorkOrder", "Arc_SpaceToWorkOrderMapping", baseTableColumns7, referencedTableColumns7, 1);
           sq.addJoin(spaceWOJoin);
           sq.addSelectColumn(Column.getColumn("Arc_SpaceToWorkOrderMapping","*"));
           sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "USERID",  "OBUSERID"));
           sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "ISVIPUSER", "ONBEHALFOFVIP"));

            // The id filter is set first, and the scope criteria is later ANDed onto it, so the
            // scope can only narrow the single-request result, never widen it.
            Criteria c = new Criteria(Column.getColumn(tableName,"WORKORDERID"), id, 0);
            sq.setCriteria(c);

            //--------------------Adding Criteria, based on the scope of the technician or requester-----------------

            Criteria scopeCriteria = null;
            // getUserType is called with equals, so it must not return null; user types other than
            // Technician and Requester get no scope filter.
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            if (userType.equals("Technician")) {
               // getTechnicianScopeCriteria returns null for an unrestricted technician. In that
               // case the task-based widening below is skipped too, since the technician is not
               // restricted in the first place.
               scopeCriteria = getTechnicianScopeCriteria(userId);
               if(scopeCriteria != null){
                   Criteria taskCriteria=null;
                  // TaskTechnicianViewRequest adds requests where the user owns an archived task.
                  // TaskGroupTechnicianViewRequest adds requests with a task in one of the user's
                  // queues. When the user holds both roles, the two conditions are ORed.
                  if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest")) { //NO I18N
                     taskCriteria=new Criteria(Column.getColumn("Arc_TaskDetails", "OWNERID"), userId, 0);
                 }
                  if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest")) { //NO I18N
                    // The queue names come from a QueueDefinition subquery filtered by
                    // HdSelectQueryUtil.getQueueCriteria for this user. That subquery is wrapped
                    // in a DerivedColumn and compared with comparator 8 against
                    // Arc_TaskDetails.QUEUENAME.
                    SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition")); //NO I18N
                    queueQry.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME")); //NO I18N
                    Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "QueueDefinition", "QUEUEID");   //NO I18N
                    queueQry.setCriteria(queueCriteria);
                    DerivedColumn column = new DerivedColumn("QUEUENAME", queueQry); //NO I18N
                    queueCriteria = new Criteria(Column.getColumn("Arc_TaskDetails", "QUEUENAME"), column, 8); //NO I18N
                    if(taskCriteria !=null){
                     taskCriteria=taskCriteria.or(queueCriteria); //NO I18N
                     }else{
                         taskCriteria= queueCriteria;
                     }
                 }
                  if(taskCriteria!=null){
                      // The task tables are joined only when taskCriteria exists, because that
                      // criteria names Arc_TaskDetails columns. The scope then becomes scope OR
                      // task condition.
                      sq.addJoin(new Join("Arc_WorkOrder","Arc_WO_ToTaskDetails",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1));    //NO I18N
                      sq.addJoin(new Join("Arc_WO_ToTaskDetails","Arc_TaskDetails",new String[] { "TASKID" }, new String[] { "TASKID" }, 1));    //NO I18N
                      scopeCriteria=scopeCriteria.or(taskCriteria);
                  }
               	}
            } else if (userType.equals("Requester")) {
               scopeCriteria = getRequsterScopeCriteria(userId);

            }
            // sq already carries the id criteria at this point, so getCriteria is not null and the
            // scope can be ANDed directly.
            if(scopeCriteria != null){
                Criteria sqCriteria = sq.getCriteria();
                sqCriteria = sqCriteria.and(scopeCriteria);
                sq.setCriteria(sqCriteria);
            }
            logger.log(Level.FINE, " getDetailViewQuery() QUERY : {0}", sq);
            return sq;
    }

    /**
     * Delegates with isdetails false, so no comment or history tables are joined.
     */
    public SelectQuery getTaskViewQuery(Long id) throws Exception {
        return getTaskViewQuery(id,false);
    }

    /**
     * Builds the task query for one archived request id, starting from Arc_WO_ToTaskDetails,
     * joined to Arc_TaskDetails, with owner and creator names from aliased AaaUser joins. When
     * isdetails is true it also joins task comments, task history and history diffs, so one task
     * can appear on several rows. isdetails is unboxed, so it must not be null.
     */
    public SelectQuery getTaskViewQuery(Long id, Boolean isdetails) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Arc_WO_ToTaskDetails"));
         sq.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails","WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails","TASKID"));

        String[] baseTableColumns1 = {"TASKID"};
        String[] referencedTableColumns1 = {"TASKID"};
        Join join1 = new Join("Arc_WO_ToTaskDetails", "Arc_TaskDetails", baseTableColumns1, referencedTableColumns1, 1);
        sq.addJoin(join1);
        // Arc_TaskDetails.TASKID is aliased TASKID_1 so it does not collide with
        // Arc_WO_ToTaskDetails.TASKID in the result.
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TASKID", "TASKID_1"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","TITLE"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","SCHEDULEDSTARTTIME")); //No i18N
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","SCHEDULEDENDTIME")); //No i18N
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ACTUALSTARTTIME")); //No i18N
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ACTUALENDTIME")); //No i18N
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","STATUSNAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","TASKTYPENAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ADDTIONAL_COST"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","QUEUENAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","PER_OF_COMPLETION"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","TASKINDEX"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ESTIMATEDEFFORTDAYS"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ESTIMATEDEFFORTHOURS"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ESTIMATEDEFFORTMINUTES"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails","ESTIMATEDEFFORT"));

        String[] baseTableColumns2 = {"OWNERID"};
        String[] referencedTableColumns2 = {"USER_ID"};
        Join join2 = new Join("Arc_TaskDetails", "AaaUser", baseTableColumns2, referencedTableColumns2, "Arc_TaskDetails", "OwnerTable", 1);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNERNAME"));

        String[] baseTableColumns3 = {"CREATEDBY"};
        String[] referencedTableColumns3 = {"USER_ID"};
        Join join3 = new Join("Arc_TaskDetails", "AaaUser", baseTableColumns3, referencedTableColumns3, "Arc_TaskDetails", "CreatorTable", 1);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("CreatorTable", "USER_ID"));
        // The creator's FIRST_NAME takes the alias CREATEDBY, the same name as the Arc_TaskDetails
        // column used for the join.
        sq.addSelectColumn(Column.getColumn("CreatorTable", "FIRST_NAME", "CREATEDBY"));
        if(isdetails){

             String[] baseTableColumns4 ={"TASKID"};
          String[] referencedTableColumns4 ={"TASKID"};
          // Comments are reached in two hops, from the task to Arc_TaskToComment on TASKID and
          // then to Arc_TaskComments on COMMENTID.
          Join join9 = new Join("Arc_TaskDetails","Arc_TaskToComment",baseTableColumns4,referencedTableColumns4,"Arc_TaskDetails","Arc_TaskToComment", 1);
          Join join4 = new Join("Arc_TaskToComment","Arc_TaskComments",new String[]{"COMMENTID"},new String[]{"COMMENTID"},"Arc_TaskToComment","Arc_TaskComments", 1);
          sq.addJoin(join9);
          sq.addJoin(join4);
          sq.addSelectColumn(Column.getColumn("Arc_TaskComments","COMMENTID"));
          sq.addSelectColumn(Column.getColumn("Arc_TaskComments","COMMENTOWNER"));
          sq.addSelectColumn(Column.getColumn("Arc_TaskComments","CREATEDTIME"));
          sq.addSelectColumn(Column.getColumn("Arc_TaskComments","COMMENT"));
          sq.addSelectColumn(Column.getColumn("Arc_TaskComments","PARENTID"));

           Join join7 = new Join("Arc_TaskDetails", "Arc_TaskDetailsHistory", baseTableColumns4,referencedTableColumns4, "Arc_TaskDetails", "Arc_TaskDetailsHistory", 1);
          sq.addJoin(join7);
          sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistory","*"));

          String[] baseTableColumns8 = {"HISTORYID"};
          String[] referencedTableColumns8 = {"HISTORYID"};
          // History diffs hang off each history row through HISTORYID, so they are joined after
          // Arc_TaskDetailsHistory.
          Join join8 = new Join("Arc_TaskDetailsHistory", "Arc_TaskDetailsHistoryDiff", baseTableColumns8,referencedTableColumns8, "Arc_TaskDetailsHistory", "Arc_TaskDetailsHistoryDiff", 1);
          sq.addJoin(join8);
          sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistoryDiff","*"));

         }
         // The filter sits on the mapping table's WORKORDERID, so every task linked to the request
         // is returned.
         Criteria c = new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"), id, 0);
         sq.setCriteria(c);
        return sq;
    }

      /**
       * Chooses an attachment query by moduleName and filters it by work order id. Every branch
       * reads the live tables, not the Arc_ ones, and ends at SDeskAttachment for id, name and
       * path. An unknown moduleName returns null, so callers must check the result.
       */
      public SelectQuery getAttachmentsQueryToArchive(String moduleName,Long id) throws Exception{
          SelectQueryImpl sq = null;
          // ArcRequest is tested by a separate if, ahead of the if/else chain that begins with
          // ArcWoResolution. Because the names differ, at most one branch assigns sq.
          if("ArcRequest".equals(moduleName)){
              sq = new SelectQueryImpl(new Table("WorkOrderAttachment"));
              sq.addSelectColumn(Column.getColumn("WorkOrderAttachment","*"));
              Join j = new Join("WorkOrderAttachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"}, 2);
              sq.addJoin(j);
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTPATH"));
              Criteria c = new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), id, 0);
              sq.setCriteria(c);
          }
          // Resolution attachments are joined straight from WoResolutionAttachment to
          // SDeskAttachment and filtered on its own WORKORDERID.
          if("ArcWoResolution".equals(moduleName)){
              sq = new SelectQueryImpl(new Table("WoResolutionAttachment"));
              sq.addSelectColumn(Column.getColumn("WoResolutionAttachment","*"));
              Join j = new Join("WoResolutionAttachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"}, 2);
              sq.addJoin(j);
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTPATH"));
              Criteria c = new Criteria(Column.getColumn("WoResolutionAttachment", "WORKORDERID"), id, 0);
              sq.setCriteria(c);  
          }
          else if("ArcNotification".equals(moduleName)){
               // Notification attachments are reached from WorkOrder through Notify_WorkOrder and
               // RequestNotify_Attachments, so each row pairs a notification with one of its
               // attachments.
               sq = new SelectQueryImpl(new Table("WorkOrder"));
               sq.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
               Join j0 = new Join("WorkOrder","Notify_WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
               sq.addJoin(j0);
               sq.addSelectColumn(Column.getColumn("Notify_WorkOrder","WORKORDERID"));
               sq.addSelectColumn(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"));
               Join j1 = new Join("Notify_WorkOrder","RequestNotify_Attachments",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"}, 1);
               sq.addJoin(j1);
               sq.addSelectColumn(Column.getColumn("RequestNotify_Attachments","ATTACHMENTID"));
               sq.addSelectColumn(Column.getColumn("RequestNotify_Attachments","NOTIFICATIONID"));
               Join j2 = new Join("RequestNotify_Attachments","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"}, 2);
               sq.addJoin(j2);
               sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
               sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
               sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTPATH"));
               Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0);
               sq.setCriteria(c);
          }
          else if("ArcTask".equals(moduleName)){
               // Task attachments pass through WorkOrderToTaskDetails, TaskDetails and
               // TaskAttachments, with the filter on the mapping table's WORKORDERID.
               sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
               sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"));
               sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","TASKID"));

               Join j0 = new Join("WorkOrderToTaskDetails","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"}, 1);
               sq.addJoin(j0);
               sq.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));

               Join j1 = new Join("TaskDetails","TaskAttachments",new String[]{"TASKID"},new String[]{"TASKID"}, 2);
               sq.addJoin(j1);
               sq.addSelectColumn(Column.getColumn("TaskAttachments","TASKID"));
               sq.addSelectColumn(Column.getColumn("TaskAttachments","ATTACHMENTID"));

               Join j2 = new Join("TaskAttachments","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"}, 2);
               sq.addJoin(j2);
               sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
               sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
               sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTPATH"));
               Criteria c = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), id, 0);
               sq.setCriteria(c);
          }
          else if("ArcNotes".equals(moduleName)){
              // Note attachments pass through WorkOrderNotes, Notes and NotesAttachment, filtered
              // on WorkOrderNotes.WORKORDERID.
              sq = new SelectQueryImpl(new Table("WorkOrderNotes"));
              sq.addSelectColumn(Column.getColumn("WorkOrderNotes","WORKORDERID"));
              sq.addSelectColumn(Column.getColumn("WorkOrderNotes","NOTESID"));
              Join j0 = new Join("WorkOrderNotes","Notes",new String[]{"NOTESID"},new String[]{"NOTESID"}, 1);
              sq.addJoin(j0);
              sq.addSelectColumn(Column.getColumn("Notes","NOTESID"));

              Join j1 = new Join("Notes","NotesAttachment",new String[]{"NOTESID"},new String[]{"NOTESID"}, 2);
              sq.addJoin(j1);
              sq.addSelectColumn(Column.getColumn("NotesAttachment","NOTESID"));
              sq.addSelectColumn(Column.getColumn("NotesAttachment","ATTACHMENTID"));

              Join j2 = new Join("NotesAttachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"}, 2);
              sq.addJoin(j2);
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
              sq.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTPATH"));
              Criteria c = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), id, 0);
              sq.setCriteria(c);
          }
          return sq;
      }
      
    /**
     * Narrows the associated-request query to requests linked to one asset. wsId is parsed as a
     * long, so a non-numeric value throws NumberFormatException before the query is changed.
     */
    public SelectQuery getWsArcRequestSQ(String wsId) throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        Long ciid = Long.parseLong(wsId);
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToAsset", "WOTOASSETID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToAsset", "WORKORDERID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"));
        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderToAsset", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        // Any criteria already on the base query is kept by ANDing. The base built by
        // getAssociatedIndicentsSQ in this class sets none, so the first branch applies unless an
        // override adds one.
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"), ciid, 0));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"), ciid, 0)));
        }
        return mappingSql;
    }

    /**
     * Filters the associated-request query on Arc_WorkOrder.SERVICENAME for the given name; no
     * join is needed because the name is stored on the archived row.
     */
    public SelectQuery getServiceArcRequestSQ(String service) throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), service, 0));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), service, 0)));
        }
        return mappingSql;
    }
    
    
  /**
   * Builds the archived-request list query for one user. getListViewQuery(boolean) supplies
   * columns and joins. The criteria is then taken from the search text or, failing that, the
   * filter view, narrowed by the global view, and finally ANDed with the user's scope. Only
   * Technician and Requester user types get a query; for any other type sq stays null.
   */
  public SelectQuery getListViewQuery(Long userId,String userType,String filterViewName,String globalViewName, String searchText,boolean isExportOperation) throws Exception{
        SelectQuery sq = null;

        if (userType != null && (userType.equals("Technician") || userType.equals("Requester"))) {
            sq = getListViewQuery(isExportOperation);
            Criteria finalCriteria = null;
            // Search text takes precedence: when it is present the filter view is not consulted,
            // though the global view and the scope still apply.
            if (searchText != null) {
                finalCriteria = getArcWOSearchCriteria(searchText);
            } else if (filterViewName != null) {
                Criteria ownerCrit = null;
                if (userType.equals("Technician")) {
                    // Filter names containing _QUEUE select by queue. For example, Network_QUEUE
                    // gives a QUEUENAME criteria for Network, and ALL_QUEUE takes the special case
                    // in getFilterViewQueueCriteria.
                    if(filterViewName.indexOf("_QUEUE")!= -1){
                        Criteria filterViewQueueCriteria = getFilterViewQueueCriteria(userId,filterViewName);
                        if(filterViewQueueCriteria != null){
                            finalCriteria = filterViewQueueCriteria;
                        }
                    }
                    else{
                       Criteria statusCriteria = getStatusCrieriaForFilterView(filterViewName);
                        // The _User views restrict to the technician as owner, plus the status
                        // filter. For example, All_Pending_User gives OWNERID for the user AND the
                        // pending-status criteria. Names outside the six listed views fall to
                        // owner only, without a status filter.
                        if (filterViewName.equals("All_Pending_User") || filterViewName.equals("All_Completed_User") || filterViewName.equals("All_User")) {
                            ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), userId, 0);
                            if(statusCriteria != null){
                                ownerCrit = ownerCrit.and(statusCriteria);
                            }
                            finalCriteria = ownerCrit;
                        }

                         else if (filterViewName.equals("All_Pending") || filterViewName.equals("All_Completed") ||filterViewName.equals("All_Requests")) {
                               // All_Requests contains neither Pending nor Completed, so it gets
                               // no status filter and no criteria here. The same happens to
                               // All_Pending or All_Completed when no matching statuses exist.
                               if(statusCriteria != null){
                                finalCriteria = statusCriteria;
                              }
                       }
                        else{
                            ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), userId, 0);
                            finalCriteria = ownerCrit;
                        }
                    }
                } else {
                 // Requesters take their view criteria from getFilterViewRequesterCriteria, with
                 // the status filter derived from the view name.
                 Criteria statusCriteria = getStatusCrieriaForFilterView(filterViewName);
                    finalCriteria = getFilterViewRequesterCriteria(userId,filterViewName,statusCriteria);                    
                }
            }
            // Service_Requests keeps rows with IS_CATALOG_TEMPLATE TRUE and Incident_Requests
            // keeps rows with FALSE; any other global view name adds nothing.
            if (globalViewName != null){
                if (globalViewName.equals("Service_Requests")){
                    if (finalCriteria != null){
                        finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0));
                    } else {
                        finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);
                    }
                } else if (globalViewName.equals("Incident_Requests")){
                    if (finalCriteria != null){
                        finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0));
                    } else {
                        finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0);
                    }
                }
            }
            // setCriteria is skipped when nothing was chosen, leaving the base query unfiltered
            // before the scope is applied.
            if (finalCriteria != null) {
                sq.setCriteria(finalCriteria);
            }

            Criteria scopeCriteria = null;
            // Technicians are scoped only when isRestrictedAccess is true. Requesters are always
            // scoped except in the Updated_By_Me view, whose filter is not combined with the
            // requester scope.
            if (userType.equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                scopeCriteria = getTechnicianScopeCriteria(userId);
            } else if (userType.equals("Requester") && !"Updated_By_Me".equals(filterViewName)) {
                scopeCriteria =  getRequsterScopeCriteria(userId);
            }
            // The scope is ANDed onto the view criteria, or becomes the criteria by itself when
            // the view chose none.
            if (scopeCriteria != null) {
                Criteria sqCriteria = sq.getCriteria();
                if (sqCriteria != null) {
                    sqCriteria = sqCriteria.and(scopeCriteria);
                } else {
                    sqCriteria = scopeCriteria;
                }
                sq.setCriteria(sqCriteria);
            }
        }
        
        Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE, "Archive List view query {0}::<-> ", RelationalAPI.getInstance().getSelectSQL(sq));
        
        return sq;
    }

  /**
   * Returns only the user scope for archived requests, built by the same helpers as the list and
   * detail queries. userType must not be null, and types other than Technician and Requester give
   * null.
   */
  public Criteria getArchiveListViewCritForChange(Long userId, String userType) throws Exception {
        Criteria finalCriteria = null, scopeCriteria = null;
        if (userType.equals("Technician")) {
            scopeCriteria = getTechnicianScopeCriteria(userId);
        } else if (userType.equals("Requester")) {
            scopeCriteria = getRequsterScopeCriteria(userId);
        }
        return scopeCriteria;
    }

     /**
      * Turns a queue filter key into a QUEUENAME criteria on Arc_WorkOrder. ALL_QUEUE uses
      * comparator 1 with a null value. Any other key keeps the text before the first _QUEUE, so
      * Hardware_QUEUE gives Hardware. A key without _QUEUE would give substring an end of -1 and
      * throw StringIndexOutOfBoundsException.
      */
     private Criteria getFilterViewQueueCriteria(Long userID, String filterKey) throws Exception{
        int idx ;
        String queueStr = null;
        Criteria filterViewQueueCriteria = null;
        if("ALL_QUEUE".equals(filterKey)){
                filterViewQueueCriteria =  new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueStr, 1);
        }else{
                idx = filterKey.indexOf("_QUEUE");
                queueStr = filterKey.substring(0, idx);
                filterViewQueueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueStr, 0);
        }
        return filterViewQueueCriteria;
    }

    /**
     * Returns the archived-request scope for a technician, or null when no restriction applies.
     * The restriction is used only for a user without SDAdmin who holds Restrict site access. It
     * always includes requests the technician owns or raised, widened by the first held role among
     * ViewScopedReq, ViewQueueReq and ViewAssociatedSiteData. A restricted technician with none of
     * those three roles also gets null.
     */
    public Criteria getTechnicianScopeCriteria(Long technicianId) throws Exception {
        Criteria technicianScopeCriteria = null;
        // The roles come from AuthUtil's current credential, which takes no user argument, while
        // the criteria themselves are built for technicianId.
        Credential cred = AuthUtil.getUserCredential();
        List roles = cred.getRoles();
        Criteria finalCrit = null;
        Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), technicianId, 0);
        Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), technicianId, 0);
        technicianScopeCriteria = ownerCrit.or(requesterCrit);
        if (!roles.contains("SDAdmin") && roles.contains("Restrict site access")) {
            // ViewScopedReq wins even when the queue or site roles are also held, limiting the
            // scope to owned or raised requests.
            if (roles.contains("ViewScopedReq")) {
                finalCrit = technicianScopeCriteria;
            } else {
                if (roles.contains("ViewQueueReq")) {
                    // The subquery lists names of non-deleted queues linked to the technician
                    // through Queue_Technician, narrowed by MDHSettings.updateHelpdeskCriteria. It
                    // is compared with comparator 8 against Arc_WorkOrder.QUEUENAME and then ANDed
                    // with the technician's site criteria.
                    SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition")); //NO I18N
                    Join queueDefJoin = new Join("QueueDefinition","Queue_Technician",new String[]{"QUEUEID"},new String[]{"QUEUEID"},1); //NO I18N
                    queueQry.addJoin(queueDefJoin);
                    Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, 0); //NO I18N
                    queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0)); //NO I18N
                    queueQry.setCriteria(queueCriteria);
                    queueQry.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME")); //NO I18N
                    MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);
                    DerivedColumn column = new DerivedColumn("QUEUENAME", queueQry); //NO I18N
                    queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), column, 8); //NO I18N

                    Criteria siteCriteria = getSiteCriteria(technicianId,"Technician");
                    queueCriteria = queueCriteria.and(siteCriteria);
                    Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE, "Inside getQueueCriteria @ getQueueCriteria >> {0}", queueCriteria);
                    technicianScopeCriteria = technicianScopeCriteria.or(queueCriteria);
                    finalCrit = technicianScopeCriteria;
                } else if (roles.contains("ViewAssociatedSiteData")) {
                    Criteria siteCriteria = getSiteCriteria(technicianId,"Technician");
                    // With ViewAssociatedSiteData, requests at the technician's sites are ORed in
                    // only when a site criteria was found; otherwise the scope stays owner or
                    // requester.
                    if(siteCriteria != null)
                        technicianScopeCriteria = technicianScopeCriteria.or(siteCriteria);
                    finalCrit = technicianScopeCriteria;
                }
            }
        } else {
            finalCrit = null;
        }
        Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE, "Inside getTechnicianScopeCriteria @ finalCrit >> {0}", finalCrit);
        return finalCrit;
    }

    /**
     * Scopes a requester to archived requests raised by them or on their behalf, through
     * REQUESTERID or OBOID. When a UserManager row exists for the user,
     * modifyScopeCriteriaForManagerRole may then widen or drop that scope according to
     * MANAGERROLE.
     */
    protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {
        Criteria requesterScopeCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), requesterId, 0);
        Criteria oboUserScopeCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "OBOID"), requesterId, 0);
        if (oboUserScopeCriteria != null) {
            requesterScopeCriteria = requesterScopeCriteria.or(oboUserScopeCriteria);
        }
        Criteria cr = new Criteria(Column.getColumn("UserManager","USERID"), requesterId, 0);
        DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", cr);
        if (!deptDO.isEmpty()) {
            // Only the first UserManager row's MANAGERROLE is read. It must not be null, because
            // modifyScopeCriteriaForManagerRole unboxes it in its comparisons.
            Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
            requesterScopeCriteria = modifyScopeCriteriaForManagerRole(requesterScopeCriteria, requesterId, managerRole);
        }
        return requesterScopeCriteria;
    }

    /**
     * Adjusts the requester scope by manager role. Role 1 ORs in department AND site, but only
     * when both are found. Role 2 ORs in the site when found. Role 4 returns null, which the list
     * and detail queries treat as no scope filter. Any other value returns the scope unchanged.
     * Example: role 2 with site Main gives (REQUESTERID or OBOID) OR SITENAME for Main.
     */
    protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long requesterId, Integer managerRole) throws Exception {
          if (managerRole == 1) {
        Criteria siteCriteria = getSiteCriteria(requesterId,"Requester");
        Criteria departmentCriteria = getDeptCriteria(requesterId,"Requester");
        if(departmentCriteria != null && siteCriteria != null)
            requesterScopeCriteria = requesterScopeCriteria.or(departmentCriteria.and(siteCriteria));
     } else if (managerRole == 2) {
          Criteria siteCriteria = getSiteCriteria(requesterId,"Requester");
          if(siteCriteria != null){
            requesterScopeCriteria = requesterScopeCriteria.or(siteCriteria);
          }
     } else if (managerRole == 4) {
            requesterScopeCriteria = null;
     }
       return  requesterScopeCriteria;
    }

    /**
     * Handles only Requester. The user's department id is resolved to its DEPTNAME through
     * DepartmentDefinition, and Arc_WorkOrder.DEPTNAME is compared by that name, with false as the
     * fourth argument. The result is null when the type differs, the user has no department, or no
     * name is found.
     */
    private Criteria getDeptCriteria(Long userId,String userType)throws Exception{
        Criteria userDeptCriteria = null;
        if(userType.equals("Requester")){
            Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(userId);
            if(userDeptID != null){
                Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptID, 0);
                String deptName = (String)DBUtilities.getInstance().getResultObject("DepartmentDefinition", c, "DEPTNAME");
                if(deptName != null)
                    userDeptCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), deptName , 0,false);
            }
        }
        Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE," userDeptCriteria @ getDeptCriteria >> {0}",userDeptCriteria);
        return userDeptCriteria;
    }
     /**
      * Technicians get a name-based criteria on Arc_WorkOrder.SITENAME from TechSiteMappingUtil.
      * Requesters get their site id from getRequesterSite, resolved to the SDOrganization NAME and
      * compared against SITENAME. Any other type, a missing site or a missing name gives null.
      */
     private Criteria getSiteCriteria(Long userId,String userType)throws Exception{
       	Criteria userSiteCriteria = null;
        String tableName = "Arc_WorkOrder";
        String columnName = "SITENAME";
       	if(userType.equals("Technician")){
            userSiteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaViaName(userId, tableName, columnName);
   		}
                else if(userType.equals("Requester")){
      		Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(userId);
      		if(userSiteID != null){
	      		Criteria c = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userSiteID, 0);
	      		String siteName = (String)DBUtilities.getInstance().getResultObject("SDOrganization", c, "NAME");
                if(siteName != null)
                    userSiteCriteria = new Criteria(Column.getColumn(tableName, columnName), siteName , 0,false);
      		}
   		}
       	Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE," getSiteCriteria @ getSiteCriteria >> {0}",userSiteCriteria);
     	return userSiteCriteria;
    }

    private Criteria getArcWOSearchCriteria(String inputSearchText)throws Exception{
        // Each text column gets a comparator-2 criteria, with false as the fourth argument,
        // against the input wrapped in asterisks, and all of them are ORed; for abc the value is
        // *abc*.
        String searchText = "*"+inputSearchText+"*"; // No i18N
        Long numericVal = null;
        Double decimalVal = null;
        try{
            numericVal= new Long(inputSearchText);
        }
        catch(Exception ex){
            numericVal=null;
        }
        try{
              decimalVal = new Double(inputSearchText);
           }
           catch(Exception ex){
               decimalVal=null;
        }

        Criteria searchCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "TITLE"), searchText, 2,false);
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "MODENAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "CINAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "CATEGORYNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SUBCATEGORYNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "ITEMNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "LEVELNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "IMPACTNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "IMPACTDETAILS"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "URGENCYNAME"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTTYPE"), searchText, 2,false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), searchText, 2,false));
        
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("ColumnAliases");
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(inputSearchText);
        // A pure digit string is also matched against the request id, so 1024 searches the text
        // columns for *1024* and WORKORDERID for 1024. The pattern checks digits but not size. A
        // digit string beyond the long range passes it, then new Long throws
        // NumberFormatException, which leaves the method.
        if(matcher.matches()){
            searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"),new Long(inputSearchText), 0));
        }
    return searchCriteria;
    }

    /**
     * Pending is checked before Completed, so a name containing both uses the pending statuses. A
     * name with neither yields null, meaning no status filter.
     */
    private Criteria getStatusCrieriaForFilterView(String filterViewName) throws Exception {
        Criteria resultCriteria = null;
        if(filterViewName.indexOf("Pending")>-1){
            resultCriteria = getArcWOPendingCriteria();
        }else if(filterViewName.indexOf("Completed")>-1){
            resultCriteria = getArcWOCompletedCriteria();
        }
        Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE, " resultCriteria @ getStatusCrieriaForFilterView >> {0}", resultCriteria);
        return resultCriteria;
    }

    /**
     * Loads the STATUSNAME of each StatusDefinition row whose ISPENDING is true and compares
     * Arc_WorkOrder.STATUSNAME against that array with comparator 8. Archived rows are therefore
     * matched by status name, and with no such statuses the result is null.
     */
    private Criteria getArcWOPendingCriteria() throws Exception{
        Criteria pendingCriteria = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
            sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
            Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
            sql.setCriteria(c);
            DataObject statusDO = DataAccessUtil.getInstance().get(sql);
            if (!statusDO.isEmpty() && statusDO.containsTable("StatusDefinition") && statusDO.size("StatusDefinition")>0) {
                int count = statusDO.size("StatusDefinition");
                // The array is sized from the row count and then filled from the STATUSNAME
                // iterator of the same DataObject, so both reflect the same set of rows.
                String [] stausValues = new String[count];
                int idx = 0;
                Iterator statusItr = statusDO.get("StatusDefinition","STATUSNAME");
                while(statusItr.hasNext()){
                    stausValues[idx++] = (String)statusItr.next();
                }
                pendingCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), stausValues, 8);
        }
        Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE, " getArcWOPendingCriteria @ getArcWOPendingCriteria >> {0}", pendingCriteria);
    return pendingCriteria;
    }

    /**
     * Mirrors getArcWOPendingCriteria with ISPENDING false, giving a criteria over the non-pending
     * status names, or null when there are none.
     */
    private Criteria getArcWOCompletedCriteria() throws Exception{
        Criteria completedCriteria = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
        sql.setCriteria(c);
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);
        if (!statusDO.isEmpty() && statusDO.containsTable("StatusDefinition") && statusDO.size("StatusDefinition")>0) {
            int count = statusDO.size("StatusDefinition");
            String [] stausValues = new String[count];
            int idx = 0;
            Iterator statusItr = statusDO.get("StatusDefinition","STATUSNAME");
            while(statusItr.hasNext()){
                stausValues[idx++] = (String)statusItr.next();
            }
            completedCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), stausValues, 8);
        }
        Logger.getLogger(SDArchiveQueryUtil.class.getName()).log(Level.FINE, " completedCriteria @ getArcWOCompletedCriteria >> {0}", completedCriteria);
        return completedCriteria;
    }
    /**
     * Like getWsArcRequestSQ, but assetid goes into the criteria as a string without parsing, and
     * every Arc_WorkOrderToAsset column is selected.
     */
    public SelectQuery getWsCIArcRequestSQ(String assetid) throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToAsset", "*"));
        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderToAsset", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"), assetid, 0));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"), assetid, 0)));
        }
        return mappingSql;
    }
    /**
     * Chooses the requester's view filter by the first matching rule: _Department, then _Site,
     * then _All outside MSP or SCP, then Updated_By_Me, else the user's own requests. The
     * department and site cases add the status criteria when both exist. They give null when the
     * user's department or site cannot be resolved.
     */
    protected Criteria getFilterViewRequesterCriteria(Long userId, String filterViewName, Criteria statusCriteria)throws Exception{
        Criteria finalCriteria = null;
        if(filterViewName.indexOf("_Department") != -1 ){
            Criteria requesterDeptCriteria = getDeptCriteria(userId,"Requester");
    	    if(requesterDeptCriteria != null && statusCriteria != null){
    		    requesterDeptCriteria = requesterDeptCriteria.and(statusCriteria);
    	    }
    	    if(requesterDeptCriteria != null)
              	finalCriteria= requesterDeptCriteria;
    	}else if(filterViewName.indexOf("_Site") != -1){
            Criteria requesterSiteCriteria = getSiteCriteria(userId,"Requester");
     		if(requesterSiteCriteria != null && statusCriteria != null){
      			requesterSiteCriteria = requesterSiteCriteria.and(statusCriteria);
     		}
     		if(requesterSiteCriteria != null)
     			finalCriteria= requesterSiteCriteria;
            }else if(!ServiceDeskUtil.isMSPOrSCP() && filterViewName.indexOf("_All") != -1){
               finalCriteria = statusCriteria;
            }else  if(filterViewName.equals("Updated_By_Me")){
               finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "EDITORID"), userId, 0);
            }else{
               Criteria requesterCriteria  =  new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), userId, 0);
               if(statusCriteria != null){
        	        requesterCriteria = requesterCriteria.and(statusCriteria);
               }
               finalCriteria = requesterCriteria;
        }
        // The OBOID criteria is ORed in whenever a filter was chosen, without the status filter.
        // For example, My_Pending becomes (REQUESTERID for the user AND the pending-status
        // criteria) OR OBOID for the user. A null finalCriteria stays null.
        Criteria oboUserCriteria = null;
        oboUserCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "OBOID"), userId, 0);
        if(oboUserCriteria != null){
            if(finalCriteria != null){
        	    finalCriteria = (finalCriteria.or(oboUserCriteria));
            }
        }
        return finalCriteria;
    }
    
    /**
     * Returns a map from archive UDF table name to the columns shown in the list view, kept under
     * the cache key ARC_RLV_UDF_TABLE_COLUMN_MAPPING. The cache is read again inside
     * synchronized(this), so concurrent callers on this shared instance do not both build the map.
     */
    private HashMap<String, ArrayList<String>> getArcListViewUDFTablesAndColumns() throws Exception {
    	HashMap<String, ArrayList<String>> tableColumnMapping = (HashMap) CacheUtil.getFromCache("ARC_RLV_UDF_TABLE_COLUMN_MAPPING");
    	
    	if(tableColumnMapping == null) {
    		synchronized (this) {
    			tableColumnMapping = (HashMap) CacheUtil.getFromCache("ARC_RLV_UDF_TABLE_COLUMN_MAPPING");
    			
    			if(tableColumnMapping == null) {
    				tableColumnMapping = new HashMap();
    				String workOrderFieldsTableName = "WorkOrder_Fields"; //No I18N
    		        String serviceCatalogFieldsTableName = "ServiceCatalog_Fields"; //No I18N
    		        Long helpdeskId = MDHThreadLocal.getHelpdesk();

    		        // For a helpdesk other than the default, the old table names carry its id as a
    		        // suffix; for helpdesk 5 they become WorkOrder_Fields_5 and
    		        // ServiceCatalog_Fields_5.
    		        if(!MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId)){
    		            workOrderFieldsTableName = workOrderFieldsTableName+"_"+helpdeskId.toString();
    		            serviceCatalogFieldsTableName = serviceCatalogFieldsTableName+"_"+helpdeskId.toString();
    		        }

    		        SelectQuery mappingSQL = new SelectQueryImpl(Table.getTable("RequestUDFMigrationMapping"));
    		        mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "MAPPINGID"));
    		        mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "NEWTABLENAME"));
    		        mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "NEWCOLUMNNAME"));

    		        // Mapping rows whose OLDTABLENAME is either of the two names are read, using
    		        // the or overload that takes column, value and comparator directly.
    		        Criteria critera = new Criteria(Column.getColumn("RequestUDFMigrationMapping", "OLDTABLENAME"), workOrderFieldsTableName, 0);
    		        critera = critera.or(Column.getColumn("RequestUDFMigrationMapping", "OLDTABLENAME"), serviceCatalogFieldsTableName, 0);

    		        mappingSQL.setCriteria(critera);

    		        DataObject mappingDO = DataAccessUtil.getInstance().get(mappingSQL);

    		        if(mappingDO.containsTable("RequestUDFMigrationMapping")) {
    		        	Iterator iterator = mappingDO.getRows("RequestUDFMigrationMapping");

    		        	while(iterator.hasNext()) {
    		        		Row mappingRow = (Row) iterator.next();
    		        		// Each new table name is prefixed with Arc_ to name the archive table,
    		        		// and its columns are grouped under that key. A row with NEWTABLENAME
    		        		// T and NEWCOLUMNNAME C adds C to the list for Arc_T, creating the
    		        		// list on first sight of that table.
    		        		String newTableName = "Arc_" + mappingRow.getString("NEWTABLENAME"); //No I18N
    		        		String newColumnName = mappingRow.getString("NEWCOLUMNNAME"); //No I18N

    		        		if(!tableColumnMapping.containsKey(newTableName)) {
    		        			tableColumnMapping.put(newTableName, new ArrayList());
    		        		}

    		        		tableColumnMapping.get(newTableName).add(newColumnName);
    		        	}

    		        }

    		        ArrayList<String> dependentTables = new ArrayList();
    		        dependentTables.add("RequestUDFMigrationMapping");

    		        // The map is cached even when empty, registered with
    		        // RequestUDFMigrationMapping as its dependent table. An empty result is
    		        // therefore not rebuilt on every call, and the list view then adds no UDF
    		        // joins.
    		        CacheUtil.addToCache("ARC_RLV_UDF_TABLE_COLUMN_MAPPING", tableColumnMapping, dependentTables);
    			}
    		}
    	}

    	return tableColumnMapping;
    }
}
