package com.fenlenia.core;

import com.zapatec.db.DBExecSql;
import com.zapatec.db.DBSelect;
import com.zapatec.db.DBTimeStamp;
import com.zapatec.db.DbException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class Page
{
	public final static String sDefaultCategory = "page";
	final static String sDisallowedHtml = "This page is private.";

	boolean disallowed=false;
	
	/** The oid of the loaded version of the page. */
	String oid=null;
	String name;
	String title;
	int version;
	String lockedBy;
	DBTimeStamp enteredOn;
	String enteredBy;
	String category;
	String privacy=null;
	int parent=-1;
	String hostBloki;
	int id=-1;
	
	
	/** Cache the max.version last loaded. Externally, see {@link #getMaxVersion()}.
	 * It is updated by {@link #loadUpdated(Connection)}. Note: Any of the other external variables
	 * are not updated automatically.
	 *   */
	int maxVersion;

	/** the underlying databasefield bloki_name, reflects ownership of the page */
	String blokiName;

	/** the underlying databasefield group */
	String group;

	boolean fixedVersion;
	
	BlokiUser user=null;

	
	
	/** obsolete, always throws a JspException.
	 */
	public static String getHostBloki(HttpServletRequest req ) throws JspException {
		throw new JspException("called getHostBloki which is obsolete. use the blokiname defined in header_auth");
	}

	
	/** loads the given version of the page and sets its fields via {@link #getData(DBSelect)}.
	 * @throws DbException if there is no such page version
	 */
	private final void getPage(Connection c, String name, int version) throws DbException
	{
		this.name = name;
		this.version = version;

		String query = "select oid as noid, *, version as max_version "+ getSQLFromPageWhereVersion(version);
		DBSelect select = new DBSelect(c, query, hostBloki, name);

		if (select.getRow())
		{
			name = select.getColValue("name").toString();
			oid = select.getColValue("noid").toString();
			version=((Integer)(select.getColValue("version"))).intValue();
			getData(select);
		}
		else
		{
			throw new DbException("No page '" + name + " with version number:"+version);
		}
		return;
	}
	/** set all the data (privacy, owner, title, ...), if the BlokiUser can read the page;
	 * otherwise mark the page as disallowed and set placeholder values.
	 * the DBSelect must contain also max_version
	 * */
	private final void getData(DBSelect select){
		blokiName = select.getColValue("bloki_name").toString();

		privacy = (String)select.getColValue("privacy");

		boolean canSeePrivacy=privacy!=null
		&&
		(
			privacy.equals("public") 
			||
			(user!=null && user.canRead(blokiName))
		);
		
		if(canSeePrivacy){
			disallowed=false;

			enteredOn = (DBTimeStamp)select.getColValue("entered_on");
			enteredBy = select.getColValue("entered_by").toString();
			title = select.getColValue("title").toString();
			category = select.getColValue("category").toString();
			group = select.getColValue("group").toString();
			lockedBy = select.getColValue("locked_by").toString();

			maxVersion=((Integer)(select.getColValue("max_version"))).intValue();
			
			parent=((Integer)select.getColValue("parent")).intValue();
			id=((Integer)select.getColValue("id")).intValue();
		}
		else
		{
			disallowed=true;
			enteredOn = null;
			enteredBy = blokiName;
			title = name;
			category = sDefaultCategory;
			group = "private";
			lockedBy = blokiName;
			
			parent = -1;
			id=-1;
			
			maxVersion=((Integer)(select.getColValue("max_version"))).intValue();

		}		
	}

	/**
	 * Makes sure that the used values are up to date.
	 * <p><b>Note:</b> In principle, only the title, category and by chance html must be up to date .
	 * 
	 * 
	 * 
	 * @param - DB Connection
	 * @return - true, if the loaded data differs from its internal representation.
	 * 
	 * @throws DbException
	 */
	public boolean loadUpdated(Connection c) throws DbException
	{
		boolean isUpdated=false;
		int nMaxVersion;
		if(fixedVersion)
			// the version is fixed by the constructor.
			nMaxVersion=version;
		else {
			// max_version() is a database function; if there are several matches, will use the max. version.
			String query = "select max_version(bloki_name, name) "
				+ getSQLFromPageWhere();
			DBSelect select = new DBSelect(c, query, hostBloki, name);
			if (select.getRow())
			{
				Integer ver= (Integer) select.singleRow[0];
				if(null==ver)
					throw new DbException("1. Couldn't get max_version for page:"+name);
				else
					nMaxVersion=ver.intValue();
			} else {
				throw new DbException("404:Couldn't find page "+name);
			}
		}
		
		if(nMaxVersion!=maxVersion){
			maxVersion=nMaxVersion;
			getPage(c, name, maxVersion);
			isUpdated=true;
		}
		return isUpdated;
	}
		
	/** import the newest version of the page to the new bloki.
	 *  @param c a database connection
	 *  @param sToBlokiname the blokiname to import the page into
	 *  @exception throws a DbException, if the page is nonpublic or the insert fails
	 * */
	public void importInto(Connection c, String sToBlokiname) throws DbException {
		importInto(c, sToBlokiname, null);
	}

	/** import the newest version of the page to the new bloki, possibly into a new page name.<br/>
	 *  The parent becomes the page of the target bloki named like the old parent, or 0 if there is none.
	 *  @param c a database connection
	 *  @param sToBlokiname the blokiname to import the page into
	 *  @param asPageName the new pagename (if spec-ed), the old pagename otherwise.
	 *  @exception throws a DbException, if the page is nonpublic or the insert fails
	 * */
	public void importInto(Connection c, String sToBlokiname, String asPageName) throws DbException {
		int nToParent=0;
		// FIXME define a new exception, e.g C_cannotImportNonpublic or use SQLException
		if(disallowed){
			throw new DbException("Page.importInto(c,'"+ getBlokiName() + "') could not access nonpublic page '" + name +"'");
		}
		
		String sQueryParentId="select id from page where bloki_name=? " + 
			" and name = (select distinct name from page where id=" + parent + ")";
		DBSelect select=new DBSelect(c, sQueryParentId, sToBlokiname);
		if(select.getRow()){
			nToParent=((Integer)(select.getColValue("id"))).intValue();
		}

		// copy the fields of the newest version of the old page, with bloki_name=sToBlokiname
		String sQuery="insert into page (bloki_name, name, version, privacy, title, category, html, entered_on, entered_by, css, charset, parent, is_folder) "+ 		" select ? as bloki_name, "
			+(asPageName==null
				?"name"
				:"? as name "
		) +
			", version, privacy, title, category, html, entered_on, entered_by, css, charset, "+nToParent+" as parent, is_folder "
			+ " "+getSQLFromPageWhereMaxVersion();
		try {
			DBExecSql exesql=asPageName==null
				?new DBExecSql(c,sQuery,sToBlokiname,getBlokiName(),getName())
				:new DBExecSql(c,sQuery,sToBlokiname,asPageName,getBlokiName(),getName());
		} catch (SQLException sqle){
			throw new DbException(sqle);
		}
		return;
	}
	
	/** checks if the page can be read.
	  * @return true, if the page can be read, and false otherwise.
	  */
	public boolean canRead()
	{
		return (!disallowed);
	}
		
	/**
	 * Retrieves the html text of the page. Requires the page to be initialized.
	 * @return - html text of the page
	 * @throws DbException
	 */	 
	public String getHtml() throws DbException
	{
		if(user!=null)
			return getHtml(user.getConnection());
		return "error: page.getHtml() while page.user==null";
	}
	public String getHtml(Connection c) throws DbException
	{
		if(disallowed){
			return sDisallowedHtml;
		}
		DBSelect select = new DBSelect(c, "select html " 
				+ getSQLFromPageWhereVersion(maxVersion), hostBloki, name);
		if (select.getRow())
		{
			return select.singleRow[0].toString();
		}
		else
		{
			throw new DbException("404:Couldn't find page "+name+" version "+maxVersion);
		}
	}

	

	public String getEnteredBy()
	{
		return enteredBy;
	}
	
	public DBTimeStamp getEnteredOn()
	{
		return enteredOn;
	}
	
	public String getPrivacy()
	{
		if(privacy==null || privacy.equals(""))
			return "public";
		return privacy;
	}

	public String getOid()
	{
		return oid;
	}
	public String getName()
	{
		return name;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public int getVersion()
	{
		return version;
	}
	/** return the name of the bloki that owns the page
	 * @return may return null
	 *  */
	public String getBlokiName()
	{
		return blokiName;
	}
	public String getGroup()
	{
		return group;
	}
	
	public String getLockedBy()
	{
		return lockedBy;
	}
	public String getCategory()
	{
		return category;
	}
	/** the current maximum version of the page. */
	public int getMaxVersion(){
		return maxVersion;
	}
	/**
	 * @return The oid of the newest version of the page, or null if there is none.
	 * */
	public static String getMaxVersionOid(Connection con, String pagename, String blokiname) throws DbException{
		String query="select oid " + getSQLFromPageWhereMaxVersion();
		String oid=null;
		DBSelect select=new DBSelect(con, query, blokiname, pagename);
		if(select.getRow()) {
			oid=String.valueOf(select.getCurrentOid());
		}
		return oid;		
	}

	/** Builds the From-, and Where-part of an sql-statement that selects
	 * all versions of a page in the bloki; the caller binds blokiname and pagename to its two ?.
	 *  Note: does not include the "max_version(bloki_name,name)" condition. So if you need the max_version,
	 *   see {@link #getSQLFromPageWhereMaxVersion()}
	 * @return the SQL-part, always being a sequence of
	 *  <ol type="1">
	 *  <li> from page
	 *  <li> where bloki_name = ?
	 *  <li> and name = ?
	 *  </ol>
	 */
	public static String getSQLFromPageWhere(){
		return new StringBuffer()
			.append(" from page where bloki_name = ?")
			.append(" and name = ?")
			.toString();	
	}
	/** Builds the From-, and Where-part of an sql-statement that selects
	 * the page of the given version in the bloki; the caller binds blokiname and pagename to its two ?.
	 * @return the SQL-part, always being a sequence of
	 *  <ol type="1">
	 *  <li> from page
	 *  <li> where bloki_name = ?
	 *  <li> and name = ?
	 *  <li> and version = ver
	 *  </ol>
	 */
	public static String getSQLFromPageWhereVersion(int ver){
		return new StringBuffer()
			.append(getSQLFromPageWhere())
			.append(" and version=")
			.append(ver)
			.toString();	
	}
	/**
	 * Builds the From-, and Where-part of an sql-statement 
	 * that selects the newest version of the page in the bloki; the caller binds blokiname and pagename to its two ?.
	 *    
	 * @return The SQL-part, always being a sequence of
	 *  <ol type="1">
	 *  <li> from page
	 *  <li> where bloki_name = ?
	 *  <li> and name = ?
	 *  <li> and version = max_version(bloki_name,name)
	 *  </ol>
	 */
	public static String getSQLFromPageWhereMaxVersion(){
		return new StringBuffer()
			.append(getSQLFromPageWhere())
			.append(" and version = max_version(bloki_name,name)")
			.toString();
	}
	
	/** gets the oid of version ver
	 * @param connection the database connection to work on
	 * @param pageName the name of the page whose version ver should be located
	 * @param blokiName the name of the bloki that owns the page
	 * @param ver the integer version to be looked up
	 * @returns the oid as a String
	 *  */
	public static String getVersionOid(Connection connection, String pageName, String blokiName, String ver) throws DbException{
		String query=
			"select oid "
			+ getSQLFromPageWhere()
			+ " and version=?::integer" 
			;
		String oid=null;
		DBSelect select=new DBSelect(connection,query,blokiName,pageName,ver);
		if(select.getRow()) {
			oid=String.valueOf(select.getCurrentOid());
		}
		return oid;
	}
	
	/** Normal constructor, takes a user and a pageName
	 * @param user the user who tries to access the page, necessary for access permission checks.
	 * @param pageName pagename.
	 * @param blokiname
	 * */
	public Page(BlokiUser user, String pageName, String blokiname) throws DbException {
		name=pageName;
		
		this.user=user;
		
		maxVersion=-1;

		hostBloki=blokiname;
		
		fixedVersion=false;
		loadUpdated(user.getConnection());
		return;
	}
	/** Constructor, to be used if a different version shall be retrieved than the current version.
	 *   The version is a fixed property that cannot change.
	 * @param user the user who tries to access the page, necessary for access permission checks.
	 * @param pageName pagename.
	 * @param blokiName
	 * @param version the fixed version of the page.
	 * */
	public Page(BlokiUser user, String pageName, String blokiName, int version) throws DbException {
		this.user=user;
		this.name=pageName;
		hostBloki=blokiName;
		
		fixedVersion=true;
		this.version=version;
		// the load will set the maxVersion anyway by getData, but the code is cleaner that way:
		maxVersion=-1;
		
		loadUpdated(user.getConnection());
		return;	
	}
	/** Constructor without a user; nonpublic pages are thus marked as disallowed.
	 * @param c a valid database connection
	 * @param pageName pagename
	 * @param blokiName
	 * */
	public Page(Connection c, String pageName, String blokiName) throws DbException {
		name=pageName;
		maxVersion=-1;

		hostBloki=blokiName;
		fixedVersion=false;
		
		loadUpdated(c);
		return;	
	}

}
