/*
 * Checks that group levels set through Groups give a BlokiUser its rights on a bloki, and that its
 * bloki URL comes from the signed-in name.
 */
package com.fenlenia.core;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

public class BlokiUserTest {

	@Test
	public void levelsGiveRights() throws Exception {
		Connection c=Db.connect();
		Db.clear(c, "trights", "owner");
		BlokiUser u=new BlokiUser(Db.user(c, "carol"));
		assertFalse(u.canRead("trights") || u.canEdit("trights") || u.isAdmin("trights"));

		assertTrue(Groups.setUserLevel(c, "carol", "trights", 2));
		// Level 2 grants reading and editing but not admin, and level 4 grants all three. The same
		// u sees each new level, so rights are not fixed when it is built.
		assertTrue(u.canRead("trights") && u.canEdit("trights"));
		assertFalse(u.isAdmin("trights"));

		assertTrue(Groups.setUserLevel(c, "carol", "trights", 4));
		assertTrue(u.canRead("trights") && u.canEdit("trights") && u.isAdmin("trights"));
		assertFalse(u.canRead("other"));

		// A level on the bloki named like the user "owner" is refused and leaves no read right.
		assertFalse(Groups.setUserLevel(c, "owner", "owner", 4));
		assertFalse(new BlokiUser(Db.user(c, "owner")).canRead("owner"));
		assertFalse(new BlokiUser(Db.user(c, null)).canRead("trights"));

		assertTrue(Groups.setUserLevel(c, "o'hara", "trights", 1));
		assertTrue(new BlokiUser(Db.user(c, "o'hara")).canRead("trights"));
	}

	@Test
	public void blokiUrlIsTheUsersOwn() throws Exception {
		Connection c=Db.connect();
		assertEquals("http://carol.site.example", new BlokiUser(Db.user(c, "carol")).getBlokiURL());
		// An anonymous user gets the www address in place of a user's own.
		assertEquals("http://www.site.example", new BlokiUser(Db.user(c, null)).getBlokiURL());
	}
}
