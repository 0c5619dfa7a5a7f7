/*
 * Renders a page through a layout template: reparse splits the template page's HTML into literal
 * chunks and dynamic elements at every img tag whose class is blokiTemplate, where the title picks
 * the element and the name gives its parameter. The constructor wires the request context and then
 * loads and parses the layout. A caller then picks a page with setCurrentPage or display(name,
 * version), which reparses only when the layout changed and prints every element in order. The
 * elements are inner classes that read the shared fields (writer, user, current page, folder id)
 * when they display, and the current page is loaded lazily and cached until the page changes.
 * Index elements build SQL and pass it, with an XSL path, to one shared SelectXsl;
 * getBlokiMenuJavaScript emits the editor menu that inserts such tags.
 */
package com.fenlenia.core;

import com.fenlenia.tools.UrlReader;
import com.zapatec.db.DBSelect;
import com.zapatec.db.DbException;
import com.zapatec.servlet.User;
import com.zapatec.tags.SelectXsl;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class Layout
{

    static final String sIgnoreCategories="'layout','blog'";

    /**
     * Name reported by getFolderName for folder id N_DEFAULT_FOLDER_NO, without a database lookup.
     */
    public static final String sRootFolderName="general";
    /**
     * Folder id that means the top level; it is both the default for setFolderId and the parent
     * value used by LE_IndexFoldersOfRoot.
     */
    public static final int N_DEFAULT_FOLDER_NO=0;
    public static final boolean B_WITH_FOLDERS=true;
    
    /**
     * Fallback bloki that setLayoutName reads the layout from when the current bloki has no page
     * of that name.
     */
    public static final String sLayoutRepositoryBloki="www";
    /**
     * reparse finds a tag's element by its position in this array, so each keyword's index must
     * equal its KEY_ constant below; reordering one without the other maps tags to the wrong
     * elements.
     */
    public static final String []tag_keywords = {"CurrentPage",
                                                 "CurrentPageTitle",
                                                 "IndexPages",
                                                 "CurrentPageName",
                                                 "BlokiName",
                                                 "FromUrl",
                                                 "Date",
                                                 "LoginLogoutButton",
                                                 "EditPageButton",
                                                 "NewPageButton",
                                                 "AdminButton",
                                                 "UserName",
                                                 "MenuBarIfLoggedIn",
                                                 "IndexFoldersTopLevel",
                                                 "CurrentFolderName",
                                                 "IndexPagesInFolder"};
    public static final int KEY_UNKNOWN=-1;
    public static final int KEY_CURRENTPAGE=0;
    public static final int KEY_CURRENTPAGETITLE=1;
    public static final int KEY_INDEXPAGES=2;
    public static final int KEY_CURRENTPAGENAME=3;
    public static final int KEY_BLOKINAME=4;
    public static final int KEY_FROMURL=5;
    public static final int KEY_DATE=6;
    public static final int KEY_LOGINLOGOUTBUTTON=7;
    public static final int KEY_EDITBUTTON=8;
    public static final int KEY_NEWPAGEBUTTON=9;
    public static final int KEY_ADMINBUTTON=10;
    public static final int KEY_USERNAME=11;
    public static final int KEY_MENUBARIFLOGGEDIN=12;
    public static final int KEY_INDEXFOLDERS_TOPLEVEL=13;
    public static final int KEY_CURRENTFOLDERNAME=14;
    public static final int KEY_INDEXPAGESINFOLDER=15;
    /**
     * Negative so it can never index tag_keywords; getJavaScriptMenuLine uses the sign of the key
     * to tell template tags from plain links.
     */
    static final int KEY_NONTAG_LINK_WITH_IMAGE=-2;

 // specify "non-greedy" pattern matching (not exact html syntax compliant)
    public static final String S_PATTERN_BLOKI_TAG="<img *class=\"blokiTemplate\".*?/>";
    /**
     * Captures only letters, so the keyword is compared to tag_keywords exactly, with no
     * surrounding spaces.
     */
    public static final String S_PATTERN_BLOKI_KEYWORD="title=\"([a-zA-Z]+)\"";
    /**
     * Captures everything up to the next double quote, so a parameter can hold URLs or punctuation
     * but not a double quote.
     */
    public static final String S_PATTERN_BLOKI_PARAMETER="name=\"([^\"]+)\"";
    /**
     * Static, so one count is shared by every Layout in the JVM and keeps growing across reparses.
     */
    static int debugCounter=0;
    public boolean debug=false;
    String sDebug="Layout: ";
    /**
     * Prefix for every XSL and image path built by the elements; it must be set before reparse
     * runs, because index element constructors read it.
     */
    String documentRootXsl=null;
    /**
     * Base name of the folder index XSL; LE_CurrentPage may overwrite it during reparse, and
     * setFolderId reads it when it creates the folder index element.
     */
    public String S_XSL_FOLDER_INDEX="folder_index";
    SelectXsl selectXsl=null;
    /**
     * Template page whose HTML reparse splits into v.
     */
    Page layout=null;
    String myURL=null;
    String sLayoutName=null;
    String sCurrentPage=null;
    String sCurrentVersion=null;
    int nCurrentVersion=0;
    /**
     * Used by the folder-scoped queries and getFolderName at display time.
     */
    int nFolderId=N_DEFAULT_FOLDER_NO;
    /**
     * Stays null until setFolderId runs; LE_CurrentPage displays it whenever the current page name
     * equals SHOW_FOLDER_INDEX_INSTEAD.
     */
    LE_IndexPagesInFolder le_indexCurrentFolder=null;
    String sBlokiName=null;
    /**
     * Cache filled by loadPageOnce; setCurrentPage clears it so the next display loads the new
     * page.
     */
    Page currentPage=null;
    String currentPageHtml=null;
    /**
     * When non-null, LE_IndexPages restricts its listings to this category.
     */
    String sCategory="page";
    BlokiUser user;
    PageContext pageContext=null;
    HttpServletRequest request=null;
    Connection connection=null;
    JspWriter out=null;
    private String sHomeUrl=null;
    /**
     * Ordered elements of the parsed layout; reparse replaces the whole list and display walks it
     * front to back.
     */
    Vector v=null;

    // doubles single quotes so a value can be embedded in a SQL string literal
    static String sqlEscape(String s) {
	// Example: O'Brien becomes O''Brien, which fits inside the quoted literals the index queries
	// build.
	return s==null?null:s.replace("'","''");
    }

    // encodes a value for use as a query parameter inside a link
    private static String urlParam(String s) throws IOException {
	// String.valueOf turns null into the text null, so a missing page name gives name=null instead
	// of an exception.
	return URLEncoder.encode(String.valueOf(s),"UTF-8");
    }

    /**
     * Builds the JavaScript object literal config.blokiTemplateTags: a fixed "Template Tags"
     * header entry, then one label/markup pair per menuEntry, separated by commas with none after
     * the last. Template entries carry class blokiTemplate, the keyword as title and the parameter
     * as name, which are the attributes reparse reads. Values are concatenated without escaping,
     * so labels must not contain double quotes and attribute values must not contain apostrophes.
     */
    public String getBlokiMenuJavaScript() {
	class menuEntry {

	    int nKey=KEY_UNKNOWN;
	    String sMenuLabel=null;
	    String sDescription=null;
	    String sParameter=null;
	    String sImageFileName=null;

	    public String getJavaScriptMenuLine() {
		StringBuffer sb=new StringBuffer();
		sb.append("\n\t\t\"");
		sb.append(getLabel());
		sb.append("\":\t\t");
		// Example: the Current Date entry yields "Current Date": followed by a string holding an
		// img tag with title='Date', alt='The current date and time',
		// src='images/tagCurrentDate.gif' and name=''.
		if (nKey > KEY_UNKNOWN) {
		    sb.append("\"\\n<img class='blokiTemplate' title='"+getKeyword()+"'");
		    sb.append(" alt='"+getDescription()+"'");
		    sb.append(" src='images/"+getImageFileName()+"'");
		    sb.append(" align='middle'");
		    sb.append(" name='"+getParameter()+"'");
		    sb.append(" />\\n\"");
		} else
		    if (nKey == KEY_NONTAG_LINK_WITH_IMAGE) {
			sb.append("\"\\n<a href='"+getParameter()+"'>");
			sb.append("<img src='"+getImageFileName()+"'");
			sb.append(" border='0'");
			sb.append(" alt='"+getDescription()+"'");
			sb.append(" /></a>\\n\"");
		    } else
			sb.append("\"ERROR: tag key "+nKey+" unknown.");
		return sb.toString();
	    }

	    public String getKeyword() {
		// Only valid for non-negative keys; getJavaScriptMenuLine calls it only in that branch.
		return tag_keywords[nKey];
	    }

	    public String getLabel() {
		return sMenuLabel;
	    }

	    public String getDescription() {
		return sDescription;
	    }

	    public String getParameter() {
		return sParameter;
	    }

	    public String getImageFileName() {
		return sImageFileName;
	    }

	    menuEntry(int pnKey,
	        String psMenuLabel,
	        String psDescription,
	        String psParameter,
	        String psImageFileName) {
		    nKey=pnKey;
		    sMenuLabel=psMenuLabel;
		    sDescription=psDescription;
		    sParameter=psParameter;
		    sImageFileName=psImageFileName;
		}

	    /**
	     * Link entries reuse sParameter as the target URL and sImageFileName as the full image
	     * URL.
	     */
	    menuEntry(String psMenuLabel,
	        String psDescription,
	        String psTargetURL,
	        String psImageURL) {
		    nKey=KEY_NONTAG_LINK_WITH_IMAGE;
		    sMenuLabel=psMenuLabel;
		    sDescription=psDescription;
		    sParameter=psTargetURL;
		    sImageFileName=psImageURL;
		}

	}

	// Several entries share a key and differ only in the parameter, which the index elements use
	// as the XSL base name, e.g. vertical_names or horizontal_titles.
	menuEntry[] menuEntries = {
	    new menuEntry(KEY_CURRENTPAGE,
	        "Current Page",
	        "The current page",
	        "folder_index",
	        "tagCurrentPage.gif"),
	    new menuEntry(KEY_CURRENTPAGETITLE,
	        "Current Page Title",
	        "The title of the current page",
	        "",
	        "tagCurrentPageTitle.gif"),
	    new menuEntry(KEY_CURRENTPAGENAME,
	        "Current Page Name",
	        "The name of the current page",
	        "",
	        "tagCurrentPageName.gif"),
	    new menuEntry(KEY_CURRENTFOLDERNAME,
	        "Current Folder Name",
	        "The name of the current folder",
	        "",
	        "tagCurrentFolderName.gif"),
	    new menuEntry(KEY_INDEXPAGES,
	        "Page Index Names Vertical (All)",
	        "Vertical list of all page names",
	        "vertical_names",
	        "tagPageNamesVertical.gif"),
	    new menuEntry(KEY_INDEXPAGES,
	        "Page Index Names Horizontal (All)",
	        "Horizontal list of all page names",
	        "horizontal_names",
	        "tagPageNamesHorizontal.gif"),
	    new menuEntry(KEY_INDEXPAGES,
	        "Page Index Titles Vertical (All)",
	        "Vertical list of all page titles (across all folders)",
	        "vertical_titles",
	        "tagPageTitlesVertical.gif"),
	    new menuEntry(KEY_INDEXPAGES,
	        "Page Index Titles Horizontal (All)",
	        "Horizontal list of all page titles (across all folders)",
	        "horizontal_titles",
	        "tagPageTitlesHorizontal.gif"),
	    new menuEntry(KEY_INDEXPAGESINFOLDER,
	        "Page Names Vertical (Current Folder)",
	        "Vertical list of all page names in current folder",
	        "vertical_names",
	        "tagPageNamesVerticalInFolder.gif"),
	    new menuEntry(KEY_INDEXPAGESINFOLDER,
	        "Page Names Horizontal (Current Folder)",
	        "Horizontal list of all page names in current folder",
	        "horizontal_names",
	        "tagPageNamesHorizontalInFolder.gif"),
	    new menuEntry(KEY_INDEXPAGESINFOLDER,
	        "Page Titles Vertical (Current Folder)",
	        "Vertical list of all page titles in current folder",
	        "vertical_titles",
	        "tagPageTitlesVerticalInFolder.gif"),
	    new menuEntry(KEY_INDEXPAGESINFOLDER,
	        "Page Titles Horizontal (Current Folder)",
	        "Horizontal list of all page titles in current folder",
	        "horizontal_titles",
	        "tagPageTitlesHorizontalInFolder.gif"),
	    new menuEntry(KEY_INDEXFOLDERS_TOPLEVEL,
	        "Folder Names Vertical (Top Folder)",
	        "Vertical list of all folder names in top folder",
	        "vertical_folder_names",
	        "tagFolderNamesVertical.gif"),
	    new menuEntry(KEY_INDEXFOLDERS_TOPLEVEL,
	        "Folder Names Horizontal (Top Folder)",
	        "Horizontal list of all folder names in top folder",
	        "horizontal_folder_names",
	        "tagFolderNamesHorizontal.gif"),
	    new menuEntry(KEY_INDEXFOLDERS_TOPLEVEL,
	        "Folder Titles Vertical (Top Folder)",
	        "Vertical list of all folder names in top folder",
	        "vertical_folder_titles",
	        "tagFolderTitlesVertical.gif"),
	    new menuEntry(KEY_INDEXFOLDERS_TOPLEVEL,
	        "Folder Titles Horizontal (Top Folder)",
	        "Horizontal list of all folder names in top folder",
	        "horizontal_folder_titles",
	        "tagFolderTitlesHorizontal.gif"),
	    new menuEntry(KEY_LOGINLOGOUTBUTTON,
	        "Login/Logout Button",
	        "Login/Logout Button",
	        "",
	        "tagButtonLoginLogout.gif"),
	    new menuEntry(KEY_EDITBUTTON,
	        "Edit Button",
	        "Edit Button for editing the current page",
	        "",
	        "tagButtonEditPage.gif"),
	    new menuEntry(KEY_NEWPAGEBUTTON,
	        "New Page Button",
	        "New Page Button for creating a new page",
	        "",
	        "tagButtonNewPage.gif"),
	    new menuEntry(KEY_DATE,
	        "Current Date",
	        "The current date and time",
	        "",
	        "tagCurrentDate.gif"),
	    new menuEntry(KEY_USERNAME,
	        "Current User",
	        "The currently logged in username",
	        "",
	        "tagCurrentUserName.gif"),
	    new menuEntry(KEY_BLOKINAME,
	        "Current Bloki",
	        "The current bloki name",
	        "",
	        "tagCurrentBlokiName.gif"),
	    new menuEntry(KEY_FROMURL,
	        "URL Source",
	        "A chunk of HTML gotten from any URL",
	        "http://www.fenlenia.com/?name=help",
	        "tagUrlSource.gif"),
	    new menuEntry("Bloki RSS Feed",
	        "RSS Feed for this Bloki",
	        "/feeds/?fmt=rdf1.0",
	        "http://www.zapatec.com/website/main/images/xml.gif"),
	    new menuEntry("Bloki Blog RSS Feed",
	        "RSS Feed for the Blog in this Bloki",
	        "/blog/?fmt=rss",
	        "http://www.zapatec.com/website/main/images/xml.gif")
	};
	// The header entry sits before the loop, so every entry needs a leading comma only between
	// items, which the index test below supplies.
	StringBuffer sb=new StringBuffer("\tconfig.blokiTemplateTags = {\n\t\t\"Template Tags\":\t\t\" \",");
        int nLast=menuEntries.length-1;
        for (int i=0;i<=nLast;i++) {
	    menuEntry entry=menuEntries[i];
	    sb.append(entry.getJavaScriptMenuLine());
	    // Skipping the comma after the last entry keeps the literal free of a trailing comma.
	    if (i<nLast)
	        sb.append(",");
	}
	sb.append("\n\t};\n");
        return sb.toString();
    }

    public void setPageContext(PageContext pc) {
        // Wraps whatever the session holds under USER; the connection, permissions and user name
        // all come from this wrapper.
        user=new BlokiUser((User)pc.getSession().getAttribute("USER"));
	request=(HttpServletRequest)pc.getRequest();
	// The full URL, including any query string, is kept so the login link can pass it on as its
	// url parameter.
	myURL=request.getRequestURL().toString();
	String sPara=request.getQueryString();
	if ((sPara!=null)&&(sPara.length()>0)) {
	    myURL+="?"+sPara;
	}
	connection=user.getConnection();
	out=pc.getOut();
	pageContext=pc;
    }

    public void setDocumentRootXsl(String ps) {
	// A null root is stored as an empty prefix, so built paths start with /Layouts/ instead of
	// null/Layouts/.
	if (ps==null)
	    documentRootXsl="";
	else
	    documentRootXsl=ps;
    }

    public int getDebugCounter() {
	// Post-increment: the first call returns 0.
	return debugCounter++;
    }

    public void setCategory(String s) {
	sCategory=s;
    }

    public String getBlokiName() {
	return sBlokiName;
    }

    /**
     * The string must be a decimal integer or new Integer throws NumberFormatException; a null
     * version keeps the old number, but hasVersionSpecified tests the string, so that stale number
     * is not used.
     */
    private final void setCurrentVersion(String s) {
	sCurrentVersion=s;
	if (s!=null)
	    nCurrentVersion=new Integer(s).intValue();
	if (debug&&(sCurrentVersion!=null))
	    sDebug+="version="+nCurrentVersion+" ";
    }

    public void setCurrentPage(String sName,String sVersion) {
	setCurrentPage(sName);
	setCurrentVersion(sVersion);
    }

    /**
     * Clearing the cache makes loadPageOnce fetch the new page on the next display.
     */
    private final void setCurrentPage(String s) {
	currentPage=null;
	sCurrentPage=s;
    }

    /**
     * Prefers the loaded page's own name, then the requested name, and falls back to home when
     * neither is set.
     */
    public String getPageName() {
	if (currentPage!=null) return currentPage.getName();
	if (sCurrentPage==null)
	    return "home";
	return sCurrentPage;
    }

    /**
     * Reconfigures the single shared SelectXsl on every call, so index elements must not run
     * concurrently on one Layout. Any exception is swallowed and recorded only in the debug text,
     * so callers see no failure from here.
     */
    void doSelectXsl(String sQuery,String sXsl) {
	try {
	    selectXsl.setPageContext(pageContext);
	    selectXsl.setQuery(sQuery);
	    selectXsl.setXsl(sXsl);
	    // Asks for up to 999 rows per page.
	    selectXsl.setRowsPerPage(999);
	    selectXsl.doStartTag();
	} catch (Exception e) {
	    if (debug)
		sDebug+="doSelectXsl('"+sQuery+"','"+sXsl+"') exception: "
		    +e.getMessage();
	}
    }

    /**
     * The name must be non-null. The same name only reparses when loadUpdated reports a change; a
     * new name is looked up first in the current bloki, then in sLayoutRepositoryBloki, and if
     * both fail the response gets 404 and a DbException is thrown with the second failure's
     * reason.
     */
    public void setLayoutName(String sLayout) throws DbException {
	if (sLayout.equals(sLayoutName)) {
	    if (layout.loadUpdated(connection)) reparse();
	} else {
	    try {
		layout=new Page(user,sLayout,getBlokiName());
	    } catch (Exception e) {
		try {
		    layout=new Page(user,sLayout,sLayoutRepositoryBloki);
		} catch (Exception e2) {
		    setPageNotFoundState();
		    throw new DbException("Could not get layout "+sLayout
		        +" from repository "+sLayoutRepositoryBloki
		        +". Reason: "+e2.getMessage());
		}
	    }
	    // The name is recorded only after a load succeeds, so a failed switch leaves the old
	    // layout and name in place.
	    sLayoutName=sLayout;
	    reparse();
	}
    }

    /**
     * A null or non-numeric id falls back to the top folder. The folder index element is rebuilt
     * only when the id changes or none exists yet, so it picks up the S_XSL_FOLDER_INDEX value in
     * force at that moment.
     */
    public void setFolderId(String sFolderId) {
	int n=N_DEFAULT_FOLDER_NO;
	if (sFolderId!=null) {
	    try {
	    n=new Integer(sFolderId).intValue();
	    } catch (Exception e) {
	    }
	}
	if (n!=nFolderId || le_indexCurrentFolder==null) {
	    nFolderId=n;
	    le_indexCurrentFolder=
		new LE_IndexPagesInFolder(S_XSL_FOLDER_INDEX,B_WITH_FOLDERS);
	}
    }

    /**
     * Scans the layout HTML from idx for the next template tag, adds the text before it as
     * LE_HtmlData, then maps the tag's title keyword to an element built with its name parameter,
     * and finally adds the text after the last tag. Example: the HTML <p>A</p>, then a
     * blokiTemplate img tag with title Date, then <p>B</p>, becomes HtmlData(<p>A</p>), LE_Date,
     * HtmlData(<p>B</p>).
     */
    private final void reparse() throws DbException {
	v=new Vector();
	String h=layout.getHtml(connection);
	String sTag;
	int hlen=h.length();
	String keyword=null;
	String param=null;
	RE_BlokiTag matcher=null;
	try {
	    matcher=new RE_BlokiTag(this,S_PATTERN_BLOKI_TAG);
	} catch (Exception e) {
	    throw new DbException("RE("+S_PATTERN_BLOKI_TAG+") : "+e.getMessage());
	}
	int end;
	int start;
	int idx=0;
	// Group 0 is the whole matched tag; the non-greedy tag pattern ends each match at the first
	// />.
	while (matcher.match(h,idx)) {
	    start=matcher.getParenStart(0);
	    end=matcher.getParenEnd(0);
	    sTag=h.substring(start,end);
	    if (debug)
		sDebug+="found tag: '"+sTag+"'";
	    // Adjacent tags leave no text between them, so no empty HTML element is added.
	    if (start>idx)
		v.add(new LE_HtmlData(h.substring(idx,start)));
	    keyword=null;
	    param=null;
	    try {
		keyword=matcher.getBlokiKeyword(sTag);
		param=matcher.getBlokiParameter(sTag);
	    } catch (Exception e) {
		throw new DbException("subpattern RE matcher on blokitag '"+sTag+"' failed: "+e.getMessage());
	    }
	    if (debug) {
		sDebug+=" matched "+keyword+"("+param+")<br>";
	    }
	    // A keyword that matches no entry adds nothing, so the unknown tag is dropped from the
	    // output.
	    int n=KEY_UNKNOWN; // see if recognised as a blokitag
	    int nKeywords=tag_keywords.length;
	    if (keyword!=null)
		for (int i=0;i<nKeywords;i++) {
		    if (keyword.equals(tag_keywords[i])) {
			n=i;
			switch (n) {
			case KEY_CURRENTPAGE:
			    v.add(new LE_CurrentPage(param));
			    break;
			case KEY_CURRENTPAGENAME:
			    v.add(new LE_CurrentPageName());
			    break;
			case KEY_CURRENTPAGETITLE:
			    v.add(new LE_CurrentPageTitle());
			    break;
			case KEY_BLOKINAME:
			    v.add(new LE_HtmlData(getBlokiName()));
			    break;
			case KEY_CURRENTFOLDERNAME:
			    v.add(new LE_CurrentFolder());
			    break;
			case KEY_FROMURL:
			    v.add(new LE_UrlHtml(param));
			    break;
			case KEY_INDEXPAGES:
			    v.add(new LE_IndexPages(param));
			    break;
			case KEY_INDEXPAGESINFOLDER:
			    v.add(new LE_IndexPagesInFolder(param));
			    break;
			case KEY_INDEXFOLDERS_TOPLEVEL:
			    v.add(new LE_IndexFoldersOfRoot(param));
			    break;
			case KEY_LOGINLOGOUTBUTTON:
			    v.add(new LE_LoginLogoutButton());
			    break;
			case KEY_EDITBUTTON:
			    v.add(new LE_EditButton());
			    break;
			case KEY_NEWPAGEBUTTON:
			    v.add(new LE_NewPageButton());
			    break;
			case KEY_ADMINBUTTON:
			    v.add(new LE_AdminButton());
			    break;
			case KEY_DATE:
			    v.add(new LE_Date());
			    break;
			case KEY_USERNAME:
			    v.add(new LE_UserName());
			    break;
			case KEY_MENUBARIFLOGGEDIN:
			    v.add(new LE_MenuBarIfLoggedIn());
			    break;
			}
		    }
		}
	    // Resuming after the tag keeps the next search from matching the same tag again.
	    idx=end;
	}
	// Text after the last tag, or the whole template when it has no tags, becomes the final
	// element.
	if (idx<hlen)
	    v.add(new LE_HtmlData(h.substring(idx,hlen)));
	if (debug) {
	    sDebug+="(reparse #"+getDebugCounter()+")";
	}
    }

    public void display(String sCurrentPage) throws DbException {
	display(sCurrentPage,null);
    }

    /**
     * Renders against the current state without checking for layout changes; display(name,
     * version) does that check.
     */
    public void display() throws DbException {
	// Loading the page before anything is printed lets the 403 or 404 status be set while the
	// response can still take a status.
	loadPageOnce();
        LayoutElement le;
        for (Enumeration e=v.elements();e.hasMoreElements();) {
	    le=(LayoutElement)e.nextElement();
	    try {
		// An IOException from an element stops the remaining elements and is rethrown as
		// DbException.
		le.display();
	    } catch (IOException ioe) {
                throw new DbException("layout.display exception: "+ioe.getMessage());
	    }
	}
	// Debug text is printed after the layout and then cleared, so each display shows only what
	// built up since the last one.
	if (debug) {
	    sDebug+="found "+v.size()+" elements in page.<br>";
	    try {
		out.print("<hr/>Layout debug:<br/>"+sDebug);
	    } catch (Exception e) {
	    }
	    sDebug="";
	}
    }

    /**
     * A null version loads the latest version of the page.
     */
    public void display(String psCurrentPage,String psVersion) throws DbException {
        // reload the layout if it has changed
	if (layout.loadUpdated(connection)) reparse();
	setCurrentPage(psCurrentPage,psVersion);
	display();
    }

    public boolean hasVersionSpecified() {
	return sCurrentVersion!=null;
    }

    /**
     * A failed load leaves currentPage null, so each later call tries again and sets the 404
     * status again. When it fails, currentPageHtml holds a short message in place of page HTML: no
     * such page, or the database error text.
     */
    public void loadPageOnce() {
	if (currentPage==null)  {
	    try {
		if (hasVersionSpecified())
		    currentPage=new Page(user,sCurrentPage,getBlokiName(),nCurrentVersion);
		else
		    currentPage=new Page(user,sCurrentPage,getBlokiName());
                // A readable check failure sets status 403; the page object itself is kept.
                if (!currentPage.canRead()) {
                    // someone is trying to view a private page =
                    // forbidden
                    setPageForbiddenState();
                }                    
	    } catch (Exception e) {
		currentPage=null;
	    }
	    if (currentPage==null) {
		currentPageHtml="no such page";
		setPageNotFoundState();
	    } else
		try {
		    currentPageHtml=currentPage.getHtml();
		} catch (DbException dbe) {
		    currentPageHtml="database exception "+dbe.getMessage();
		    setPageNotFoundState();
		}
	}
    }

    /**
     * Only sets the status code and writes no body, so the layout still renders.
     */
    void setPageForbiddenState() {
	HttpServletResponse response=(HttpServletResponse)pageContext.getResponse();
	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    void setPageNotFoundState() {
	HttpServletResponse response=(HttpServletResponse)pageContext.getResponse();
	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * When no page loads, the title falls back to the folder name, e.g. Folder general for the top
     * folder.
     */
    public String getPageTitle() {
        String sTitle=null;
	loadPageOnce();
	if (currentPage==null)
	    sTitle="Folder "+getFolderName();
	else {
	    sTitle=currentPage.getTitle();
	}
        return sTitle;
    }

    /**
     * Never returns null: the top folder gives sRootFolderName, and a missing row or database
     * error gives unknown. Only folders of the current bloki are matched.
     */
    public String getFolderName() {
	String sFolderName=null;
	if (nFolderId==N_DEFAULT_FOLDER_NO)
	    sFolderName=sRootFolderName;
	else
	    try {
		DBSelect dbs=new DBSelect(connection,
					  "select name from page where bloki_name='"
					  +sqlEscape(getBlokiName())
					  +"' and is_folder=true and id="+nFolderId);
		if (!dbs.getRow())
		    sFolderName="unknown";
		else
		    sFolderName=(String)dbs.singleRow[0];
	    } catch (DbException dbe) {
		sFolderName="unknown";
	    }
	return sFolderName;
    }

    /**
     * Sets the bloki name and XSL root before setLayoutName, because reparse builds elements that
     * read both.
     */
    public Layout(PageContext pc,
	    String layoutName,
	    String homeUrl,
	    String documentRootXsl,
	    String blokiname) throws DbException {
        sBlokiName=blokiname;
        sHomeUrl=homeUrl;
	this.documentRootXsl=documentRootXsl;
	setPageContext(pc);
        setLayoutName(layoutName);
	// Created after parsing; only display-time elements use it, so reparse does not need it.
	selectXsl=new SelectXsl();
    }

    /**
     * One renderable piece of the parsed layout; display writes straight to the page's JspWriter.
     */
    interface LayoutElement {

	public void display() throws IOException;
    }

    /**
     * Prints the server's current time using Date.toString.
     */
    class LE_Date implements LayoutElement {

	public void display() throws IOException {
	    out.print((new Date()).toString());
	}
    }

    /**
     * Literal template text, printed exactly as it was cut from the layout.
     */
    class LE_HtmlData implements LayoutElement {

        String html=null;

        public void display() throws IOException {
            out.print(html);
        }

        public LE_HtmlData(String html) {
            this.html=html;
        }
    }

    /**
     * Prints HTML fetched from sUrl each time it is displayed.
     */
    class LE_UrlHtml implements LayoutElement {

	String sUrl=null;

	public void setUrl(String s) {
	    sUrl=s;
	}

	public void display() throws IOException {
	    // The fetched content is buffered in full first, so a failed fetch prints nothing at all
	    // rather than part of the page.
	    CharArrayWriter charArray=new CharArrayWriter();
	    PrintWriter writer=new PrintWriter(charArray);
	    try {
		UrlReader.fetch(sUrl,writer);
	    } catch (Exception exception) {
            throw new IOException("could not read html from url '"+sUrl+"'");
	    }
	    // ok, put that into the current document
	    out.print(charArray.toString());
	}

	public LE_UrlHtml(String url) {
	    setUrl(url);
	}
    }

    /**
     * Lists the latest version of each page in the current bloki and renders the rows through an
     * XSL chosen by the tag parameter.
     */
    class LE_IndexPages implements LayoutElement {

	protected boolean withFolders=false;
	String sXsl=null;
	String sQuery=null;

	/**
	 * Rebuilds the query from scratch on each display, so it reflects the current user's rights
	 * and sCategory. Joining page f on p.parent supplies each page's folder name; max_version
	 * keeps one row per page name.
	 */
	protected void setQuery() {
	    sQuery="select p.oid, p.name, p.id, p.parent, p.title, p.bloki_name, p.is_folder, f.name as folder_name from page p left join page f on p.parent=f.id where ";
	    String blokiname=getBlokiName();
	    sQuery+=" (p.bloki_name='"+sqlEscape(blokiname)+"') and p.version = max_version(p.bloki_name,p.name)";
	    if (!withFolders)
		sQuery+=" and p.is_folder=false ";
	    if (debug)
		sDebug+="indexPages for "+blokiname+" user "+user.getUserName()+" "+(user.canRead(blokiname)?"can":"cannot")+" see private pages.<br>";
	    // Users without read rights on the bloki do not see pages marked private.
	    if (!user.canRead(blokiname))
		sQuery+=" and p.privacy <> 'private'";
	    // Callers append further conditions and then ORDER BY, so this query must end in a
	    // condition.
	    if (sCategory!=null)
		sQuery+=" and p.category='"+sqlEscape(sCategory)+"'";
	}

	public void display() throws IOException {
	    setQuery();
	    sQuery+=" order by lower(p.name)";
	    try {
		doSelectXsl(sQuery,sXsl);
	    } catch (Exception e) {
            throw new IOException("could not get pages index from db. reason: "+e.getMessage());
	    }
	}

	/**
	 * Example: root /site with parameter vertical_names gives /site/Layouts/vertical_names.xsl.
	 */
	public LE_IndexPages(String psXsl,
			     boolean bWithFolders) {
	    withFolders=bWithFolders;
	    sXsl=documentRootXsl+"/Layouts/"+psXsl+".xsl";
	    if (debug)
		sDebug+="IndexPages.xsl='"+sXsl+"'";
	}

	public LE_IndexPages(String psXsl) {
	    withFolders=false;
	    sXsl=documentRootXsl+"/Layouts/"+psXsl+".xsl";
	    if (debug)
		sDebug+="IndexPages.xsl='"+sXsl+"'";
	}
    }

    /**
     * Same listing, limited to pages whose parent is the folder set by setFolderId when displayed.
     */
    class LE_IndexPagesInFolder extends LE_IndexPages {


	public void display() throws IOException {
	    setQuery();
	    // The folder filter must come before ORDER BY, which has to close the statement.
	    sQuery+=" and p.parent="+nFolderId;
	    sQuery+=" order by lower(p.name)";
	    try {
		doSelectXsl(sQuery,sXsl);
	    } catch (Exception e) {
            throw new IOException("could not get pages index from db. reason: "+e.getMessage());
	    }
	}

	public LE_IndexPagesInFolder(String psXsl,
			     boolean withFolders) {
	    super(psXsl,withFolders);
	}

	public LE_IndexPagesInFolder(String psXsl) {
	    super(psXsl);
	}
    }

    /**
     * Lists the subfolders of the current folder, adding the current page name as a constant
     * column in every row for the XSL.
     */
    class LE_IndexFoldersOneLevel implements LayoutElement {

	String sXslPath=documentRootXsl+"/Layouts/";
	String sXsl=null;

	public void display() throws IOException {
	    String blokiname=getBlokiName();
	    // Only folders with category page are listed, whatever sCategory holds.
	    String sQuery="select id,name,title,'"+sqlEscape(getPageName())+"' as currentpage from page where bloki_name='"+sqlEscape(blokiname)+"' and is_folder = true and category = 'page' and parent="+nFolderId;
	    sQuery+=" order by lower(name)";
	    doSelectXsl(sQuery,sXsl);
	}

	public LE_IndexFoldersOneLevel(String psXsl) {
	    sXsl=documentRootXsl+"/Layouts/"+psXsl+".xsl";
	}
    }

    /**
     * Same folder listing, but always under the top folder instead of the current one.
     */
    class LE_IndexFoldersOfRoot extends LE_IndexFoldersOneLevel {

	public void display() throws IOException {
	    String blokiname=getBlokiName();
	    String sQuery="select id,name,title,'"
	        +sqlEscape(getPageName())
	        +"' as currentpage from page where bloki_name='"
	        +sqlEscape(blokiname)+"' and is_folder=true and category='page' and parent="
		+N_DEFAULT_FOLDER_NO;
	    sQuery+=" order by lower(name)";
	    doSelectXsl(sQuery,sXsl);

	}

	public LE_IndexFoldersOfRoot(String psXsl) {
	    super(psXsl);
	}
    }

    /**
     * Shown only to users who can edit the bloki; it opens the editor in a popup with an empty
     * page name.
     */
    class LE_NewPageButton implements LayoutElement {

	public void display() throws IOException {
	    if (user.canEdit(getBlokiName())) {
		out.print("<a class=\"topmenu\" href=\"javascript:window.open('update-sa.jsp?name=','_blank', 'width=800,height=530,status=yes,resizable=yes');void 0;\" title=\"Create New page\">New Page</a>");
	    }
	}
    }

    /**
     * Needs both a requested page name and edit rights. Example: page Home Page with version 3
     * gives name=Home+Page&version=3, since URLEncoder turns spaces into plus signs.
     */
    class LE_EditButton implements LayoutElement {

	public void display() throws IOException {
	    if ((sCurrentPage!=null)&&user.canEdit(getBlokiName())) {
		String s="<a class=\"topmenu\" href=\"javascript:window.open('update-sa.jsp?name="+urlParam(sCurrentPage);
		s+=hasVersionSpecified()?"&version="+nCurrentVersion:"";
		s+="','_blank', 'width=800,height=530,status=yes,resizable=yes');void 0;\" title=\"Edit page\">Edit</a>";
		out.print(s);
	    }
	}
    }

    /**
     * Shown only to bloki admins; links to the admin menu with the current page name.
     */
    class LE_AdminButton implements LayoutElement {

	public void display() throws IOException {
	    if (user.isAdmin(getBlokiName())) {
		out.print("<a class=\"topmenu\" href=\"menu_on.jsp?name="+urlParam(sCurrentPage)+"\" title=\"Open admin menu to manage this bloki\">Manage</a>");
	    }
	}
    }

    /**
     * Logged-in users get a logout link; others get a login link that carries the requested URL.
     */
    class LE_LoginLogoutButton implements LayoutElement {

	public void display() throws IOException {
	    if (user.isLoggedIn())
		out.print("<a class=\"topmenu\" href=\"secure/logout.jsp"+"\" title=\"Logout of Bloki\">Logout</a>");
	    else {
		out.print("<a class=\"topmenu\" href=\"secure/login.jsp");
		// The single-argument URLEncoder.encode uses the platform default charset, unlike
		// urlParam, which uses UTF-8.
		if (myURL!=null)
		    out.print("?url="+URLEncoder.encode(myURL));
		out.print("\" title=\"Login to Bloki\">Login</a>");
	    }
	}
    }

    /**
     * Prints a menu bar table with a link to menu_on.jsp for the current page, only for logged-in
     * users; image and link paths are rooted at documentRootXsl.
     */
    class LE_MenuBarIfLoggedIn implements LayoutElement {

	public void display() throws IOException {
	    if (user.isLoggedIn()) {
		String sTag="\n<table background=\""
		+documentRootXsl
		+"/images/bloki_line2.gif\" width=\"100%\">\n <tbody>\n  <tr>\n   <td width=\"2%\">&nbsp;</td><td width=\"5%\">\n"
		+"    <td width=\"5%\">\n"
		+"     <a href=\""
		+documentRootXsl
		+"/menu_on.jsp?name="
		+urlParam(sCurrentPage)
		+"\" title=\"Show Menus\"><img border=\"0\" src=\""
		+documentRootXsl
		+"/images/bloki_menu.gif\" alt=\"[bloki menu]\" target=\"bloki_menu\"></a>\n"
		+"    </td>\n"
		+"    <td width=\"93%\">&nbsp;</td>"
		+"  </tr>\n </tbody>\n</table>\n<br/>\n";
		out.print(sTag);
	    }
	}
    }

    /**
     * Prints the current page's HTML, or the folder index when the page name equals
     * SHOW_FOLDER_INDEX_INSTEAD.
     */
    class LE_CurrentPage implements LayoutElement {

	static final String SHOW_FOLDER_INDEX_INSTEAD="";

	public void display() throws IOException {
	    // The folder index branch needs setFolderId to have run first; otherwise
	    // le_indexCurrentFolder is null.
	    if (SHOW_FOLDER_INDEX_INSTEAD.equals(sCurrentPage))
		le_indexCurrentFolder.display();
	    else {
		loadPageOnce();
		out.print(currentPageHtml);
	    }
	}

	/**
	 * A non-empty parameter changes the outer S_XSL_FOLDER_INDEX during reparse, so it only
	 * affects folder index elements that setFolderId creates afterwards.
	 */
	public LE_CurrentPage(String sFolderIndexXSL) {
	    if ((sFolderIndexXSL!=null)&&(sFolderIndexXSL.length()>0))
		S_XSL_FOLDER_INDEX=sFolderIndexXSL;
	}
    }

    /**
     * Falls back to the folder name when the page cannot be loaded.
     */
    class LE_CurrentPageName implements LayoutElement {

	public void display() throws IOException {
	    String sName=null;
	    loadPageOnce();
	    if (currentPage==null) {
 		sName=getFolderName();
		if (sName==null)
                    sName="No page";
            } else
		sName=currentPage.getName();
	    out.print(sName);
	}
    }

    class LE_CurrentPageTitle implements LayoutElement {

	public void display() throws IOException {
            out.print(getPageTitle());
	}
    }

     /**
      * Shows not logged in for a null or empty user name.
      */
     class LE_UserName implements LayoutElement {

        public void display() throws IOException {
            String sUserName=user.getUserName();
            if ((sUserName==null)||sUserName.equals("")) {
                out.print("not logged in");
            } else
                out.print(user.getUserName());
        }
    }

    class LE_CurrentPagePath implements LayoutElement {

	public void display() throws IOException {
	    getPageName();
	}
    }

    /**
     * Prints getFolderName for the folder set by setFolderId.
     */
    class LE_CurrentFolder implements LayoutElement {

	public void display() throws IOException {
	    out.print(getFolderName());
	}
    }

    /**
     * Finds whole template tags in the layout and then reads the keyword and parameter from one
     * tag with separate patterns.
     */
    static class RE_BlokiTag extends RE {

	private final Layout outerLayout;

	public String getBlokiKeyword(String sTag) throws RESyntaxException {
	    return BlokiMatchIn(sTag,S_PATTERN_BLOKI_KEYWORD);
	}

	public String getBlokiParameter(String sTag) throws RESyntaxException {
	    return BlokiMatchIn(sTag,S_PATTERN_BLOKI_PARAMETER);
	}

	/**
	 * Compiles the sub-pattern on each call and returns its first capture group from a match that
	 * starts at the tag's beginning.
	 */
	public String BlokiMatchIn(String sTag,String sPattern) throws RESyntaxException {
	    RE re=new RE(sPattern);
	    re.match(sTag,0);
	    return re.getParen(1);
	}

	public RE_BlokiTag(Layout layout,String sPattern) throws RESyntaxException {
	    super(sPattern);
	    outerLayout=layout;
	}
    }
}
