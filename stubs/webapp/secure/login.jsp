<%-- Stand-in for the zapatec framework's sign-in, which is not rebuilt: login.jsp?user=NAME&url=URL
     signs the session's user in as NAME, without a password, and goes back to URL;
     without a user it asks for the name. --%><%
	String sUser=request.getParameter("user");
	String sUrl=request.getParameter("url");
	if (sUser!=null && sUser.length()>0) {
		((com.zapatec.servlet.User)session.getAttribute("USER")).localLogin(sUser);
		response.sendRedirect(sUrl==null?"../index.jsp":sUrl);
		return;
	}
%><form method="get">User: <input name="user"/><input type="hidden" name="url" value="<%= sUrl==null?"":sUrl.replace("\"","&quot;") %>"/><input type="submit" value="Login"/></form>
