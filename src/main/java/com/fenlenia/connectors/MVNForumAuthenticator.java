package com.fenlenia.connectors;

import com.fenlenia.core.BlokiUser;
import com.zapatec.db.DBExecSql;
import com.zapatec.db.DBSelect;
import com.zapatec.db.DbException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.myvietnam.mvnplugin.mvnforum.auth.Authenticator;

public class MVNForumAuthenticator implements Authenticator {

	/** determine the BlokiUser by reading the <code>User</code> in session,
	 *    extract the user's name and register it with the MVNForum
	 *    plugin by executing an SQL insert into <code>mvnforummember</code>
	 *    (if that was not done yet). In addition register the blogURL into
	 *    the memberhomepage field of mvnforummember.
	 *    If succeeded, return the username as the remote user for MVNForum
	 *   
	 *  @param req the http request
	 *  @return the blokiuser's name if succeeded
	 *  @exception if the user is not logged in, the method silently returns <code>null</code>
	 * */
	public String getRemoteUser(HttpServletRequest req) {
		String sUserName=null;
		String msg;

		BlokiUser user=new BlokiUser(req);
		Connection con=user.getConnection();
		// we have a user property in the servlet-session. So if the user is
		// logged in, we know anyway :-)
		if(user.isLoggedIn()){
			String sInsert;
			DBSelect userSelect;
			msg="com.fenlenia.connectors.MVNForumAuthenticator.getRemoteUser: found ";
			msg+="bloki_user '";
			msg+=user.getUserName();
			msg+="'";
			// FIXME what loglevel?
			System.out.println(msg);
			sUserName=user.getUserName();
			// secondly also determine the user's blokiurl and store it as the user's homepage:
			String sUserBlokiURL=user.getBlokiURL();

			// now check if user is registered in mvnforummember
			try {
				userSelect=new DBSelect(con, "select membername from mvnforummember where membername=?", sUserName);
				if(!userSelect.getRow()){
					msg="com.fenlenia.connectors.MVNForumAuthenticator.getRemoteUser: registering ";
					msg+="bloki_user '";
					msg+=user.getUserName();
					msg+="' to mvnforum";
					// FIXME what loglevel?
					System.out.println(msg);

					sInsert="insert into mvnforummember ";
					sInsert+=" ( membername, memberpassword, ";
					sInsert+=" memberfirstemail, memberemail, memberemailvisible, membernamevisible, ";
					sInsert+=" memberfirstip, memberlastip, memberviewcount, memberpostcount, ";
					sInsert+=" membercreationdate, membermodifieddate, memberlastlogon, ";
					sInsert+=" memberoption, memberstatus, memberactivatecode, membertemppassword, ";
					sInsert+=" membermessagecount, membermessageoption, memberpostsperpage, memberwarncount, ";
					sInsert+=" membervotecount, membervotetotalstars, memberrewardpoints, membertitle, ";
					sInsert+=" membertimezone, membersignature, memberavatar, memberskin, memberlanguage, ";
					sInsert+=" memberfirstname, memberlastname, membergender, memberbirthday, ";
					sInsert+=" memberaddress, membercity, memberstate, membercountry, ";
					sInsert+=" memberphone, membermobile, memberfax, membercareer, ";
					sInsert+=" memberhomepage, memberyahoo, memberaol, membericq, membermsn, membercoollink1, membercoollink2 ";
					sInsert+="  ) values (?,'', ";
					sInsert+=" '','',0,1,'127.0.0.1','127.0.0.1',0,0,now(),now(),now(),0,0,'','',0,0,10,0,0,0,0,'',7,'','','','',";
					sInsert+=" '','',1,now(),'','','','','','','','',?,";
					sInsert+="'','','','','http://www.site.example','http://'";
					sInsert+="  )" ;

					try {
						new DBExecSql(con, sInsert, sUserName, sUserBlokiURL);
					} catch (SQLException se) {
						sUserName=null;
						// FIXME replace with a registered Bloki loglevel
						System.err.println("com.fenlenia.connectors.MVNForumAuthenticator failed to enter blokiuser into mvnforummember table: " + sInsert + se.getMessage());
					}
				} else {  // else user already exists
					msg="com.fenlenia.connectors.MVNForumAuthenticator.getRemoteUser: ";
					msg+="already know ";
					msg+="bloki_user '";
					msg+=user.getUserName();
					msg+="' in mvnforum";
					// FIXME what loglevel?
					System.out.println(msg);
				}
			} catch (DbException dbe) {
				// FIXME replace with a registered Bloki loglevel
				System.err.println("com.fenlenia.connectors.MVNForumAuthenticator failed to enter blokiuser into mvnforummember table: " + dbe.getMessage());
			}
		} else {
			// not logged in, so no remote user.
			msg="com.fenlenia.connectors.MVNForumAuthenticator.getRemoteUser: ";
			msg+="not logged in as bloki_user.";
			// FIXME what loglevel?
			System.out.println(msg);
		} 
		return sUserName;
	}
	/** log out the BlokiUser and go back to the root page of the server
	 * @param req the http request
	 * @param res the http response, used for the redirect.
	 *  */
	public void logoutRemoteUser(HttpServletRequest req, HttpServletResponse res) {
		String msg;
		BlokiUser user= new BlokiUser(req);
		if(user.isLoggedIn()){
			msg="com.fenlenia.connectors.MVNForumAuthenticator.logoutRemoteUser: ";
			msg+="ok, ";
			msg+=" logged out ";
			msg+="bloki user '";
			msg+=user.getUserName();
			msg+="'";
			// FIXME what loglevel?
			System.out.println(msg);
			user.logout();
			
			try {
				res.sendRedirect("/");
			} catch (Exception e) {
			}
		} else {
			msg="com.fenlenia.connectors.MVNForumAuthenticator.logoutRemoteUser: ";
			msg+="failed, ";
			msg+=" not logged in.";
			// FIXME what loglevel?
			System.err.println(msg);
		}		
		
	}

}
