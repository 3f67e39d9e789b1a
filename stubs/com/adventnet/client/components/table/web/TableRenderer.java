/*
 * Stand-in for the maker's web-client view framework: renders a table view that its controller has run
 * (ViewContext.getViewModel, a TableViewModel): for each column of the result (by alias) a column
 * configuration row (ACColumnConfiguration) and a transformer context, the header and each cell
 * rendered by the column's transformer; the rendered VALUE is shown, inside a link where LINK is set.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableRenderer {

    /** The view's rows as an HTML table, each column rendered through a new instance of the transformer class. */
    public static String render(ViewContext vc, String transformerClass) throws Exception {
        CVTableModelImpl model = (CVTableModelImpl) ((TableViewModel) vc.getViewModel()).getTableModel();
        Column[] columns = model.getColumns();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) {
            Map<String, Object> values = new HashMap<>();
            for (int c = 0; c < columns.length; c++) {
                values.put(alias(columns[c]), model.getValueAt(r, c));
            }
            rows.add(values);
        }
        List<StringBuilder> lines = new ArrayList<>();
        StringBuilder header = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            lines.add(new StringBuilder());
        }
        for (int c = 0; c < columns.length; c++) {
            Row columnRow = new Row("ACColumnConfiguration");
            columnRow.set("VIEWNAME", vc.getUniqueId());
            columnRow.set("COLUMNINDEX", c);
            columnRow.set("COLUMNALIAS", alias(columns[c]));
            columnRow.set("DISPLAYNAME", alias(columns[c]));
            columnRow.set("ISHEADERVISIBLE", Boolean.TRUE);
            columnRow.set("TRANSFORMER", transformerClass);
            DataObject columnConf = new WritableDataObject();
            columnConf.addRow(columnRow);
            TableTransformerContext ctx = new TableTransformerContext(vc, columnConf, columnRow, null, columns[c].getType());
            DefaultTransformer transformer = (DefaultTransformer) Class.forName(transformerClass).getDeclaredConstructor().newInstance();
            transformer.initCellRendering(ctx);
            if (!transformer.checkIfColumnRendererable(ctx)) {
                continue;
            }
            transformer.renderHeader(ctx);
            header.append("<th>").append(ctx.getRenderedAttributes().get("VALUE")).append("</th>");
            for (int r = 0; r < rows.size(); r++) {
                ctx.setRow(rows.get(r));
                transformer.renderCell(ctx);
                Map attributes = ctx.getRenderedAttributes();
                Object value = attributes.get("VALUE");
                Object link = attributes.get("LINK");
                lines.get(r).append("<td>").append(link == null ? value : "<a href=\"" + link + "\">" + value + "</a>").append("</td>");
            }
        }
        StringBuilder html = new StringBuilder("<table id=\"").append(vc.getUniqueId()).append("\">\n<tr>").append(header).append("</tr>\n");
        for (StringBuilder line : lines) {
            html.append("<tr>").append(line).append("</tr>\n");
        }
        return html.append("</table>\n").toString();
    }

    private static String alias(Column column) {
        return column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
    }
}
