<%@ taglib uri="urn:privaza.xml.tags" prefix="x" %>
<x:xslt xml='<%= request.getParameter ("xml") %>' media='<%= request.getParameter ("media") %>'
  stylesheet='<%= request.getParameter ("stylesheet") %>'/>
