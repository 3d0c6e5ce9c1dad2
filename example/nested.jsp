<%@ taglib uri="urn:privaza.xml.tags" prefix="x" %>
<x:xslt xml="plain.xml" media='<%= request.getParameter ("media") %>'>
  <x:stylesheet uri="plain.xsl"/>
  <x:stylesheet media="print" uri="print.xsl"/>
  <x:stylesheet media="broken" uri="outside.jsp"/>
  <x:stylesheet media="inline">
    <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
      <xsl:output method="text"/>
      <xsl:template match="/">inline: <xsl:value-of select="doc"/></xsl:template>
    </xsl:stylesheet>
  </x:stylesheet>
</x:xslt>
