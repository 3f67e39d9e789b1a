/*
 * Builds the hardware-change PDF for one AUDITTOKEN. A single query joins each HwAuditHistory row
 * to its AuditHistory row and to that audit's SystemInfo row, and filters on the auditToken
 * property. The loop then looks each change's audit and system rows up again inside the fetched
 * DataObject and writes one five-cell table row per change. The instance keeps only the user id,
 * which is registered with ReportUtil before the query runs. The PDF is written into an in-memory
 * stream that is returned once the document is closed.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The inventory audit's report by workstation: the hardware changes (HwAuditHistory) that the audits of one scan
 * run (their AUDITTOKEN) found, with each workstation's name, as a PDF.
 */
public class AuditReportUtil {

    /**
     * The user whose properties are registered on ReportUtil at the start of each report.
     */
    private final Long userId;

    public AuditReportUtil(Long userId) {
        this.userId = userId;
    }

    /**
     * The report of the audits of the run (properties: auditToken) as a PDF; the properties are the user's report
     * properties (ReportUtil) while it is made. The first argument, a report's template, is not used: the report
     * has one layout.
     */
    public ByteArrayOutputStream generateCompiledReport(Object template, Properties properties) throws Exception {
        // Done before the query and the PDF are built, so the user's properties are in place on
        // the shared ReportUtil for the whole run.
        ReportUtil.getInstance().setUserProperties(userId, properties);
        SelectQuery query = new SelectQueryImpl(Table.getTable("HwAuditHistory"));
        // An inner join, so a change whose AUDITID has no AuditHistory row is left out. The join
        // is also needed because the token filter sits on AuditHistory, not on the change rows.
        query.addJoin(new Join("HwAuditHistory", "AuditHistory", new String[]{"AUDITID"}, new String[]{"AUDITID"}, Join.INNER_JOIN));
        // A left join, so a change still appears when its audit's workstation has no SystemInfo
        // row.
        query.addJoin(new Join("AuditHistory", "SystemInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN));
        // All columns of the three tables are selected so that the DataObject holds rows of each
        // table, which the loop looks up by AUDITID and WORKSTATIONID.
        for (String table : new String[]{"HwAuditHistory", "AuditHistory", "SystemInfo"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("AuditHistory", "AUDITTOKEN"), properties.getProperty("auditToken"), 0));
        query.addSortColumn(new SortColumn(Column.getColumn("AuditHistory", "WORKSTATIONID"), true));
        DataObject changes = DBUtilities.getInstance().getRows(query);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        // The writer is bound to the stream before open, so everything added to the document ends
        // up in out.
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(SDDataManager.getInstance().getProductName() + " - Inventory audit changes by workstation"));
        // Relative widths summing to 17, so each of the two value columns gets 4/17 of the table
        // width and each other column 3/17.
        PdfPTable table = new PdfPTable(new float[]{3, 3, 3, 4, 4});
        for (String header : new String[]{"Workstation", "Table", "Column", "Old value", "New value"}) {
            table.addCell(header);
        }
        // When no change matched, the DataObject may lack the HwAuditHistory table; the empty
        // iterator then yields a table with only the header row.
        for (Iterator<?> rows = changes.containsTable("HwAuditHistory") ? changes.getRows("HwAuditHistory") : java.util.Collections.emptyIterator(); rows.hasNext(); ) {
            Row change = (Row) rows.next();
            // Looks the audit up among the rows already fetched, by the change's AUDITID, with no
            // further query.
            Row audit = changes.getRow("AuditHistory", new Criteria(Column.getColumn("AuditHistory", "AUDITID"), change.get("AUDITID"), 0));
            // Without an audit there is no WORKSTATIONID to match, so the system row stays null.
            Row system = audit == null ? null : changes.getRow("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), audit.get("WORKSTATIONID"), 0));
            // Uses the workstation's name when its SystemInfo row exists, otherwise the audit's
            // raw WORKSTATIONID, and an empty cell when the audit is missing too.
            table.addCell(text(system == null ? audit == null ? null : audit.get("WORKSTATIONID") : system.get("WORKSTATIONNAME")));
            table.addCell(text(change.get("TABLENAME")));
            table.addCell(text(change.get("COLUMNNAME")));
            table.addCell(text(change.get("COLUMNOLDVALUE")));
            table.addCell(text(change.get("COLUMNVALUE")));
        }
        document.add(table);
        // The PDF in out is complete only after close, so the stream is returned after this call.
        document.close();
        return out;
    }

    /**
     * Turns null into an empty string, so a missing value gives an empty cell rather than the text
     * "null".
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
