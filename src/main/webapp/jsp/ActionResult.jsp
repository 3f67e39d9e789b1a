<%-- The one plain page for the Struts forwards whose page no file holds: it shows what the action put into the request. --%>
<%@ page import="java.util.Enumeration" %>
<html><body><dl>
<% for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
	String name = names.nextElement();
	if (name.startsWith("javax.") || name.startsWith("org.apache.")) continue; %>
<dt><%= name.replace("&", "&amp;").replace("<", "&lt;") %></dt><dd><%= String.valueOf(request.getAttribute(name)).replace("&", "&amp;").replace("<", "&lt;") %></dd>
<% } %>
</dl></body></html>
