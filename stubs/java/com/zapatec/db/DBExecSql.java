// Stand-in for the zapatec framework's statement runner, which no registry serves.
package com.zapatec.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** executes one sql statement on the given connection, its ? bound to args in turn */
public class DBExecSql {

	public DBExecSql(Connection c, String sSql, Object... args) throws SQLException {
		try (PreparedStatement stmt=c.prepareStatement(sSql)) {
			bind(stmt, args).execute();
		}
	}

	static PreparedStatement bind(PreparedStatement stmt, Object... args) throws SQLException {
		for (int i=0; i<args.length; i++)
			stmt.setObject(i+1, args[i]);
		return stmt;
	}
}
