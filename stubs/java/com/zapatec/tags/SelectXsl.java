// Stand-in for the zapatec framework's query-to-XSL tag, which no registry serves.
package com.zapatec.tags;

import com.zapatec.servlet.User;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** runs a query on the session user's connection, makes its rows an xml document
 *  (rows, an element row per row, a child element per column label),
 *  transforms that with an xsl file of the web application and writes the result to the page */
public class SelectXsl extends TagSupport {

	String sQuery;
	String sXsl;
	int nRowsPerPage;

	public void setQuery(String s) {
		sQuery=s;
	}

	public void setXsl(String s) {
		sXsl=s;
	}

	public void setRowsPerPage(int n) {
		nRowsPerPage=n;
	}

	public int doStartTag() throws JspException {
		User user=(User)pageContext.getSession().getAttribute("USER");
		try (Statement stmt=user.getConnection().createStatement(); ResultSet rs=stmt.executeQuery(sQuery)) {
			Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rows=doc.createElement("rows");
			doc.appendChild(rows);
			ResultSetMetaData md=rs.getMetaData();
			for (int n=0; n<nRowsPerPage && rs.next(); n++) {
				Element row=doc.createElement("row");
				for (int i=1; i<=md.getColumnCount(); i++) {
					Element col=doc.createElement(md.getColumnLabel(i));
					String s=rs.getString(i);
					col.setTextContent(s==null?"":s);
					row.appendChild(col);
				}
				rows.appendChild(row);
			}
			StreamSource xsl=new StreamSource(pageContext.getServletContext().getResource(sXsl).toString());
			TransformerFactory.newInstance().newTransformer(xsl)
				.transform(new DOMSource(doc), new StreamResult(pageContext.getOut()));
		} catch (Exception e) {
			throw new JspException("SelectXsl('"+sQuery+"','"+sXsl+"'): "+e.getMessage(), e);
		}
		return SKIP_BODY;
	}
}
