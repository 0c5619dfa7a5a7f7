package com.fenlenia.core;

import com.zapatec.servlet.User;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/** is a wrapper that extends on a zapatec user */
public class BlokiUser
{
	User user=null;
	public boolean isLoggedIn(){
		return getUserName().length()>0;
	}
	/** logout the BlokiUser via the zapatec local logout */	
	public void logout(){
		user.localLogout();
	}

	/** return the name of the user */
	public String getUserName(){
		String s=user.getLocalUserName();
		if(s==null)
			s="";
		
		return s;
	}
	/** return The URL of the blog of the user, determined by his user name plus domain.
	 * If the user is not logged in, will return the string "http://www.site.example".
	 * @return the user's blog url */
	public String getBlokiURL(){
		String s=getUserName();
		if(s.equals(""))
			s="www";
		
		// FIXME Should the http be  parsed out?
		String domain="site.example";
		
		return new StringBuffer()
		.append("http://")
		.append(s)
		.append(".")
		.append(domain)
		.toString()	;	
	}
	
	/** Returns true if user has specified accessName for this bloki, false otherwise. Called by isAdmin, canEdit and canRead.
	 * @param blokiname name of the bloki to check.
	 * @param accessName name to look for in the name of the user's level from table bloki_access.
	 * 
	 * accessName is one of <code>admin</code>, <code>edit</code>, and <code>read</code>.
	 * */
	boolean hasAccessName(String blokiname, String accessName){
		boolean b=false;
		int level=-1;
		try {
			level = Groups.getUserLevel(getConnection(), getUserName(), blokiname);
		} catch (Exception e) { }
		if(level>=0){
			try {
				b=Groups.getLevelName(getConnection(),level).toLowerCase().indexOf(accessName)>=0;
			} catch (Exception e) { }
		}
		return b;
	}
	/** Returns true if user has admin permissions for this bloki, false otherwise.
	 * */
	public boolean isAdmin(String blokiname){
		return isLoggedIn() && hasAccessName(blokiname, "admin");
	}
	/** Returns true if user has edit permissions for this bloki, false otherwise.
	 * */
	public boolean canEdit(String blokiname){
		return isLoggedIn() && hasAccessName(blokiname, "edit");
	}
	/** Returns true if user has read permissions for this bloki, false otherwise.
	 * */
	public boolean canRead(String blokiname){
		return isLoggedIn() && hasAccessName(blokiname, "read");
	}
	public Connection getConnection(){
		return user.getConnection();
	}

	/** make a BlokiUser out of a <code>User</code> (zapatec)  */
	public BlokiUser(User u){
		 user= u;	
	}
	
	/** create a bloki user, by reading the zapatec user from the session */
	public BlokiUser(HttpServletRequest request){
		
		user = (User)request.getSession(true).getAttribute("USER");
	}

	/** create a bloki user, by reading the zapatec user from the session */
	public BlokiUser(PageContext pageContext){
		user = (User)pageContext.getSession().getAttribute("USER");
	}	
}
