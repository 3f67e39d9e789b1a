<%-- The page for a path that serves nothing (ErrorServlet on a 404, NonLoginFilter on a refused module page), in its plainest form. --%>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils" %>
<% Object message = request.getAttribute("javax.servlet.error.message"); %>
<html><body><h1>Page not found</h1><p><%= message == null ? "" : StringEscapeUtils.escapeHtml4(message.toString()) %></p></body></html>
