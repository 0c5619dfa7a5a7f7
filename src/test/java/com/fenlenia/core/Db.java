package com.fenlenia.core;

import com.zapatec.servlet.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** the test database, from the settings that src/main/sql/setup.sh reads */
public class Db {

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(
			System.getenv().getOrDefault("BLOKI_DB_URL", "jdbc:postgresql://localhost:5432/bloki"),
			System.getenv().getOrDefault("BLOKI_DB_USER", "bloki"),
			System.getenv().getOrDefault("BLOKI_DB_PASSWORD", "bloki"));
	}

	/** runs a statement; gives the first column of its first row, if any */
	public static Object sql(Connection c, String sSql, Object... args) throws Exception {
		PreparedStatement ps=c.prepareStatement(sSql);
		for (int i=0; i<args.length; i++)
			ps.setObject(i+1, args[i]);
		if (!ps.execute())
			return null;
		ResultSet rs=ps.getResultSet();
		return rs.next()?rs.getObject(1):null;
	}

	/** removes the rows of the given blokis */
	public static void clear(Connection c, String... blokis) throws Exception {
		for (String s: blokis) {
			sql(c, "delete from page where bloki_name=?", s);
			sql(c, "delete from category where bloki_name=?", s);
			sql(c, "delete from zp_group_member where group_name like ?", s+".%");
		}
	}

	/** adds a version of a page; gives its id */
	public static int page(Connection c, String sBloki, String sName, int nVersion, String sPrivacy,
			String sCategory, int nParent, boolean bFolder, String sHtml) throws Exception {
		return (Integer)sql(c, "insert into page (bloki_name, name, version, privacy, category, parent, is_folder, title, html)"
			+" values (?, ?, ?, ?, ?, ?, ?, ?, ?) returning id",
			sBloki, sName, nVersion, sPrivacy, sCategory, nParent, bFolder, "Title of "+sName, sHtml);
	}

	/** a session user, signed in as sName unless it is null */
	public static User user(Connection c, String sName) {
		User u=new User(c);
		if (sName!=null)
			u.localLogin(sName);
		return u;
	}
}
