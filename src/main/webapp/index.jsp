<%@ page import="com.fenlenia.core.Const,com.fenlenia.core.Layout" contentType="text/html; charset=UTF-8" %><%
	// the bloki is the first label of the host name: alice.localhost is bloki alice
	String sBloki=request.getServerName().split("\\.")[0];
	Layout layout=new Layout(pageContext, "layout", Const.DEFAULT_HOME_PAGE_URL, request.getContextPath(), sBloki);
	layout.setFolderId(request.getParameter("folder"));
	String sName=request.getParameter("name");
	layout.display(sName==null?Const.DEFAULT_HOME:sName, request.getParameter("version"));
%>
