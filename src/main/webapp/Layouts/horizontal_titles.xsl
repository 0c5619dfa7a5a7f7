<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="vertical_titles.xsl"/>
	<xsl:variable name="vertical" select="false()"/>
</xsl:stylesheet>
