<%@ taglib uri="urn:privaza.xml.tags" prefix="x" %>
<x:stylesheet uri="plain.xsl"/>
