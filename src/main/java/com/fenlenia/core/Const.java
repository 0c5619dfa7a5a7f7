/*
 * Shared string constants for the default home page: its URL, page name and template name.
 */
package com.fenlenia.core;

public class Const {
	public static final String DEFAULT_HOME_PAGE_URL="http://www.site.example/index_bare.jsp?name=defaultPage";
	public final static String DEFAULT_HOME = "home";
	public final static String DEFAULT_HOME_TEMPLATE = "defaultPage";	
}
