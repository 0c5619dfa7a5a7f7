/*
 * Renders bloki pages through Layout as index.jsp does, with a mock servlet context over
 * src/main/webapp and the real database. setUp stores a tlay bloki with two versions of home, a
 * private page, and a docs folder holding guide. It also sets up users at levels 1, 2 and 4 and an
 * anonymous visitor. Each test stores its own layout page with layout() and reads the output with
 * show().
 */
package com.fenlenia.core;

import static org.junit.Assert.*;

import com.zapatec.servlet.User;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Layout as index.jsp uses it, over src/main/webapp and the real database */
public class LayoutTest {

	Connection c;
	int nDocs;
	User visitor, reader, editor, admin;
	/**
	 * Replaced by every call of context(), so it holds the response of the latest show.
	 */
	MockHttpServletResponse res;

	@Before
	public void setUp() throws Exception {
		c=Db.connect();
		Db.clear(c, "tlay", "tbare");
		Db.page(c, "tlay", "home", 1, "public", "page", 0, false, "old home");
		Db.page(c, "tlay", "home", 2, "public", "page", 0, false, "new home");
		Db.page(c, "tlay", "secret", 1, "private", "page", 0, false, "hidden");
		nDocs=Db.page(c, "tlay", "docs", 1, "public", "page", 0, true, "");
		Db.page(c, "tlay", "guide", 1, "public", "page", nDocs, false, "in the guide");
		Groups.setUserLevel(c, "rita", "tlay", 1);
		Groups.setUserLevel(c, "eddie", "tlay", 2);
		Groups.setUserLevel(c, "ada", "tlay", 4);
		visitor=Db.user(c, null);
		reader=Db.user(c, "rita");
		editor=Db.user(c, "eddie");
		admin=Db.user(c, "ada");
	}

	static String tag(String sKeyword, String sParam) {
		// Writes a layout's placeholder for a tag. For example, tag("IndexPages",
		// "horizontal_names") gives <img class="blokiTemplate" title="IndexPages"
		// name="horizontal_names" />.
		return "<img class=\"blokiTemplate\" title=\""+sKeyword+"\""+(sParam==null?"":" name=\""+sParam+"\"")+" />";
	}

	void layout(String sHtml) throws Exception {
		// Deleting first keeps one version of the layout page, so the latest layout() call is the
		// one shown.
		Db.sql(c, "delete from page where bloki_name='tlay' and name='layout'");
		Db.page(c, "tlay", "layout", 1, "public", "layout", 0, false, sHtml);
	}

	/** the page context of a request by the session user; res holds the response */
	MockPageContext context(User user) {
		MockServletContext sc=new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		MockHttpServletRequest req=new MockHttpServletRequest(sc);
		MockHttpSession session=new MockHttpSession(sc);
		session.setAttribute("USER", user);
		req.setSession(session);
		res=new MockHttpServletResponse();
		return new MockPageContext(sc, req, res);
	}

	/** shows a page as index.jsp does */
	String show(String sBloki, User user, String sName, String sVersion, String sFolder) throws Exception {
		MockPageContext pc=context(user);
		Layout l=new Layout(pc, "layout", Const.DEFAULT_HOME_PAGE_URL, "", sBloki);
		l.setFolderId(sFolder);
		l.display(sName, sVersion);
		// Flushing moves what display wrote into the mock response before its content is read.
		pc.getOut().flush();
		return res.getContentAsString();
	}

	String show(User user, String sName) throws Exception {
		return show("tlay", user, sName, null, null);
	}

