// Stand-in for the zapatec framework's database exception, which no registry serves.
package com.zapatec.db;

import java.sql.SQLException;

/** the checked exception of the zapatec database classes */
public class DbException extends Exception {

	public DbException(String sMessage) {
		super(sMessage);
	}

	public DbException(SQLException sqle) {
		super(sqle.getMessage(), sqle);
	}
}
