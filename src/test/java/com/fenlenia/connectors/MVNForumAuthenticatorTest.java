/*
 * Checks the forum sign-in plug-in against the session user under "USER" and the real
 * mvnforummember table. A signed-in user is reported by name and becomes a forum member once. An
 * anonymous session yields null and adds nobody. Logout redirects only while someone is signed in.
 */
package com.fenlenia.connectors;

import static org.junit.Assert.*;

import com.fenlenia.core.Db;
import com.zapatec.servlet.User;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class MVNForumAuthenticatorTest {

	Connection c;
	MVNForumAuthenticator auth=new MVNForumAuthenticator();

	@Before
	public void setUp() throws Exception {
		c=Db.connect();
		// Removes both test members so each test's counts start from none.
		Db.sql(c, "delete from mvnforummember where membername in (?, ?)", "tforum", "o'tforum");
	}

	MockHttpServletRequest request(User user) {
		MockHttpServletRequest req=new MockHttpServletRequest();
		req.getSession().setAttribute("USER", user);
		return req;
	}

	Object members() throws Exception {
		return Db.sql(c, "select count(*) from mvnforummember");
	}

	@Test
	public void registersTheSignedInUserOnce() throws Exception {
		MockHttpServletRequest req=request(Db.user(c, "tforum"));
		assertEquals("tforum", auth.getRemoteUser(req));
		// The second call on the same session must not add a second member row, as the count below
		// checks.
		assertEquals("tforum", auth.getRemoteUser(req));
		assertEquals(1L, Db.sql(c, "select count(*) from mvnforummember where membername=?", "tforum"));
		assertEquals("http://tforum.site.example", Db.sql(c, "select memberhomepage from mvnforummember where membername=?", "tforum"));

		// A name holding a quote mark must be stored and counted like any other.
		assertEquals("o'tforum", auth.getRemoteUser(request(Db.user(c, "o'tforum"))));
		assertEquals(1L, Db.sql(c, "select count(*) from mvnforummember where membername=?", "o'tforum"));
	}

	@Test
	public void nobodySignedInIsNoRemoteUser() throws Exception {
		Object before=members();
		assertNull(auth.getRemoteUser(request(Db.user(c, null))));
		// members() gives the table's total, so an unchanged count means no row was added.
		assertEquals(before, members());
	}

	@Test
	public void logsOutTheSignedInUserOnly() throws Exception {
		User user=Db.user(c, "tforum");
		MockHttpServletResponse res=new MockHttpServletResponse();
		auth.logoutRemoteUser(request(user), res);
		assertNull(user.getLocalUserName());
		assertEquals("/", res.getRedirectedUrl());

		// The user is now anonymous, so a second logout must not redirect.
		res=new MockHttpServletResponse();
		auth.logoutRemoteUser(request(user), res);
		assertNull(res.getRedirectedUrl());
	}
}
