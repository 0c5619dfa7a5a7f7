<%-- Stand-in for the forum program MVNForum, which is not rebuilt: as the forum does on each request,
     it asks its Authenticator plug-in who the remote user is and shows it; forum.jsp?logout=1 calls
     the plug-in's logout instead. --%><%@ page import="net.myvietnam.mvnplugin.mvnforum.auth.Authenticator" %><%
	Authenticator auth=new com.fenlenia.connectors.MVNForumAuthenticator();
	if (request.getParameter("logout")!=null) {
		auth.logoutRemoteUser(request, response);
		return;
	}
	String sUser=auth.getRemoteUser(request);
%><p>Forum: <%= sUser==null?"nobody is signed in":"signed in as "+sUser %></p><a href="forum.jsp?logout=1">Logout</a>
