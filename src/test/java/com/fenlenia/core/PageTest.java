/*
 * Checks Page against a tpage bloki with two versions of home and a private page. It loads the
 * newest or a given version and hides private html from users without rights. It throws
 * DbException for unknown pages or versions, finds version oids, and copies the newest version
 * into another bloki.
 */
package com.fenlenia.core;

import static org.junit.Assert.*;

import com.zapatec.db.DbException;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

public class PageTest {

	Connection c;

	@Before
	public void setUp() throws Exception {
		c=Db.connect();
		Db.clear(c, "tpage", "tdst", "tnone");
		Db.page(c, "tpage", "home", 1, "public", "page", 0, false, "first");
		Db.page(c, "tpage", "home", 2, "public", "page", 0, false, "second");
		Db.page(c, "tpage", "secret", 1, "private", "page", 0, false, "hidden");
	}

	@Test
	public void loadsNewestOrGivenVersionAndHidesPrivatePages() throws Exception {
		BlokiUser visitor=new BlokiUser(Db.user(c, null));
		Page p=new Page(visitor, "home", "tpage");
		// With no version given, the highest one, 2, is loaded.
		assertEquals(2, p.getVersion());
		assertEquals("second", p.getHtml());
		p=new Page(visitor, "home", "tpage", 1);
		assertEquals("first", p.getHtml());

		p=new Page(visitor, "secret", "tpage");
		assertFalse(p.canRead());
		assertEquals("This page is private.", p.getHtml());
		// A Page built from a bare connection, with no user, can't read a private page either.
		p=new Page(c, "secret", "tpage");
		assertFalse(p.canRead());

		// Level 1 in tpage is enough to read its private page.
		assertTrue(Groups.setUserLevel(c, "reader", "tpage", 1));
		p=new Page(new BlokiUser(Db.user(c, "reader")), "secret", "tpage");
		assertTrue(p.canRead());
		assertEquals("hidden", p.getHtml());
	}

	@Test(expected=DbException.class)
	public void unknownPageThrows() throws Exception {
		new Page(c, "nothing", "tpage");
	}

	@Test(expected=DbException.class)
	public void unknownVersionThrows() throws Exception {
		new Page(new BlokiUser(Db.user(c, null)), "home", "tpage", 9);
	}

	@Test
	public void findsOidsOfVersions() throws Exception {
		Object newest=Db.sql(c, "select oid from page where bloki_name='tpage' and name='home' and version=2");
		Object first=Db.sql(c, "select oid from page where bloki_name='tpage' and name='home' and version=1");
		// Oids come back as strings, and null when the page or version is missing.
		assertEquals(newest.toString(), Page.getMaxVersionOid(c, "home", "tpage"));
		assertEquals(first.toString(), Page.getVersionOid(c, "home", "tpage", "1"));
		assertNull(Page.getVersionOid(c, "home", "tpage", "9"));
		assertNull(Page.getMaxVersionOid(c, "nothing", "tpage"));

		// A name holding a quote mark must still be found by both lookups.
		Db.page(c, "tpage", "bob's notes", 1, "public", "page", 0, false, "notes");
		assertEquals("notes", new Page(c, "bob's notes", "tpage").getHtml(c));
		assertNotNull(Page.getVersionOid(c, "bob's notes", "tpage", "1"));
		assertNotNull(Page.getMaxVersionOid(c, "bob's notes", "tpage"));
	}

	@Test
	public void importsIntoAnotherBlokiMappingTheFolder() throws Exception {
		int nFolder=Db.page(c, "tpage", "docs", 1, "public", "page", 0, true, "");
		Db.page(c, "tpage", "guide", 1, "public", "page", nFolder, false, "old guide");
		Db.page(c, "tpage", "guide", 2, "public", "page", nFolder, false, "guide");
		int nToFolder=Db.page(c, "tdst", "docs", 1, "public", "page", 0, true, "");
		Page p=new Page(c, "guide", "tpage");

		// Importing copies the newest version ("guide", not "old guide") and sets its parent to
		// tdst's own docs folder. Where the target has no such folder, as with tnone, the parent
		// is 0. A third argument stores the copy under a new name.
		p.importInto(c, "tdst");
		p.importInto(c, "tdst", "manual");
		p.importInto(c, "tnone");
		// Joins parent and html, e.g. "42 guide" when the target folder's id is 42.
		String q="select parent||' '||html from page where bloki_name=? and name=?";
		assertEquals(nToFolder+" guide", Db.sql(c, q, "tdst", "guide"));
		assertEquals(nToFolder+" guide", Db.sql(c, q, "tdst", "manual"));
		assertEquals("0 guide", Db.sql(c, q, "tnone", "guide"));

		p.importInto(c, "tdst", "bob's guide");
		assertEquals(nToFolder+" guide", Db.sql(c, q, "tdst", "bob's guide"));
	}

	@Test(expected=DbException.class)
	public void refusesToImportPrivatePage() throws Exception {
		// A private page can't be imported.
		new Page(c, "secret", "tpage").importInto(c, "tdst");
	}
}
