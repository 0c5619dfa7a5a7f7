<?xml version="1.0"?>
<!-- an index: a link a row of the xml that SelectXsl makes, to the page (index.jsp?name=NAME) or
     to the folder's index (index.jsp?name=&folder=ID), showing $field, one a line unless $vertical is false.
     The other index files import this one. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="no"/>
	<xsl:variable name="field" select="'name'"/>
	<xsl:variable name="vertical" select="true()"/>
	<xsl:template match="/">
		<xsl:for-each select="rows/row">
			<xsl:if test="position()&gt;1 and not($vertical)"> | </xsl:if>
			<a>
				<xsl:attribute name="href">
					<xsl:choose>
						<xsl:when test="not(is_folder) or is_folder='t'">index.jsp?name=&amp;folder=<xsl:value-of select="id"/></xsl:when>
						<xsl:otherwise>index.jsp?name=<xsl:value-of select="name"/></xsl:otherwise>
					</xsl:choose>
				</xsl:attribute>
				<xsl:value-of select="*[name()=$field]"/>
			</a>
			<xsl:if test="$vertical"><br/></xsl:if>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
