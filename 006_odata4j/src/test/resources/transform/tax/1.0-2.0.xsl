<?xml version="1.0" encoding="UTF-8"?>
<!-- tax 1.0 to 2.0: the Amount of an Invoice is named Total. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="@key[. = 'Amount'][/*/@type = 'Invoice']">
    <xsl:attribute name="key">Total</xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
