// Stand-in for the zapatec framework's session user, which no registry serves.
// Sign-in is not rebuilt: a user is signed in by name, without a password.
package com.zapatec.servlet;

import java.sql.Connection;

/** the session user: a database connection and the name of who is signed in */
public class User {

	Connection connection;
	String sLocalUserName=null;

	public User(Connection c) {
		connection=c;
	}

	/** null while nobody is signed in */
	public String getLocalUserName() {
		return sLocalUserName;
	}

	public void localLogin(String sName) {
		sLocalUserName=sName;
	}

	public void localLogout() {
		sLocalUserName=null;
	}

	public Connection getConnection() {
		return connection;
	}
}
