<%-- Stand-in for the zapatec framework's sign-out: signs the session's user out and goes back to the bloki's start. --%><%
	((com.zapatec.servlet.User)session.getAttribute("USER")).localLogout();
	response.sendRedirect("../index.jsp");
%>
