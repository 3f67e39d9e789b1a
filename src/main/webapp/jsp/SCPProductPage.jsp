<%-- The page that SCPProductDefAction forwards to (its forward SCPProductPage), in its plainest form. --%>
<html><body></body></html>
