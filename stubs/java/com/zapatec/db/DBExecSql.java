// Stand-in for the zapatec framework's statement runner, which no registry serves.
package com.zapatec.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** executes one sql statement on the given connection */
public class DBExecSql {

	public DBExecSql(Connection c, String sSql) throws SQLException {
		try (Statement stmt=c.createStatement()) {
			stmt.execute(sSql);
		}
	}
}
