// Stand-in for the zapatec framework's session set-up, which no registry serves:
// every new session gets an anonymous User under "USER", with a connection made
// from the context parameters db.url, db.user and db.password of web.xml.
package com.zapatec.servlet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class UserListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent se) {
		ServletContext sc=se.getSession().getServletContext();
		try {
			Connection c=DriverManager.getConnection(sc.getInitParameter("db.url"),
				sc.getInitParameter("db.user"), sc.getInitParameter("db.password"));
			se.getSession().setAttribute("USER", new User(c));
		} catch (SQLException sqle) {
			throw new IllegalStateException("no database connection: "+sqle.getMessage(), sqle);
		}
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		User user=(User)se.getSession().getAttribute("USER");
		try {
			if (user!=null)
				user.getConnection().close();
		} catch (SQLException sqle) {
		}
	}
}
