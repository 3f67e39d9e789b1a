<%-- The page for a request that is refused (ErrorServlet on a 400 or 403, NonLoginFilter on a solutions page without non-login access), in its plainest form. --%>
<html><body><h1>Not authorized</h1><p>You are not authorized to view this page.</p></body></html>
