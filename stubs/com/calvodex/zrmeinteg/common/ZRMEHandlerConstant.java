/*
 * Stand-in for the reports integration's framework (com.calvodex.zrmeinteg, a host: the reporting
 * service and its upload tool are not rebuilt): the names the integration's files share: the
 * operations recorded, and its files under the server's zreports folder.
 */
package com.calvodex.zrmeinteg.common;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ZRMEHandlerConstant {

    public static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;

    /** The integration's folder under the server's root. */
    public static final String ZREPORTS = File.separator + "zreports";
    public static final String CONFIG_RECORDS_TABLES_XML = File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordsTables.xml";
    public static final String DATABASE_SQL_QUERIES_XML_PATH = File.separator + "conf" + File.separator + "DatabaseSQLQueries.xml";
    public static final String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH = File.separator + "conf" + File.separator + "DatabaseSQLQueries_Reference.xml";
    public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH = File.separator + "logs" + File.separator + "uploadstatus.xml";
    public static final String FILE_PROCESSING_ORDER_FILE = File.separator + "conf" + File.separator + "FileProcessingOrder.json";
    public static final String ZRME_NEWMODULES_PATH = File.separator + "newmodules";
    public static final String ZRME_NEWCHANGES_PROCESSED_PATH = "newmodules" + File.separator + "processed";
    public static final String ZRME_MIGRATION_PATH = File.separator + "migration";
    public static final String ZRME_MIGRATION_PROCESSED_PATH = "migration" + File.separator + "processed";

    /** The new module files that are processed only where the module (its API name) exists: none. */
    public static final Map<String, String> DISABLE_MODULE_XML_PROCESSING = Collections.emptyMap();
    /** The fields, by module, whose lookup is compared by e-mail address (none). */
    public static final Map<String, List<String>> EMAILIDINCLUDEFIELDS = Collections.emptyMap();
    public static final String report_server_product_name = "Analytics";

    /** The name of the reporting database of the service desk's analytics. */
    public static final String ME_SERVICEDESK_PLUS_ANALYTICS = "Service Desk Analytics";
    /** The account that owns the reporting service's templates: none is known here. */
    public static final String ZROP_TPLT_EMAILID = "";
}
