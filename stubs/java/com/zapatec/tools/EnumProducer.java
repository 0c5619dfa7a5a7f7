// Stand-in for the zapatec framework's enumeration class, which no registry serves.
package com.zapatec.tools;

import com.zapatec.db.DBSelect;
import com.zapatec.db.DbException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** gives all rows of a query, its ? bound to args, e.g. value and label pairs */
public class EnumProducer {

	Connection connection;
	String sQuery;
	Object[] args;

	public EnumProducer(Connection c, String sQuery, Object... args) {
		connection=c;
		this.sQuery=sQuery;
		this.args=args;
	}

	public Object[][] getEnum() throws DbException {
		DBSelect select=new DBSelect(connection, sQuery, args);
		List<Object[]> rows=new ArrayList<Object[]>();
		while (select.getRow())
			rows.add(select.singleRow);
		return rows.toArray(new Object[0][]);
	}
}
