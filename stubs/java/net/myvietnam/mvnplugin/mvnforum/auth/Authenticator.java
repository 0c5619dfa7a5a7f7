// Stand-in for the interface through which the forum program MVNForum, which no
// registry serves, loads its sign-in plug-in. Only the members the plug-in implements.
package net.myvietnam.mvnplugin.mvnforum.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {

	/** the name of who is signed in, or null */
	public String getRemoteUser(HttpServletRequest request);

	public void logoutRemoteUser(HttpServletRequest request, HttpServletResponse response);
}
