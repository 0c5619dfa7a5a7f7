// Stand-in for the zapatec framework's query class, which no registry serves.
package com.zapatec.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** runs a query, its ? bound to args in turn, and walks its rows; getRow() fills singleRow with the next row */
public class DBSelect {

	public Object[] singleRow=null;
	List<String> labels=new ArrayList<String>();
	List<Object[]> rows=new ArrayList<Object[]>();
	int nRow=-1;

	public DBSelect(Connection c, String sQuery, Object... args) throws DbException {
		try (PreparedStatement stmt=c.prepareStatement(sQuery); ResultSet rs=DBExecSql.bind(stmt, args).executeQuery()) {
			ResultSetMetaData md=rs.getMetaData();
			int n=md.getColumnCount();
			for (int i=1; i<=n; i++)
				labels.add(md.getColumnLabel(i).toLowerCase());
			while (rs.next()) {
				Object[] row=new Object[n];
				for (int i=0; i<n; i++) {
					row[i]=rs.getObject(i+1);
					if (row[i] instanceof Timestamp)
						row[i]=new DBTimeStamp((Timestamp)row[i]);
				}
				rows.add(row);
			}
		} catch (SQLException sqle) {
			throw new DbException(sqle);
		}
	}

	/** moves to the next row; false past the last one */
	public boolean getRow() {
		nRow++;
		singleRow=nRow<rows.size()?rows.get(nRow):null;
		return singleRow!=null;
	}

	/** the current row's value of the named column */
	public Object getColValue(String sColumn) {
		return singleRow[labels.indexOf(sColumn.toLowerCase())];
	}

	/** the current row's oid */
	public long getCurrentOid() {
		return ((Number)getColValue("oid")).longValue();
	}
}
