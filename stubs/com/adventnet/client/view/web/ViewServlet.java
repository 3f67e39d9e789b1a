/*
 * Stand-in for the maker's web-client view framework host: serves a list view at /<ViewName>.cc to a
 * signed-in user. The views are named in one plain file on the class path, webclient-views.properties,
 * a line a view: "<ViewName> = <controller class>[, <transformer class>[, <table>[, <key column>]]]" (the
 * controller a TableRetrieverAction; the transformer of every column, by default DefaultTransformer; the table
 * whose columns the controller lists when it builds no query of its own; the alias of the rows' ids, the
 * configuration's ServiceDeskTableView COLUMNALIAS). The controller runs the view's
 * query; each column of its result (by alias) is rendered through the transformer, header and cells,
 * into an HTML table. A view that the file does not name is looked up in the views the program writes itself
 * (ViewConfiguration with its WebViewConfig VIEWCONTROLLER and ServiceDeskTableView COLUMNALIAS, as a CI type's list
 * view is written), with the default transformer.
 */
package com.adventnet.client.view.web;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableRenderer;
import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import com.adventnet.db.api.RelationalAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewServlet extends HttpServlet {

    public static final String VIEWS_RESOURCE = "/webclient-views.properties";

    private final Properties views = new Properties();

    @Override
    public void init() throws ServletException {
        try (InputStream in = ViewServlet.class.getResourceAsStream(VIEWS_RESOURCE)) {
            if (in != null) {
                views.load(in);
            }
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        String viewName = path.substring(path.lastIndexOf('/') + 1, path.length() - ".cc".length());
        String conf = views.getProperty(viewName);
        if (conf == null) {
            conf = storedView(viewName);
        }
        if (conf == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The view " + viewName + " is not available");
            return;
        }
        if (AuthUtil.getUserCredential() == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String[] parts = conf.split(",");
        try {
            TableRetrieverAction controller = (TableRetrieverAction) Class.forName(parts[0].trim()).getDeclaredConstructor().newInstance();
            String transformerClass = parts.length > 1 && !parts[1].isBlank() ? parts[1].trim() : DefaultTransformer.class.getName();
            Map<String, String> features = new HashMap<>();
            if (parts.length > 2 && !parts[2].isBlank()) {
                features.put("TABLE", parts[2].trim());
            }
            WritableDataObject viewConfiguration = new WritableDataObject();
            Row viewRow = new Row("ViewConfiguration");
            viewRow.set("VIEWNAME", viewName);
            viewConfiguration.addRow(viewRow);
            if (parts.length > 3) {
                Row tableViewRow = new Row("ServiceDeskTableView");
                tableViewRow.set("COLUMNALIAS", parts[3].trim());
                viewConfiguration.addRow(tableViewRow);
            }
            ViewContext vc = new ViewContext(viewName, request, new ViewModel(viewName, features, viewConfiguration));
            controller.processView(vc);
            String html = TableRenderer.render(vc, transformerClass);
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.print(html);
        } catch (Exception e) {
            throw new ServletException("View " + viewName + " failed", e);
        }
    }

    /** A view's line from its stored configuration ("controller, , , key column"), or null when none is stored. */
    private static String storedView(String viewName) throws ServletException {
        String sql = "SELECT w.VIEWCONTROLLER, t.COLUMNALIAS FROM ViewConfiguration v JOIN WebViewConfig w ON w.VIEWNAME = v.VIEWNAME_NO"
                + " LEFT JOIN ServiceDeskTableView t ON t.VIEWNAME_NO = v.VIEWNAME_NO WHERE v.VIEWNAME = ?";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, viewName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null) {
                    return null;
                }
                return rs.getString(1) + ", , " + (rs.getString(2) != null ? ", " + rs.getString(2) : "");
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        }
    }
}
