<%-- The one plain page for every Struts forward whose page no file holds: lists what the action put into the request, each attribute's name and value. --%>
<%@ page import="java.util.Enumeration" %>
<%! static String escape(Object value) {
	return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
} %>
<html><body><dl>
<% for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
	String name = names.nextElement();
	if (name.startsWith("javax.") || name.startsWith("org.apache.")) {
		continue;
	} %>
<dt><%= escape(name) %></dt><dd><%= escape(request.getAttribute(name)) %></dd>
<% } %>
</dl></body></html>