	@Test
	public void showsEveryTagInPlace() throws Exception {
		File f=File.createTempFile("bloki", ".html");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "from a file");
		// params and shown run parallel to Layout.tag_keywords by index and must keep its length
		// and order. Entry 5 passes a file URI whose text must appear in the output.
		String[] params={null, null, "vertical_names", null, null, f.toURI().toString(), null, null, null,
			null, null, null, null, "vertical_folder_names", null, "vertical_titles"};
		String[] shown={"in the guide", "Title of guide", ".*name=home\">home</a>.*name=secret\">secret</a>.*",
			"guide", "tlay", "from a file", ".*\\d\\d\\d\\d", ".*>Logout</a>", ".*>Edit</a>",
			".*>New Page</a>", ".*>Manage</a>", "ada", ".*bloki_menu.gif.*",
			".*folder="+nDocs+"\">docs</a>.*", "docs", ".*>Title of guide</a>.*"};
		// A marker [i] precedes each tag, so the pattern pins each tag's output in place. Entries
		// starting with ".*" act as regexes and the rest are quoted, while (?s) lets .* cross line
		// breaks.
		StringBuilder sLayout=new StringBuilder(), sExpected=new StringBuilder("(?s)");
		for (int i=0; i<Layout.tag_keywords.length; i++) {
			sLayout.append("["+i+"]").append(tag(Layout.tag_keywords[i], params[i]));
			sExpected.append(Pattern.quote("["+i+"]")).append(shown[i].startsWith(".*")?shown[i]:Pattern.quote(shown[i]));
		}
		layout(sLayout.append("[end]").toString());
		// Shown to the admin, for guide inside docs, so the user name, all buttons and the folder
		// tags have something to show.
		String s=show("tlay", admin, "guide", null, ""+nDocs);
		assertTrue(s, s.matches(sExpected+Pattern.quote("[end]")));
	}

	@Test
	public void showsTheGivenVersion() throws Exception {
		layout(tag("CurrentPage", null));
		// Version "1" selects the old html, and a null version gives the newest.
		assertEquals("old home", show("tlay", visitor, "home", "1", null));
		assertEquals("new home", show(visitor, "home"));
	}

	@Test
	public void hidesPrivateAndUnknownPages() throws Exception {
		layout(tag("CurrentPage", null));
		assertEquals("This page is private.", show(visitor, "secret"));
		// A private page gives a visitor its notice with status 403, but gives a level-1 reader
		// its html with 200. An unknown name gives "no such page" with 404.
		assertEquals(403, res.getStatus());
		assertEquals("hidden", show(reader, "secret"));
		assertEquals(200, res.getStatus());
		assertEquals("no such page", show(visitor, "nothing"));
		assertEquals(404, res.getStatus());
		assertEquals("no such page", show(visitor, null));
	}

	@Test
	public void showsButtonsByRights() throws Exception {
		layout(tag("LoginLogoutButton", null)+tag("EditPageButton", null)+tag("NewPageButton", null)+tag("AdminButton", null));
		String[] expected={"Login", "Logout", "Logout Edit New Page", "Logout Edit New Page Manage"};
		User[] users={visitor, reader, editor, admin};
		for (int i=0; i<users.length; i++)
			assertEquals(expected[i], show(users[i], "home").replaceAll("<[^>]*>", " ").trim().replaceAll(" +", " "));
	}

	@Test
	public void indexesPagesAndFolders() throws Exception {
		layout(tag("IndexPages", "horizontal_names")+"|"+tag("CurrentPage", "folder_index"));
		String s=show(visitor, "home");
		// The page index lists guide and home but hides the private page from a visitor. After
		// "|", the current-page tag shows home's html.
		assertTrue(s, s.contains(">guide</a> | <a href=\"index.jsp?name=home\">home</a>|new home"));
		assertFalse(s, s.contains("secret"));
		assertTrue(show(reader, "home").contains(">secret</a>"));

		// With an empty name, the folder index lists docs, linked by its id, then home. Given that
		// folder id, it ends with guide.
		s=show("tlay", visitor, "", null, null);
		assertTrue(s, s.contains("|<a href=\"index.jsp?name=&amp;folder="+nDocs+"\">docs</a><br><a href=\"index.jsp?name=home\">home</a><br>"));
		s=show("tlay", visitor, "", null, ""+nDocs);
		assertTrue(s, s.endsWith("|<a href=\"index.jsp?name=guide\">guide</a><br>"));
	}

	@Test
	public void showsThroughTheRepositoryLayout() throws Exception {
		Db.page(c, "tbare", "home", 1, "public", "page", 0, false, "bare home");
		// tbare has no layout page, yet the output still has a Login link, a title heading and the
		// page's html.
		String s=show("tbare", visitor, "home", null, null);
		assertTrue(s, s.contains(">Login</a>") && s.contains("<h1>Title of home</h1>") && s.contains("bare home"));
	}

	@Test
	public void offersEveryMenuItem() throws Exception {
		String s=new Layout(context(visitor), "layout", null, "", "tlay").getBlokiMenuJavaScript();
		assertTrue(s.startsWith("\tconfig.blokiTemplateTags = {") && s.endsWith("};\n"));
		// The menu script must hold 23 template placeholders and 2 links, and no ERROR text.
		assertEquals(23, s.split("<img class='blokiTemplate'").length-1);
		assertEquals(2, s.split("<a href=").length-1);
		assertFalse(s.contains("ERROR"));
	}
}
