/*
 * Opens a whole workbook from the stream and hands out one sheet's rows in turn, each as a vector
 * of the texts its cells show; close releases the workbook.
 */
package com.calvodex.servicedesk.imports;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Reads the rows of a sheet of an Excel import file (xls or xlsx), each cell as the text it shows. */
public class ExcelReader implements ImportFileReader {

    private final Workbook workbook;
    private final Iterator<Row> rows;
    private final DataFormatter formatter = new DataFormatter();

    public ExcelReader(InputStream in, int sheetIndex) throws Exception {
        // The stream is closed once the workbook is built, whether or not building it failed.
        try (InputStream input = in) {
            this.workbook = WorkbookFactory.create(input);
        } catch (Exception e) {
            throw new ExcelException("The file is no workbook", 5002, e);
        }
        // An index outside the sheets, such as 2 in a two-sheet file, fails as 5001, closing the
        // workbook the caller never receives.
        if (sheetIndex < 0 || sheetIndex >= workbook.getNumberOfSheets()) {
            workbook.close();
            throw new ExcelException("The workbook has no sheet " + sheetIndex, 5001, null);
        }
        this.rows = workbook.getSheetAt(sheetIndex).rowIterator();
    }

    @Override
    public Vector getAllFieldsInLine() {
        if (!rows.hasNext()) {
            return null;
        }
        Row row = rows.next();
        Vector<String> fields = new Vector<>();
        // getLastCellNum is one past the last cell, or -1 for a row without cells, so a row ending
        // at column C gives three fields and gaps read as empty text.
        for (int i = 0; i < Math.max(row.getLastCellNum(), 0); i++) {
            Cell cell = row.getCell(i);
            fields.add(cell == null ? "" : formatter.formatCellValue(cell));
        }
        return fields;
    }

    @Override
    public void close() throws Exception {
        workbook.close();
    }
}
